/*
 * Maps HTTP header names to constants; PFXHurlStack reads headerName when adding User-Agent.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

public enum PFXResponseHeader {
    LOCATION("Location"),
    USER_AGENT("User-Agent");

    final String headerName;

    private PFXResponseHeader(String headerName) {
        this.headerName = headerName;
    }
}
