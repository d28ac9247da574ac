/*
 * Keeps one ad spot per placement ID, each with its own queue of fetched native ads. fetchAd gives
 * a queued ad to the listener when one is available. Otherwise it calls prepareAd, which requests
 * ads, starts loading their images, queues them and then retries the fetch. shouldPrepare gates
 * each request on the SDK level and on the ad limit the server last returned. The Context is
 * static and shared by every spot; the first non-null one passed to getInstance is kept. Interval
 * and ad positions taken from responses are also written to shared preferences.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXSharedPreferencesUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXURLUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.ArrayUtil;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXAdRequest;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXNetworking;

public class PFXAdSpot extends PFXAdSpot_PFXNativeListType{

    private static final Integer INITIAL_CAPACITY = 10;
    /**
     * Minus one means no limit on queued ads. adLimit starts at this value, so on
     * ICE_CREAM_SANDWICH or later the first shouldPrepare call always allows a request.
     */
    private static final Integer NO_LIMIT = -1;
    static final Integer ZERO = 0;
    LayoutInflater inflater;
    int layoutId;
    /**
     * Registry of spots keyed by placement ID, created lazily by getInstances.
     */
    private static HashMap<String, PFXAdSpot> instances;
    String spotId;
    /**
     * Static, so one context serves the queues, requests, image loading and preferences of every
     * spot.
     */
    static Context context;
    /**
     * Filled by prepareAd through addAd and drained by fetchAd through pollAd; availableCount
     * drives both fetchAd and shouldPrepare.
     */
    AdQueue adCache;
    Integer adLimit = NO_LIMIT;
    Integer interval;
    ArrayList<Integer> adPositions;

    /**
     * Reached only through getInstance. The queue is built with the static context, which
     * getInstance sets before the first construction.
     */
    private PFXAdSpot(String placementId) {
        spotId = placementId;
        adCache = new AdQueue(context, spotId);
    }

    /**
     * The context is replaced only while none is held, so a later call with a different context
     * keeps the first one. Repeated calls with the same placement ID return the same spot object.
     */
    public static PFXAdSpot getInstance(Context applicationContext, String placementId) {
        if (context == null) {
            context = applicationContext;
        }
        if (!getInstances().containsKey(placementId)) {
            getInstances().put(placementId, new PFXAdSpot(placementId));
        }
        return getInstances().get(placementId);
    }

    private static HashMap<String, PFXAdSpot> getInstances() {
        if (instances == null) {
            instances = new HashMap<String, PFXAdSpot>(INITIAL_CAPACITY);
        }
        return instances;
    }

    /**
     * Saves the value under the nativead preferences name and its interval key, then keeps it in
     * the field for later comparisons.
     */
    final void setInterval(Integer interval) {
        PFXSharedPreferencesUtil.put(context, interval, "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead", "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead.interval.key");
        this.interval = interval;
    }

    /**
     * Saves the raw list under the nativead preferences name and its adpositions key, then keeps
     * the same list in the field.
     */
    final void setAdPositions(ArrayList adPositions) {
        PFXSharedPreferencesUtil.put(context, adPositions, "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead", "jp.co.cyberagent.android.sdk.sharaku.profitxsdk.nativead.adpositions.key");
        this.adPositions = adPositions;
    }

    /**
     * With a null listener nothing is polled, so the call only prepares ads. If pollAd returns
     * null even though the count was positive, the listener is not called.
     */
    public final void fetchAd(final PFXNativeManager.PFXFetchAdListener listener) {
        boolean existsCache = (listener != null && adCache.availableCount() > 0);
        if (existsCache) {
            PFXAd ad = adCache.pollAd();
            if (ad != null) {
                listener.onAdFetched(ad);
            }
        } else {
            prepareAd(new PFXNativeManager.PFXPrepareAdListener() {
                @Override
                public final void onPrepared() {
                    // Retries after preparation. If the queue is still empty, the retry prepares
                    // again. With a null listener preparation was all that was asked, so there is
                    // no retry.
                    if (listener != null) {
                        fetchAd(listener);
                    }
                }
            });
        }
    }

    /**
     * Returns true when a request should be sent. Below ICE_CREAM_SANDWICH, or when the limit is
     * 0, it returns false and the listener is never told. With no limit (-1) it returns true.
     * Otherwise, if the queue already holds at least adLimit ads, it calls onPrepared itself and
     * returns false. For example, with a limit of 3, three queued ads skip the request, while two
     * queued ads allow one.
     */
    final boolean shouldPrepare(PFXNativeManager.PFXPrepareAdListener listener) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (adLimit.intValue() == NO_LIMIT.intValue()) {
                result = true;
            } else if (adLimit.intValue() != 0) {
                if (adCache.availableCount() >= adLimit) {
                    if (listener != null) {
                        listener.onPrepared();
                    }
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    final void prepareAd(final PFXNativeManager.PFXPrepareAdListener listener) {
        if (shouldPrepare(listener)) {
            PFXAdRequest.requestAd(context, spotId, new PFXAdRequest.PFXRequestAdListener() {
                @Override
                public final void onAdsReceived(ArrayList<PFXAd> ads, Integer limit, ArrayList<Integer> adPositions, Integer interval) {
                    // The limit from the server replaces the current one and governs every later
                    // shouldPrepare call on this spot.
                    adLimit = limit;

                    for (PFXAd ad : ads) {
                        // Preload the ad images into the image cache
                        ImageLoader imageLoader = PFXNetworking.getInstance().getImageLoader(context);
                        String iconUrl = ad.iconUrl;
                        if (PFXURLUtil.isHttpOrHttpsUrl(iconUrl)) {
                            imageLoader.get(iconUrl, new ImageLoader.ImageListener() {
                                @Override
                                public final void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                                    // do nothing
                                }

                                @Override
                                public final void onErrorResponse(VolleyError error) {
                                    // do nothing
                                }
                            });
                        }
                        String mainImageUrl = ad.mainImageUrl;
                        if (PFXURLUtil.isHttpOrHttpsUrl(mainImageUrl)) {
                            imageLoader.get(mainImageUrl, new ImageLoader.ImageListener() {
                                @Override
                                public final void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                                    // do nothing
                                }

                                @Override
                                public final void onErrorResponse(VolleyError error) {
                                    // do nothing
                                }
                            });
                        }
                        String iMarkImageUrl = ad.iMarkImageUrl;
                        if (PFXURLUtil.isHttpOrHttpsUrl(iMarkImageUrl)) {
                            imageLoader.get(iMarkImageUrl, new ImageLoader.ImageListener() {
                                @Override
                                public final void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                                    // do nothing
                                }

                                @Override
                                public final void onErrorResponse(VolleyError error) {
                                    // do nothing
                                }
                            });
                        }
                        // Ads are queued in the order of the response.
                        adCache.addAd(ad);
                        // Positions are replaced when the spot has none and the response has some,
                        // or when the response has some that do not include every stored one. For
                        // example, stored [2] with response [2,5] is kept, but stored [2,5] with
                        // response [2,7] is replaced. This check runs once per ad with the same
                        // values, and an empty ad list skips it.
                        if ((ArrayUtil.isEmpty(PFXAdSpot.this.adPositions) && !ArrayUtil.isEmpty(adPositions))
                                || (!ArrayUtil.isEmpty(adPositions) && !adPositions.containsAll(PFXAdSpot.this.adPositions))) {
                            PFXAdSpot.this.setAdPositions(adPositions);
                        }
                        // Integer objects are compared with == and !=. The received interval is
                        // stored when it is the ZERO object or is not the object already held.
                        if (interval == ZERO || interval != PFXAdSpot.this.interval) {
                            PFXAdSpot.this.setInterval(interval);
                        }
                    }
                    // onPrepared runs only when the queue is non-empty after adding. An empty
                    // response leaves the listener uncalled, which ends fetchAd's retry chain.
                    if (adCache.availableCount() > 0 && listener != null) {
                        listener.onPrepared();
                    }
                }
            });
        }
    }
}
