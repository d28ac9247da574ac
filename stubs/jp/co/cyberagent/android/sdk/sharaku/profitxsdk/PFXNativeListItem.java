// Stand-in for the ProFitX SDK's PFXNativeListItem (an ad list row), missing from the sources.
// The app only declares a field of this type (VideoItem.adView) and never assigns it.
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

public class PFXNativeListItem {
}
