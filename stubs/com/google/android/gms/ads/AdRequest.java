// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (Play services, not served). Requests nothing.
package com.google.android.gms.ads;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
