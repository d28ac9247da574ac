/*
 * Wraps the PFXAd that handleOptoutClick passes to an opt-out listener.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models;

public class PFXAdClicker {
    PFXAd ad;

    public PFXAdClicker(final PFXAd ad) {
        this.ad = ad;
    }
}
