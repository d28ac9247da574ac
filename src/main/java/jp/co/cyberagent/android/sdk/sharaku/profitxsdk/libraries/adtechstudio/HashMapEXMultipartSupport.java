/*
 * Adds no members; it extends HashMapEXQuerySupport, whose toQueryString it inherits.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

@SuppressWarnings("rawtypes")
public class HashMapEXMultipartSupport extends HashMapEXQuerySupport {

}
