/*
 * Opens the store page for a package name, then sends a JSON request to the link URL through
 * PFXUrlRequest.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXUrlRequest;

final class MarketOpenRunnable implements Runnable {
    final PFXAd ad;
    final String packageName;
    final Context context;
    final String linkUrl;

    MarketOpenRunnable(final PFXAd ad, final String packageName, final Context context, final String linkUrl) {
        this.ad = ad;
        this.packageName = packageName;
        this.context = context;
        this.linkUrl = linkUrl;
    }

    @Override
    public final void run() {
        try {
            // The package name is appended as the id query value, so package a.b yields id=a.b.
            final Uri uri = Uri.parse("market://details?id=" + packageName);
            final Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
            // NEW_TASK is needed to start an activity from a context that may not be an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            PFXUrlRequest.sendJsonRequest(context, linkUrl);
        } catch (Exception e) {
            Logger.log(e.getLocalizedMessage());
        }
    }
}
