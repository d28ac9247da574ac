/*
 * Stand-in for Google Play services (com.google.android.gms:play-services-basement/-base), which is
 * not served here: com.google.android.gms.common.ConnectionResult, called members only.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + errorCode + "}";
	}
}
