// Stand-in for the ProFitX SDK's PFXBidRequestApp (the bid request's "app" object), missing from
// the sources: it reports no app data, an empty JSON object.
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest;

import android.content.Context;

public class PFXBidRequestApp {

    public static String build(Context context) {
        return "{}";
    }
}
