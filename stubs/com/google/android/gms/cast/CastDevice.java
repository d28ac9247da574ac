/*
 * Stand-in for Google Play services (com.google.android.gms:play-services-cast), which is not served
 * here: com.google.android.gms.cast.CastDevice, called members only. A real device cannot be had; a
 * device is what a published media route carries in its extras (see putInBundle).
 */
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {
	private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

	private final String deviceId;
	private final String friendlyName;

	public CastDevice(String deviceId, String friendlyName) {
		this.deviceId = deviceId;
		this.friendlyName = friendlyName;
	}

	/** The device stored in a route's extras by putInBundle, or null when the bundle holds none. */
	public static CastDevice getFromBundle(Bundle extras) {
		if (extras == null) return null;
		Bundle device = extras.getBundle(EXTRA_CAST_DEVICE);
		if (device == null) return null;
		return new CastDevice(device.getString("deviceId"), device.getString("friendlyName"));
	}

	/**
	 * Stores only id and name in a nested Bundle, so getFromBundle gives a new object; the library
	 * stores the Parcelable device itself.
	 */
	public void putInBundle(Bundle bundle) {
		if (bundle == null) return;
		Bundle device = new Bundle();
		device.putString("deviceId", deviceId);
		device.putString("friendlyName", friendlyName);
		bundle.putBundle(EXTRA_CAST_DEVICE, device);
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	@Override
	public String toString() {
		return "\"" + friendlyName + "\" (" + deviceId + ")";
	}
}
