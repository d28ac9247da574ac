/*
 * Public static strings for the SDK version and a sponsored-by label; both can be reassigned.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

public final class ProFitXSDK {

    /**
     * SDKのバージョン
     */
    public static String version = "v2.0.8";
    public static String sponsoredByMessage = "SPONSORED MESSAGE";

}
