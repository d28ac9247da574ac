/*
 * Reads ad response JSON. parseAds turns an array of ad objects into PFXAd instances, skipping
 * entries that lack native content. The static getters each pull one field out of an ad object, or
 * out of its admNative.ext object, and return 0, "" or an empty list when a level or key is
 * missing. A null object counts as missing everywhere.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import java.util.ArrayList;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXJSONUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFXAdResponse {
    /* expiresInSec:Long
     *
     * default 0
     */
    public static long getExpiresInSec(JSONObject json) throws JSONException {
        // expiresInSec is read from the top-level object, not from admNative.ext.
        return isMissing(json, "expiresInSec")? 0: json.getLong("expiresInSec");
    }

    /**
     * Keeps entries in their original order. Any JSONException, such as an array element that is
     * not an object, makes the whole result null, and ads parsed before it are dropped too.
     */
    public static ArrayList<PFXAd> parseAds(JSONArray adsJson, String adSpotCode) {
        ArrayList<PFXAd> pfxAds;
        // This only sets the list's initial capacity; more than 10 ads are still added.
        int maxAdsCnt = 10;
        try {
            pfxAds = new ArrayList<>(maxAdsCnt);
            for (int i = 0; i < adsJson.length(); i++) {
                JSONObject adResponse = adsJson.getJSONObject(i);
                // An entry is kept only if it has no "filler" key, has admNative, and has a
                // non-empty assets array. For example, [filler, ad with 2 assets, ad without
                // admNative] gives a list of one.
                if (adResponse.has("filler")) continue;

                JSONObject admNative = getAdmNative(adResponse);
                if(admNative == null) continue;

                JSONArray assets = getAssets(admNative);
                if (assets == null || assets.length() <= 0) continue;

                PFXAd adObject = new PFXAd(adResponse, adSpotCode);
                pfxAds.add(adObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            pfxAds = null;
        }
        return pfxAds;
    }

    /**
     * Returns true for a null object as well, which lets getters chain through absent levels
     * without null checks.
     */
    private static boolean isMissing(JSONObject json, String key) {
        return json == null || !json.has(key);
    }

    public static JSONObject getAdmNative(JSONObject adResponse) throws JSONException {
        return isMissing(adResponse, "admNative")? null: adResponse.getJSONObject("admNative");
    }
    public static JSONArray getAssets(JSONObject admNative) throws JSONException {
        return isMissing(admNative, "assets")? null: admNative.getJSONArray("assets");
    }

    /* plcmtcnt:Integer
     *
     * 表示数　default 0
     */
    public static Integer getPlacementCount(JSONObject json) throws JSONException {
        // Placement count, ad positions, interval and refresh interval all sit under
        // admNative.ext. The count is 0 when admNative, ext or plcmtcnt is absent.
        JSONObject admNative = getAdmNative(json);
        if(admNative == null) return 0;

        JSONObject ext = getExt(admNative);
        if(ext == null) return 0;

        return ( isMissing(ext, "plcmtcnt") )? 0: ext.getInt("plcmtcnt");
    }

    /**
     * Returns a raw ArrayList of the elements as PFXJSONUtil.toList builds them, or an empty list
     * when any level is absent.
     */
    public static ArrayList getAdPositions(JSONObject json) throws JSONException {
        JSONObject admNative = getAdmNative(json);
        if(admNative == null) return new ArrayList<Integer>(0);

        JSONObject ext = getExt(admNative);
        if(ext == null) return new ArrayList<Integer>(0);

        ArrayList<Integer> adPositions = (isMissing(ext, "adPositions"))
                ? new ArrayList<Integer>(0)
                : PFXJSONUtil.toList(ext.getJSONArray("adPositions"));
        return adPositions;
    }


    /* interval:Integer
     *
     * default 0
     */
    public static Integer getInterval(JSONObject json) throws JSONException {
        JSONObject admNative = getAdmNative(json);
        if(admNative == null) return 0;

        JSONObject ext = getExt(admNative);
        if(ext == null) return 0;

        return ( isMissing(ext, "interval") )? 0: ext.getInt("interval");
    }

    /* refreshInterval:Integer
     *
     * default 0
     */
    public static Integer getRefreshInterval(JSONObject json) throws JSONException {
        JSONObject admNative = getAdmNative(json);
        if(admNative == null) return 0;

        JSONObject ext = getExt(admNative);
        if(ext == null) return 0;

        return ( isMissing(ext, "refreshInterval") )? 0: ext.getInt("refreshInterval");
    }

    /* bidderName:String
     *
     * default ""
     */
    public static String getBidderName(JSONObject json) throws JSONException {
        // bidderName is read from the top-level object and defaults to "".
        return ( isMissing(json, "bidderName") )? "": json.getString("bidderName");
    }

    // ext: Object
    private static JSONObject getExt(JSONObject admNative) throws JSONException {
        return isMissing(admNative, "ext")? null: admNative.getJSONObject("ext");
    }
}
