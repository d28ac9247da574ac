/*
 * Runnable that, when run, asks the PFXAdSpot for its tag to prepare an ad.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;
import android.text.TextUtils;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.Logger;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.PFXAdRequest;

/**
 * 広告プリペア用Runnable
 */

public final class PrepareAdRunnable  implements Runnable {
    final boolean directPrepare;
    final PFXNativeManager manager;
    final PFXNativeManager.PFXPrepareAdListener listener;
    final String tagId;
    final Context context;

    public PrepareAdRunnable(PFXNativeManager manager, String tagId,Context context) {
        this.manager = manager;
        this.listener =null;
        this.tagId = tagId;
        this.context = context;
        // The only constructor sets directPrepare to true and leaves listener null, so prepareAd
        // receives no callback.
        this.directPrepare = true;
    }

    @Override
    public final void run() {
        // Logging comes before the check, so empty tags are logged too.
        Logger.log(PFXNativeManager.class, "prepareAd", "tagId " + this.tagId);

        // A null or empty tagId ends the run without touching any spot.
        if (TextUtils.isEmpty(tagId)) {
            return;
        }

        if (directPrepare) {
            PFXAdSpot.getInstance(context, tagId).prepareAd(listener);
        } else {
            final PFXAdSpot adSpot = PFXAdSpot.getInstance(context, tagId);
            adSpot.prepareAd(listener);
        }
    }
}
