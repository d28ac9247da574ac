// The ProFitX SDK's own preferences helper, missing from the sources; written from its callers
// (PFXAdSpot stores an Integer and an ArrayList). Nothing reads the values back.
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;

import org.json.JSONArray;

public class PFXSharedPreferencesUtil {

    /**
     * Writes value under key in the prefs file prefsName. An Integer is stored as an int, a
     * collection as a JSON array string, anything else as its string form; null removes the key.
     */
    public static void put(Context context, Object value, String prefsName, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Collection) {
            editor.putString(key, new JSONArray((Collection) value).toString());
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }
}
