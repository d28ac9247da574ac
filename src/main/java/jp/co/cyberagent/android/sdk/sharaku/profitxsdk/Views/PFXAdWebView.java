/*
 * Hosts a full-size WebView for a tag, with JavaScript and DOM storage on and caching off, and
 * intercepts every navigation. http and https links open outside the app through an ACTION_VIEW
 * intent. URLs carrying the pfx-ad-rendered: or pfx-ad-res: markers are recognized but not loaded.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.text.MessageFormat;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;

public class PFXAdWebView extends PFXView {
    PFXAdWebViewListener listener;

    WebView webView;

    public PFXAdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // The tag id comes from the profitx_tagid XML attribute; with no attrs, tagId stays
            // unset.
            String tagId = (String) parseAttributes(attrs).get("profitx_tagid");
            if (TextUtils.isEmpty(tagId)) {
                // An empty id is logged with the value it had, and tagId is left unset.
                Logger.error(MessageFormat.format("tagId\u304c\u4e0d\u6b63\u3067\u3059\u3002\uff08tagId={0}\uff09", tagId));
            } else {
                this.tagId = tagId;
            }
        }

        webView = new WebView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        webView.setLayoutParams(layoutParams);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // setMixedContentMode exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        WebViewClient wvc = new WebViewClient() {

            @Override
            public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // WebViewClient error codes are negative constants, so only those are logged.
                if (errorCode < 0) {
                    Logger.error("PFXNativeAdWebView#onReceivedError " + errorCode + " " + failingUrl);
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug(">>>>>>>>>>>>>>>>>>>webview url:" + url);
                // Web URLs are checked first, so an https link that contains pfx-ad-rendered:
                // still opens externally.
                if (isWebUrl(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK lets startActivity work when the context is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else if(isRenderedMarker(url)) {
                    if (listener != null) {
                    }
                } else if (isResourceUrl(url)) {
                    // resource URLs are not handled
                }
                // Returning true stops the WebView from loading any intercepted URL itself.
                return true;
            }
        };
        webView.setWebViewClient(wvc);
        this.addView(webView);
    }

    static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    static boolean isRenderedMarker(String url) {
        // Matches the marker anywhere in the URL.
        return TextUtils.indexOf(url, "pfx-ad-rendered:", 0) >= 0;
    }

    static boolean isResourceUrl(String url) {
        // The search ends at index 11, the marker's length, so only a prefix matches:
        // pfx-ad-res:img matches, but x-pfx-ad-res: does not.
        return TextUtils.indexOf(url, "pfx-ad-res:", 0, 11) >= 0;
    }

    public void setListener(PFXAdWebViewListener listener) {
        this.listener = listener;
    }
    public interface PFXAdWebViewListener {
    }
}
