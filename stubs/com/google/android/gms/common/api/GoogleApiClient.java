/*
 * Stand-in for Google Play services (com.google.android.gms:play-services-basement/-base), which is
 * not served here: com.google.android.gms.common.api.GoogleApiClient, called members only. Play
 * services cannot be had, so connect() always succeeds: the client becomes connected and the
 * ConnectionCallbacks get onConnected on the main Looper. The failure listeners are never called.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Map<Api<?>, Object> apis;
	private final List<ConnectionCallbacks> connectionCallbacks;
	private volatile boolean connected = false;
	private volatile boolean connecting = false;

	private GoogleApiClient(Builder builder) {
		this.apis = new HashMap<Api<?>, Object>(builder.apis);
		this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
	}

	/** The options the client was built with for api (stand-in helper for the other stand-ins). */
	@SuppressWarnings("unchecked")
	public <O> O getApiOptions(Api<O> api) {
		return (O) apis.get(api);
	}

	public void connect() {
		if (connected || connecting) return;
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!connecting) return;
				connecting = false;
				connected = true;
				for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(connectionCallbacks)) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public static final class Builder {
		private final Map<Api<?>, Object> apis = new HashMap<Api<?>, Object>();
		private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			if (context == null) throw new NullPointerException("Null context is not permitted.");
		}

		/**
		 * Any Api accepts options here; the library's addApi takes only APIs whose options
		 * implement Api.ApiOptions.HasOptions, with a separate addApi(Api) for the rest.
		 */
		public <O> Builder addApi(Api<O> api, O options) {
			if (api == null) throw new NullPointerException("Api must not be null");
			if (options == null) throw new NullPointerException("Null options are not permitted for this Api");
			apis.put(api, options);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			if (listener == null) throw new NullPointerException("Listener must not be null");
			connectionCallbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			if (listener == null) throw new NullPointerException("Listener must not be null");
			return this;
		}

		public GoogleApiClient build() {
			if (apis.isEmpty()) throw new IllegalArgumentException("must call addApi() to add at least one API");
			return new GoogleApiClient(this);
		}
	}
}
