/*
 * Adds no members; it continues the HashMapEX chain with HashMapEXByteArraySupport.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

@SuppressWarnings({"rawtypes", "unchecked"})
public class HashMapEXJSONSupport extends HashMapEXByteArraySupport {
}
