// Stand-in for the ProFitX SDK's PFXBidRequestExt (the bid request's "ext" object), missing from
// the sources: it reports no extension data, an empty JSON object.
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network.BidRequest;

public class PFXBidRequestExt {

    public static String create() {
        return "{}";
    }
}
