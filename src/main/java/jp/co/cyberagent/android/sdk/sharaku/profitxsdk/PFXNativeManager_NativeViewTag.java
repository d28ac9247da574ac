/*
 * Empty base class that PFXNativeManager extends.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

public class PFXNativeManager_NativeViewTag {
}
