/*
 * Models one native ad built from a response JSON object and handles taps on it. The constructor
 * reads the native object, expiry, asset fields, trackers, link and placement settings through
 * PFXAdResponse helpers. handleClick opens the link URL, or the store page through
 * MarketOpenRunnable when a package name is given. It also sends each click tracker with app and
 * ext query parameters, all on PFXThreadUtil tasks. handleOptoutClick opens the IMark link URL
 * from asset 7, calling the opt-out listener first when one is passed.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXNativeManager;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.ProFitXSDK;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views.PFXAdView;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXJSONUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXThreadUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.HashMapEX;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest.PFXBidRequestApp;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest.PFXBidRequestExt;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXAdResponse;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXClickTrackerRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFXAd implements Serializable {

    public ArrayList<String> impressionTrackers;
    public String clickUrl;
    public String packageName;
    private String adTag;
    public String title;
    public String description;
    public String mainImageUrl;
    public String iconUrl;
    public String iMarkImageUrl;
    public String ctaText;
    public String sponsoredByMessage;
    public int placementCount;
    public ArrayList adPositions;
    public int interval;
    public int refreshInterval;
    /**
     * Always false after construction; nothing in this class sets it to true.
     */
    public boolean impressionSent;
    /**
     * Absolute expiry time in epoch milliseconds; 0 when the response has no native object.
     */
    public long expiresAt;

    /**
     * Click tracker URLs from link.clktrck; handleClick appends query parameters to each one.
     */
    ArrayList<String> clickTrackers;
    private String bidderName;
    private String iMarkLinkUrl;

    /**
     * Without a native object, only adTag and impressionSent are set, and expiresAt stays 0. A
     * JSONException inside the try block is logged and swallowed, keeping whatever fields were
     * already filled. Exceptions from the calls before the try block propagate.
     */
    public PFXAd(JSONObject response, String adTag) throws JSONException {
        this.adTag = adTag;
        impressionSent = false;
        final JSONObject nativeAd = PFXAdResponse.getAdmNative(response);

        if( nativeAd != null ) {

            // expiry is given in seconds; 30 minutes when absent
            long expires = PFXAdResponse.getExpiresInSec(response);
            // Example: expires 60 gives a ttl of 60000 ms, so the ad expires one minute after
            // construction.
            long ttl = (expires != 0) ? (expires * 1000L) : 1800000L;
            expiresAt = System.currentTimeMillis() + ttl;
            try {
                // A JSONException anywhere in this block, such as an asset missing img or title,
                // stops parsing at that point: later assets, trackers, link and placement values
                // stay unset.
                JSONArray assets = PFXAdResponse.getAssets(nativeAd);

                if (assets != null) {
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject asset = (JSONObject) assets.get(i);
                        // The id must be held as an Integer, since the cast unboxes it; any other
                        // type throws ClassCastException, which the catch below does not handle.
                        // Ids without a case, such as 6, are skipped.
                        switch ((int) asset.get("id")) {
                            case 1:
                                iconUrl = asset.getJSONObject("img").getString("url");
                                break;
                            case 2:
                                mainImageUrl = asset.getJSONObject("img").getString("url");
                                break;
                            case 3:
                                title = asset.getJSONObject("title").getString("text");
                                // An empty title text falls back to the SDK-wide sponsored-by
                                // message.
                                if( TextUtils.isEmpty(title) ){
                                    title = ProFitXSDK.sponsoredByMessage;
                                }
                                break;
                            case 4:
                                description = asset.getJSONObject("title").getString("text");
                                break;
                            case 5:
                                ctaText = asset.getJSONObject("title").getString("text");
                                break;
                            case 7:
                                iMarkImageUrl = asset.getJSONObject("img").getString("url");
                                // Asset 7 supplies iMarkLinkUrl, which handleOptoutClick opens.
                                iMarkLinkUrl = asset.getJSONObject("link").getString("url");
                                break;
                        }
                    }

                    // Trackers, link, placement count, positions, intervals and bidder name
                    // are read only when an asset array is present.
                    if (nativeAd.has("imptracker")) {
                        // Left null without imptracker, and ImpressionTrackerRunnable cannot
                        // iterate a null list.
                        impressionTrackers = PFXJSONUtil.toList(nativeAd.getJSONArray("imptracker"));
                    }

                    if (nativeAd.has("link")) {
                        final JSONObject link = nativeAd.getJSONObject("link");
                        // A link without url throws here and ends parsing, leaving clickTrackers
                        // and the placement values unset.
                        clickUrl = link.getString("url");
                        // A link without "clktrck" leaves clickTrackers null.
                        clickTrackers = PFXJSONUtil.toList(link.optJSONArray("clktrck"));
                    }

                    placementCount = PFXAdResponse.getPlacementCount(response);
                    adPositions = PFXAdResponse.getAdPositions(response);
                    interval = PFXAdResponse.getInterval(response);
                    int receivedRefreshInterval = PFXAdResponse.getRefreshInterval(response);
                    // A non-positive value keeps refreshInterval at its default of 0.
                    if (receivedRefreshInterval > 0) {
                        refreshInterval = receivedRefreshInterval;
                    }
                    String receivedBidderName = PFXAdResponse.getBidderName(response);
                    if (!TextUtils.isEmpty(receivedBidderName)) {
                        bidderName = receivedBidderName;
                    }
                }
            } catch (JSONException e) {
                Logger.log(">>>>>>>>>>>>>>>>>>>> " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Opens the tapped ad and fires its click trackers. Both happen on tasks passed to
     * PFXThreadUtil.execute, so the method returns before either runs. The trackers are sent even
     * when linkUrl is empty.
     */
    public final void handleClick(final Context context, final String linkUrl, final String packageName) {
        Logger.logMethod(PFXNativeManager.class, "onTap", "linkUrl " + linkUrl);
        if (!TextUtils.isEmpty(linkUrl)) {
            PFXThreadUtil.execute(new Runnable(){
                @Override
                public final void run() {
                    // With no package name, the link URL opens directly in a viewer; otherwise
                    // MarketOpenRunnable is scheduled as a further task that opens the store page
                    // and sends the link request.
                    if (TextUtils.isEmpty(packageName)) {
                        final Uri uri = Uri.parse(linkUrl);
                        final Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    } else {
                        PFXThreadUtil.execute(new MarketOpenRunnable(PFXAd.this, packageName, context, linkUrl));
                    }
                }
            });
        }

        Logger.logMethod(PFXAd.class, "sendClickTrack", "impTracker " + clickTrackers);

        // The parameters are built once on the calling thread, and the same parameters are
        // appended to every tracker.
        final HashMapEX params = new HashMapEX();
        params.putString("app", PFXBidRequestApp.build(context));
        params.putString("ext", PFXBidRequestExt.create());

        PFXThreadUtil.execute(new Runnable(){
            @Override
            public final void run() {
                if (clickTrackers != null && !clickTrackers.isEmpty()) {
                    for (String tracker : clickTrackers) {
                        // Each tracker gets its own builder, so separators do not build up across
                        // trackers.
                        StringBuilder sb = new StringBuilder(tracker);

                        // Example: the tracker t/c?a=1 gets & before the query, while t/c gets ?.
                        if (tracker.indexOf("?") >= 0){
                            sb.append("&");
                        } else {
                            sb.append("?");
                        }
                        sb.append(params.toQueryString());
                        PFXClickTrackerRequest.trackClick(context, sb.toString());
                    }
                }
            }
        });
    }

    /**
     * Does nothing visible when iMarkLinkUrl is empty, apart from notifying a listener if one is
     * given.
     */
    public final void handleOptoutClick(final Context context, PFXAdView.PFXAdViewOptoutClickListener listener) {
        Logger.logMethod(PFXNativeManager.class, "onTap", "mIMarkLinkUrl " + iMarkLinkUrl);

        if (listener != null) {
            // The listener is told first; then the IMark link URL opens as without one.
            listener.onOptoutClick(new PFXAdClicker(this));
            // Recursing with a null listener reaches the else branch, so the call ends after at
            // most one nested level.
            handleOptoutClick(context, null);
        } else {

            // Without a listener, opens the IMark link URL taken from asset 7.
            if (!TextUtils.isEmpty(iMarkLinkUrl)) {
                PFXThreadUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(iMarkLinkUrl)) {
                            final Uri uri = Uri.parse(iMarkLinkUrl);
                            // NEW_TASK lets the context start the activity even when it is not an
                            // Activity.
                            final Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        }
                    }
                });
            }
        }
    }
}
