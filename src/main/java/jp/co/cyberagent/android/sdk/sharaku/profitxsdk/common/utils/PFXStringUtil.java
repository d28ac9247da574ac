/*
 * A utility class with no members of its own.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils;

public class PFXStringUtil {
}
