/*
 * Stand-in for Google Play services (com.google.android.gms:play-services-basement/-base), which is
 * not served here: com.google.android.gms.common.api.Api, called members only.
 */
package com.google.android.gms.common.api;

/** Names an API that a GoogleApiClient is built with; O is the type of its options. */
public final class Api<O> {
	public Api(String name) {
	}
}
