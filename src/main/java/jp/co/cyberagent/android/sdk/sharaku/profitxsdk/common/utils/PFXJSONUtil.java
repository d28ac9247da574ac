/*
 * Converts an org.json array into plain Java collections. toList passes each element to unwrap,
 * which turns JSONObject.NULL into null, nested objects into HashMaps and nested arrays back
 * through toList. Other values are kept as they are. The two methods recurse into each other, one
 * pair of calls per nesting level.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFXJSONUtil {
    private static Object unwrap(final Object json) throws JSONException {
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject) json;
            if (jsonObj == null) return null;

            // A HashMap does not keep the JSON object's key order.
            Map<String, Object> ret = new HashMap<String, Object>();
            Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                ret.put(key, unwrap(jsonObj.get(key)));
            }
            return ret;
        }
        if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        }
        return json;
    }
    public static ArrayList toList(final JSONArray array) throws JSONException {
        // A null array returns null, not an empty list.
        if (array == null) return null;
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(unwrap(array.get(i)));
        }
        return list;
    }
}
