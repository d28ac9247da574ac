/*
 * Builds a query string from the map's entries in insertion order.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import java.util.ArrayList;

@SuppressWarnings({"rawtypes", "unused"})
public class HashMapEXQuerySupport extends HashMapEXJSONSupport {

	public final String toQueryString() {
		
		ArrayList<String> buf = new ArrayList<String>();
		String [] keys =  (String[]) this.keySet().toArray(new String[]{});
		String name;
		String value;
		for (String key:keys) {
			name  = key;
			value = "";
			if (containsKey(key)) {
				value = (String)get(key);
			}
			// Only the value goes through StringUtil.encode; the key is inserted unchanged. Pairs
			// are joined with &, and an empty map yields "".
			buf.add(String.format("%s=%s", name, StringUtil.encode(value)));
		}
		return ArrayUtil.join("&", buf);
	}

}
