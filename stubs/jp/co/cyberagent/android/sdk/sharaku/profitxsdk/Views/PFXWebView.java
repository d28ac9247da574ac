// Stand-in for the ProFitX SDK's PFXWebView, missing from the sources: the hidden WebView that
// loads the ad tag page. The page-to-Java bridge that would call adCallListener is not rebuilt,
// so the listener is never called and no ad is delivered.
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONArray;

public class PFXWebView extends WebView {
    public PFXWebViewAdCallListener adCallListener;

    public PFXWebView(Context context) {
        super(context);
    }

    public interface PFXWebViewAdCallListener {
        void onAdCallResult(JSONArray json);
    }
}
