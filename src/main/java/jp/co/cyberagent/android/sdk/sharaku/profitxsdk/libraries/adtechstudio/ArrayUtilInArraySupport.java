/*
 * Adds no members; it extends ArrayUtilJoinSupport unchanged.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

@SuppressWarnings({ "rawtypes" })
public class ArrayUtilInArraySupport extends ArrayUtilJoinSupport {
	
	
}
