// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (Play services, not served).
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}
}
