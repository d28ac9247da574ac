/*
 * Adds no members; it sits directly below HashMapEX in the inheritance chain.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

public class HashMapEXEmptySupport extends HashMapEXIntentSupport {
	
}
