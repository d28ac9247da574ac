package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import org.json.JSONObject;

/**
 * JSONObjectブロッキングエクステンションクラス 
 * JSONObjectは、指定されたキーに対して値が存在しないとJSONException をスローするの
 * でそれをキャッチさせないためにダミーのクラスを用意 
 * 
 * 
 */
public class JSONObjectEX extends JSONObject {
	
	
	/**
	 * キーの存在チェック
	 * @param String key
	 * @return boolean 
	 */
	@Override
	public boolean has(String key) {
	  // Use this to tell a missing key from a stored false, 0 or null, since the getters below
	  // return those defaults.
	  return super.has(key);
	}

	/**
	 * 値を取得
	 * @param String key
	 * @return boolean 
	 */
	@Override
	public boolean getBoolean(String key) {
		// A missing key or non-boolean value gives false.
		boolean ret = false;
		try {
			ret = super.getBoolean(key);
		} catch(Exception e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * 値を取得
	 * @param String key
	 * @return double 
	 */
	@Override
	public double getDouble(String key) {
		// A missing key or non-numeric value gives 0.0.
		double ret = 0.0;
		try {
			ret = super.getDouble(key);
		} catch(Exception e) {
			ret = 0;
		}
		return ret;
	}

	/**
	 * 値を取得
	 * @param String key
	 * @return int 
	 */
	@Override
	public int getInt(String key) {
		// A missing key or non-numeric value gives 0.
		int ret = 0;
		try {
			ret = super.getInt(key);
		} catch(Exception e) {
			ret = 0;
		}
		return ret;
	}

	/**
	 * 値を取得
	 * @param String key
	 * @return String 
	 */
	@Override
	public String getString(String key) {
		// Casts rather than converts: numbers, booleans and JSONObject.NULL give null, unlike
		// JSONObject.getString.
		String ret = null;
		try {
			ret = (String) super.get(key);
		} catch(Exception e) {
			ret = null;
		}
		return ret;
	}

	@Override
	public String toString(int indentSpace) {
		// Returns null instead of throwing when serialization fails.
		String ret = null;
		try {
			ret = super.toString(indentSpace);
		} catch(Exception e) {
			ret = null;
		}
		return ret;
	}
}
