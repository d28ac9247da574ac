/*
 * Empty base class that PFXAdSpot extends; it declares no members.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

public class PFXAdSpot_PFXNativeListType {
}
