// Stand-in for the ProFitX SDK's PFXBidRequestParams (bid request parameters), missing from the
// sources: it gathers no device or app data and hands back three empty parameter sets at once.
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest;

import android.content.Context;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio.HashMapEX;

public class PFXBidRequestParams {

    public static void fetchParams(Context context, PFXBidRequestParamsListener listener) {
        listener.onParamsReady(new HashMapEX(), new HashMapEX(), new HashMapEX());
    }

    public interface PFXBidRequestParamsListener {
        void onParamsReady(HashMapEX primaryParams, HashMapEX secondaryParams, HashMapEX tertiaryParams);
    }
}
