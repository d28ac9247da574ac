/*
 * The top of a class chain whose methods come from ArrayUtilEmptySupport and ArrayUtilJoinSupport.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

@SuppressWarnings("rawtypes")
public class ArrayUtil extends ArrayUtilCastSupport {
	

	public static class Keys {
	}
	
}
