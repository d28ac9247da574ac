/*
 * Holds a private limit of 10 and has no other members.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

public class PFXLogServiceClient {
    private static final Integer maxCount = 10;
}
