/*
 * WebView ad view that adds static address pieces to PFXAdWebView: a scheme, a host, a sample path
 * and two path patterns with one %s slot each.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views;

import android.content.Context;
import android.util.AttributeSet;

public class PFXNativeAdWebView extends PFXAdWebView {

    private static String scheme = "https";
    private static String host = "s3-ap-northeast-1.amazonaws.com";
    private static String samplePath = "sample-bucket/sample_user/tags/NNNNN/webview/pfx.html";
    private static String pathFormat = "tags/%s/pfx_webview.html";
    private static String pathFormatAlt = "tags/%s/pfx_webview.html";

    public PFXNativeAdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
