package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

import android.webkit.URLUtil;

public class PFXURLUtil {
    /**
     *  スキームがHTTPまたはHTTPSのURLか判断.
     * 
     *  @param url
     *  @return boolean True: スキームがHTTPまたはHTTPS, False: スキームがHTTP/HTTPS以外
     */
    public static boolean isHttpOrHttpsUrl(String url) {
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
    }
}
