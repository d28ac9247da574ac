/*
 * An insertion-ordered map that stores only strings. A null value is stored as "", and a key or
 * value that is not a String throws ClassCastException in put.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import java.util.LinkedHashMap;

/**
 * LinkedHashMap<String,String> 
 * 順序入り保持MAP
 *
 * 
 */
public class HashMapEXBase extends LinkedHashMap {

	/** string => string */
	public final String putString(String name, String value) {
		if (value == null) value = "";
		return (String) super.put(name, value);
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public Object put(Object name, Object value) {
		return putString((String)name, (String)value);
	}
	
}
