/*
 * Runs an ad request in several steps. It collects bid parameters, writes them as cookies for the
 * current environment's host, and loads that environment's tag page in the shared PFXWebView. It
 * then waits up to 10 seconds for the page to report ads in JSON. Cookie writes and the page load
 * run on the UI thread. The wait runs on one HandlerThread, so requests queue up behind each
 * other. Parsed ads go to the caller's PFXRequestAdListener.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views.PFXWebView;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXBuildConfigure;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXCalendarUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXThreadUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.HashMapEX;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest.PFXBidRequestParams;

import org.json.JSONArray;

/*
 * Util for PFX WebView Networkings
 *
 */
public class PFXAdRequest {

    /* Url Parts */
    private static String scheme = "https";
    private static String host = "s3-ap-northeast-1.amazonaws.com";
    private static String devTagPath = "example-bucket/dev-user/tags/NNNNN/pfx.html";
    private static String stgTagPathFormat = "tags/%s/pfx.html";
    private static String tagPathFormat = "tags/%s/pfx.html";

    /**
     * The cookie host follows PFXBuildConfigure.currentEnv. DEV takes the scheme and host fields,
     * while STG and every other env use their own fixed https hosts.
     */
    private static String buildBaseUrl() {
        String baseUrl = "";
        if(PFXBuildConfigure.currentEnv == PFXBuildConfigure.PFXBuildEnv.DEV) {
            baseUrl = String.format("%s://%s", scheme, host);
        } else if(PFXBuildConfigure.currentEnv == PFXBuildConfigure.PFXBuildEnv.STG) {
            baseUrl = String.format("%s://%s", "https", "stg-cdn.adsdk.example");
        } else {
            baseUrl = String.format("%s://%s", "https", "cdn.adsdk.example");
        }
        return baseUrl;
    }

    /**
     * Only STG and the default branch insert codeId into the path; DEV always loads the fixed
     * devTagPath. For example, codeId "abc" gives the path tags/abc/pfx.html on the STG or default
     * host.
     */
    static String buildTagUrl(String codeId) {
        String tagUrl = "";
        if(PFXBuildConfigure.currentEnv == PFXBuildConfigure.PFXBuildEnv.DEV) {
            tagUrl = String.format("%s://%s/%s", scheme, host, devTagPath);
        } else if(PFXBuildConfigure.currentEnv == PFXBuildConfigure.PFXBuildEnv.STG) {
            tagUrl = String.format("%s://%s/%s", "https", "stg-cdn.adsdk.example", String.format(stgTagPathFormat, codeId));
        } else {
            tagUrl = String.format("%s://%s/%s", "https", "cdn.adsdk.example", String.format(tagPathFormat, codeId));
        }
        return tagUrl;
    }

    /**
     * This is the Lollipop-and-above path. It needs the shared web view, so calling it may create
     * PFXAdCallRequestExecutor with this context.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static void setAdCookies(Context context, String queryString) {
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(PFXAdCallRequestExecutor.getInstance(context).webView, true);
        String httpExpiresDate = PFXCalendarUtil.getHttpExpiresDate();
        String baseUrl = PFXAdRequest.buildBaseUrl();
        // The cookie value is the query string followed by an expires attribute taken from
        // PFXCalendarUtil. Each call adds one cookie to buildBaseUrl(), which has the same host as
        // the tag page.
        String cookie = String.format("%s; expires=%s; ",
                queryString,
                httpExpiresDate
        );
        CookieManager.getInstance().setCookie(baseUrl, cookie);
        // Flushing writes the cookie store out now, so the values are there when the tag page
        // loads later.
        CookieManager.getInstance().flush();
    }

    /**
     * Parameters arrive in three sets, and each set becomes its own cookie. The listener is called
     * only if at least one ad parses; a timeout, an interrupt or an empty result never calls it.
     */
    public static void requestAd(final Context context, final String codeId, final PFXRequestAdListener listener) {
        // Below Ice Cream Sandwich it returns at once and the listener is never called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }
        PFXBidRequestParams.fetchParams(context, new PFXBidRequestParams.PFXBidRequestParamsListener() {
            @Override
            public void onParamsReady(final HashMapEX primaryParams, final HashMapEX secondaryParams, final HashMapEX tertiaryParams) {
                // Cookies are set on the UI thread and only then is the request posted, so the
                // page loads after all three cookies are stored.
                PFXThreadUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        // Lollipop added setAcceptThirdPartyCookies and flush. Older releases go
                        // through CookieSyncManager.sync in setCookiesLegacy instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            PFXAdRequest.setAdCookies(context, primaryParams.toQueryString());
                            PFXAdRequest.setAdCookies(context, secondaryParams.toQueryString());
                            PFXAdRequest.setAdCookies(context, tertiaryParams.toQueryString());
                        } else {
                            PFXAdRequest.setCookiesLegacy(context, primaryParams.toQueryString());
                            PFXAdRequest.setCookiesLegacy(context, secondaryParams.toQueryString());
                            PFXAdRequest.setCookiesLegacy(context, tertiaryParams.toQueryString());
                        }
                        PFXAdRequest.postToWorker(new Runnable() {
                            @Override
                            public void run() {
                                requestAdOnUiThread(context, codeId, listener);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * This is the single worker thread for ad requests. requestAdOnUiThread blocks on it, so each
     * posted request waits until the one before it finishes or times out.
     */
    static HandlerThread handlerThread;
    static void postToWorker(Runnable runnable) {
        // A new thread is started when none exists yet or the last one has stopped, and later
        // posts reuse it.
        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new HandlerThread("hogeThread");
            handlerThread.start();
        }
        new Handler(handlerThread.getLooper()).post(runnable);
    }
    /**
     * Writes the same cookie format as setAdCookies for releases before Lollipop, pushing it to
     * storage with CookieSyncManager.sync instead of flush.
     */
    static void setCookiesLegacy(Context context, String queryString) {
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String httpExpiresDate = PFXCalendarUtil.getHttpExpiresDate();
        String baseUrl = PFXAdRequest.buildBaseUrl();
        String cookie = String.format("%s; expires=%s; ",
                queryString,
                httpExpiresDate
        );
        cookieManager.setCookie(baseUrl, cookie);
        cookieSyncManager.sync();
    }
    /**
     * This runs on the worker thread, not the UI thread. It posts the web view work to the UI
     * thread and then blocks on a one-count latch. The latch is released by whichever comes first:
     * the page's result or the 10 000 ms timer. Counting down a second time does nothing once the
     * count is zero.
     */
    static void requestAdOnUiThread(final Context context, final String tag, final PFXRequestAdListener listener) {
        Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread start");
        final CountDownLatch latch = new CountDownLatch(1);
        // The timer thread is a daemon, so a pending timeout does not keep the process alive.
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask(){
        public void run() {
            PFXThreadUtil.runOnUiThread(new Runnable(){
            public void run() {
                Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread Timer run latch.countDown()");
                // On timeout the worker is released without a listener call. The formatted message
                // is built but not passed anywhere.
                latch.countDown();
                MessageFormat.format("Sent AdCall Request... Timeout({0})[PFXE1006]", tag);
            }
        });}}, 10000);
        PFXThreadUtil.runOnUiThread(new Runnable() {
        @Override
        public void run() {
                Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread runOnUiThread run");
                PFXAdCallRequestExecutor executor = PFXAdCallRequestExecutor.getInstance(context);
                // A result that arrives after the timeout still reaches this listener, unless a
                // later request has already replaced the web view's adCallListener.
                final PFXAdCallRequestExecutor.PFXAdCallQueueManagerListener adCallQueueListener = new PFXAdCallRequestExecutor.PFXAdCallQueueManagerListener() {
                public void onAdCallResponse(JSONArray json) {
                    Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread runOnUiThread onAdCallResponse");
                    // Cancelling the timer stops a late timeout from firing after the result has
                    // been handled.
                    timer.cancel();
                    ArrayList<PFXAd> ads = PFXAdResponse.parseAds(json, tag);
                    // The listener is told only when at least one ad parsed; the first ad supplies
                    // placement count, positions and interval. A null or empty result only
                    // releases the latch.
                    if (ads != null && ads.size() > 0) {
                        PFXAd pfxAd = ads.get(0);
                        if (listener != null) {
                            listener.onAdsReceived(
                                    ads,
                                    pfxAd.placementCount,
                                    pfxAd.adPositions,
                                    pfxAd.interval
                            );
                        }
                        Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread runOnUiThread onAdCallResponse latch.countDown()");
                        latch.countDown();
                    } else {
                        latch.countDown();
                    }
                }
            };
            String adCallUrl = PFXAdRequest.buildTagUrl(tag);
            // The web view is shared by all requests, so setting adCallListener replaces the
            // previous request's callback. Only the newest request hears results from then on.
            PFXWebView webView = executor.webView;
            webView.adCallListener = new PFXWebView.PFXWebViewAdCallListener() {
            @Override
            public void onAdCallResult(JSONArray json) {
                adCallQueueListener.onAdCallResponse(json);
            }
            };
            webView.loadUrl(adCallUrl);
        }});
        try {
            Logger.debug(">>>>>>>>>>>>>>> adCallRequestOnUiThread latch.await()");
            // Blocking here holds the worker thread, which keeps later queued requests from
            // touching the shared web view until this one ends.
            latch.await();
        } catch (InterruptedException e) {
            // On interrupt the method returns without ads and the listener is not called.
            e.printStackTrace();
        }
    }
    /**
     * The placement count, positions and interval passed here come from the first ad in the list.
     */
    public interface PFXRequestAdListener {
        void onAdsReceived(ArrayList<PFXAd> ads, Integer placementCount, ArrayList<Integer> adPositions, Integer interval);
    }
}
