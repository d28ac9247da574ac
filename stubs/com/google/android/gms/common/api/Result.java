/*
 * Stand-in for Google Play services (com.google.android.gms:play-services-basement/-base), which is
 * not served here: com.google.android.gms.common.api.Result, called members only.
 */
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
