/*
 * Adds no members; it continues the HashMapEX chain with HashMapEXLongSupport.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

public class HashMapEXIntegerSupport extends HashMapEXLongSupport {
}
