/*
 * A JSONArray whose getters return a default instead of throwing. A missing or unconvertible
 * element gives false for booleans, 0 for numbers and null for strings or failed formatting.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import org.json.JSONArray;

/**
 * JSONArrayブロッキングエクステンションクラス 
 * JSONArrayは、指定された位置に値が存在しないと
 * JSONException をスローするので、それをキャッチして
 * デフォルト値を返すクラス 
 * 
 * 
 */
public class JSONArrayEX extends JSONArray {

	@Override
	public boolean getBoolean(int idx) {
		boolean ret = false;
		try {
			ret = super.getBoolean(idx);
		} catch(Exception e) {
			ret = false;
		}
		return ret;
	}

	@Override
	public double getDouble(int idx) {
		double ret = 0.0;
		try {
			ret = super.getDouble(idx);
		} catch(Exception e) {
			ret = 0;
		}
		return ret;
	}

	@Override
	public int getInt(int idx) {
		int ret = 0;
		try {
			ret = super.getInt(idx);
		} catch(Exception e) {
			ret = 0;
		}
		return ret;
	}

	@Override
	public String getString(int idx) {
		String ret = null;
		try {
			// This uses get with a cast instead of super.getString, so a non-string element such
			// as a number gives null rather than its text.
			ret = (String) super.get(idx);
		} catch(Exception e) {
			ret = null;
		}
		return ret;
	}

	@Override
	public String toString(int indentSpace) {
		String ret = null;
		try {
			ret = super.toString(indentSpace);
		} catch(Exception e) {
			ret = null;
		}
		return ret;
	}
}
