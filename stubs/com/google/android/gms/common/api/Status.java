/*
 * Stand-in for Google Play services (com.google.android.gms:play-services-basement/-base), which is
 * not served here: com.google.android.gms.common.api.Status, called members only.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {
	/** Status codes used by the stand-ins (values of CommonStatusCodes / CastStatusCodes). */
	public static final int SUCCESS = 0;
	public static final int NETWORK_ERROR = 7;
	public static final int INVALID_REQUEST = 2001;
	public static final int APPLICATION_NOT_FOUND = 2004;

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		return statusCode <= 0;
	}

	@Override
	public Status getStatus() {
		return this;
	}
}
