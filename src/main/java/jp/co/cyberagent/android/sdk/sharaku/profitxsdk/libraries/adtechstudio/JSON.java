/*
 * An empty class that declares no fields or methods.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

public class JSON {
	
}
