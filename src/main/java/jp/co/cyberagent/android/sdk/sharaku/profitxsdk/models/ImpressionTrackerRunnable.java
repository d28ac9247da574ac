/*
 * Sends an ad's impression trackers: when run, each tracker URL goes in list order to
 * PFXImpTrackerRequest.trackImpression with the stored context.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models;

import android.content.Context;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXImpTrackerRequest;

public final class ImpressionTrackerRunnable implements Runnable {
    final PFXAd ad;
    final Context context;

    public ImpressionTrackerRunnable(final PFXAd ad, final Context ctx) {
        this.ad = ad;
        this.context = ctx;
    }

    @Override
    public final void run() {
        // impressionTrackers must be non-null here; PFXAd leaves it null when the response has no
        // imptracker.
        for (String tracker : ad.impressionTrackers) {
            PFXImpTrackerRequest.trackImpression(context, tracker);
        }
    }
}
