/*
 * The root of the ArrayUtil chain; it declares no members of its own.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

@SuppressWarnings({ "rawtypes"})
public class ArrayUtilSliceSupport {
	
	
}
