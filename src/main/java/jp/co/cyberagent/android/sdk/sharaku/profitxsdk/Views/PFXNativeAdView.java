/*
 * Native ad view that refreshes itself on a timer. scheduleRefresh arms a one-shot Timer whose
 * task hands a fetch for the tag to PFXThreadUtil. The fetched ad is then bound to the child
 * views, its impression is sent, and scheduleRefresh runs again. The ad's refreshInterval sets the
 * next delay, so the cycle continues until that interval is zero or no ad arrives. Both refresh
 * and drawableStateChanged enter the cycle through PFXAdView.refresh.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.Views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXAdSpot;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXAd_AdView;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXNativeManager;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXThreadUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXViewUtil;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAdImpressionRunnable;

public class PFXNativeAdView extends PFXAdView {

    public PFXNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Cleared after super runs; the tag id is then read from the profitx_tagid attribute each
        // time the timer fires.
        tagId = null;
    }

    PFXAd ad;

    @Override
    @Deprecated
    public final void refresh() {
        super.refresh();
    }

    @Override
    @Deprecated
    final void scheduleRefresh() {
        TimerTask tt = new TimerTask() {
            @Override
            public final void run() {
                // Drops the finished one-shot timer first, so the scheduleRefresh call after a
                // fetch can arm a new one.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
                PFXThreadUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        // While needsRefresh is set, the fetch is skipped and no new timer is
                        // armed.
                        if (needsRefresh) {
                            return;
                        }

                        if (attributes != null) {
                            String s = (String) attributes.get("profitx_tagid");
                            // An empty attribute keeps whatever tagId the view already had.
                            if (!TextUtils.isEmpty(s)) {
                                tagId = s;
                            }
                        }

                        // Without a tag id the cycle stops here, because scheduleRefresh is never
                        // reached.
                        if (TextUtils.isEmpty(tagId)) {
                            if (listener != null) {
                                MessageFormat.format("tagId\u304c\u4e0d\u6b63\u3067\u3059\u3002\uff08tagId={0}\uff09", "");
                            }
                            return;
                        }

                        final PFXAdViewClickListener clickListener = null;
                        final PFXAdViewOptoutClickListener optoutListener = null;
                        PFXAdSpot.getInstance(context, tagId).fetchAd(new PFXNativeManager.PFXFetchAdListener() {
                            @Override
                            public void onAdFetched(PFXAd ad) {
                                // A null ad ends the cycle the same way, with no further
                                // scheduleRefresh.
                                if (ad == null) {
                                    MessageFormat.format("広告取得処理は正常に終了しましたが、取得した広告はありません。", "");
                                    return;
                                }
                                // ad.refreshInterval sets the next interval, for example 60000 gives
                                // a fetch 60 seconds later; zero or a negative value stops
                                // rescheduling.
                                if (ad.refreshInterval > 0) {
                                    refreshInterval = ad.refreshInterval;
                                } else {
                                    refreshInterval = 0;
                                }
                                PFXNativeAdView.this.ad = ad;
                                // Overwrites any message on the ad with the view's default, even
                                // when that default is null.
                                ad.sponsoredByMessage = defaultSponsoredByMessage;
                                PFXViewUtil.applyToViews(PFXNativeAdView.this, new PFXViewUtil.PFXViewHandle() {
                                    @Override
                                    public void handle(View view) {
                                        // Binds with null click and opt-out listeners.
                                        PFXAd_AdView.bind(context, ad, view, clickListener, optoutListener);
                                    }
                                });
                                Context context = PFXNativeAdView.this.context;
                                // impressionSent is set before dispatch, so each ad object
                                // sends its impression at most once, and only when it has
                                // trackers.
                                if (ad.impressionSent) {
                                    Logger.log(PFXAd.class, "sendImpression", "Already Send Impression...");
                                } else {
                                    ad.impressionSent = true;
                                    Logger.log(PFXAd.class, "sendImpression", "impTracker " + ad.impressionTrackers);
                                    if (ad.impressionTrackers != null && !ad.impressionTrackers.isEmpty()) {
                                        PFXThreadUtil.execute(new PFXAdImpressionRunnable(ad, context));
                                    }
                                }
                                // Re-arms the timer with the interval just taken from the ad.
                                scheduleRefresh();
                            }
                        });
                    }
                });
            }
        };
        // Arms a timer only when an interval is set and none is pending, so repeated calls before
        // it fires add no second timer. With the default 30000, the first fetch comes 30 seconds
        // after refresh.
        if (refreshInterval != 0 && refreshTimer == null) {
            // A daemon timer thread does not keep the process alive.
            refreshTimer = new Timer(true);
            refreshTimer.schedule(tt, refreshInterval);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (needsRefresh) {
            // PFXAdView.refresh clears needsRefresh and reaches the scheduleRefresh override
            // above.
            super.refresh();
        }
        // Requests a redraw after every drawable state change.
        invalidate();
    }
}
