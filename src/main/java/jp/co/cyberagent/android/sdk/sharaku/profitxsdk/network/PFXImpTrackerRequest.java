/*
 * Sends an impression tracking URL as a one-shot request through PFXUrlRequest.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.content.Context;

public class PFXImpTrackerRequest extends PFXUrlRequest {
    public static void trackImpression(Context context, String url) {
        PFXUrlRequest.sendJsonRequest(context, url);
    }
}
