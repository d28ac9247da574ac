// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize (Play services, not served).
package com.google.android.gms.ads;

public final class AdSize {
	public static final int FULL_WIDTH = -1;
	public static final AdSize BANNER = new AdSize(320, 50);

	/**
	 * Width and height are dropped here; the library's AdSize keeps them.
	 */
	public AdSize(int width, int height) {
	}
}
