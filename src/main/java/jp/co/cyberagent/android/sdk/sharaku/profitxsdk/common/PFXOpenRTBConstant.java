/*
 * An empty interface; implementing it adds no constants or methods.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common;

public interface PFXOpenRTBConstant {
}
