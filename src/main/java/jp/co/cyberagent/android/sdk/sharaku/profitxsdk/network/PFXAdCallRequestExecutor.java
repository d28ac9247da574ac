/*
 * Keeps one shared LinearLayout holding a PFXWebView, created on first use through a holder class.
 * PFXAdRequest loads ad tag pages in that web view and gets the resulting JSON back through
 * PFXAdCallQueueManagerListener.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.content.Context;
import android.widget.LinearLayout;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views.PFXWebView;

import org.json.JSONArray;

public class PFXAdCallRequestExecutor {


    // シングルトンコンストラクタ
    private PFXAdCallRequestExecutor() {
        this.layout = new LinearLayout(appContext);
        this.webView = new PFXWebView(appContext);
        this.layout.addView(webView);
    }
    static Context appContext;
    LinearLayout layout;
    public PFXWebView webView;


    // シングルトンゲッター
    public static PFXAdCallRequestExecutor getInstance(Context context) {
        // This must be set before InstanceHolder is first touched, because the constructor reads
        // appContext. So only the first caller's context builds the views, and later contexts just
        // replace the field.
        appContext = context;
        return InstanceHolder.instance;
    }

    // アドコールレスポンス時実行
    public interface PFXAdCallQueueManagerListener {
        void onAdCallResponse(JSONArray json);
    }

    // インスタンスホルダ
    private static final class InstanceHolder {
        private static final PFXAdCallRequestExecutor instance = new PFXAdCallRequestExecutor();
    }
}
