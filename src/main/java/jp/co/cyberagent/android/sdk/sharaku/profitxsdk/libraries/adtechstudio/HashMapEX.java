/*
 * The top of the HashMapEX chain; all of its behavior comes from HashMapEXBase,
 * HashMapEXQuerySupport and LinkedHashMap.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

public class HashMapEX extends HashMapEXEmptySupport {
	
}
