/*
 * Stand-in for Google Play services (com.google.android.gms:play-services-cast), which is not served
 * here: com.google.android.gms.cast.Cast, called members only. No cast device or receiver engine can
 * be had: launchApplication succeeds (answered on the main Looper) with a fresh session id, volume is
 * kept per client, and sendMessage hands each message to the stand-in receiver plugged into
 * Cast.receiver, if any. launchApplication fails (APPLICATION_NOT_FOUND) unless that receiver runs the
 * application id asked for. A stand-in receiver answers the sender through deliverMessage, which calls
 * the callback registered with setMessageReceivedCallbacks for that namespace.
 */
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public final class Cast {
	public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API");
	public static final CastApi CastApi = new CastApi.CastApiImpl();

	/** Where a stand-in receiver application plugs in: sendMessage hands it every message. */
	public interface StandInReceiver {
		/** The id of the receiver application that the device runs. */
		String applicationId();

		void onLaunched(GoogleApiClient client);

		void onMessage(GoogleApiClient client, String namespace, String message);

		void onStopped(GoogleApiClient client);
	}

	public static volatile StandInReceiver receiver = null;

	private Cast() {}

	/** Per-client session state of the stand-in. */
	private static final class Session {
		String sessionId;
		/**
		 * Starts at full volume and only changes through setVolume; the library reports the volume
		 * of the receiver device instead.
		 */
		double volume = 1.0;
		final Map<String, MessageReceivedCallback> callbacks = new HashMap<String, MessageReceivedCallback>();
	}

	private static final Map<GoogleApiClient, Session> sessions = new WeakHashMap<GoogleApiClient, Session>();

	private static Session session(GoogleApiClient client) {
		synchronized (sessions) {
			Session s = sessions.get(client);
			if (s == null) {
				s = new Session();
				sessions.put(client, s);
			}
			return s;
		}
	}

	private static void checkConnected(GoogleApiClient client) {
		if (client == null || !client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
	}

	/**
	 * Hands a message from the (stand-in) receiver to the callback registered for namespace on client,
	 * on the main Looper. Returns false when no callback is registered.
	 */
	public static boolean deliverMessage(final GoogleApiClient client, final String namespace, final String message) {
		final MessageReceivedCallback callback;
		synchronized (sessions) {
			callback = session(client).callbacks.get(namespace);
		}
		if (callback == null) return false;
		final CastOptions options = client.getApiOptions(API);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMessageReceived(options != null ? options.castDevice : null, namespace, message);
			}
		});
		return true;
	}

	public interface CastApi {
		PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message);

		void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException, IllegalStateException;

		PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId);

		PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId);

		void setVolume(GoogleApiClient client, double volume) throws IOException, IllegalArgumentException, IllegalStateException;

		double getVolume(GoogleApiClient client) throws IllegalStateException;

		public static final class CastApiImpl implements CastApi {
			@Override
			public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
				// Only the connection is checked: a message reaches the receiver even if
				// launchApplication was never called or failed for this client.
				checkConnected(client);
				StandInReceiver r = receiver;
				if (r == null) return new PendingResult<Status>(new Status(Status.NETWORK_ERROR));
				r.onMessage(client, namespace, message);
				return new PendingResult<Status>(new Status(Status.SUCCESS));
			}

			@Override
			public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) {
				checkConnected(client);
				synchronized (sessions) {
					if (callbacks == null) session(client).callbacks.remove(namespace);
					else session(client).callbacks.put(namespace, callbacks);
				}
			}

			@Override
			public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId) {
				checkConnected(client);
				StandInReceiver r = receiver;
				if (r == null || !r.applicationId().equals(applicationId)) {
					final Status notFound = new Status(Status.APPLICATION_NOT_FOUND);
					return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
						@Override
						public Status getStatus() {
							return notFound;
						}

						@Override
						public String getSessionId() {
							return null;
						}
					});
				}
				// The receiver learns of the launch at once, before the PendingResult is returned.
				r.onLaunched(client);
				final String sessionId = UUID.randomUUID().toString();
				synchronized (sessions) {
					session(client).sessionId = sessionId;
				}
				final Status status = new Status(Status.SUCCESS);
				return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
					@Override
					public Status getStatus() {
						return status;
					}

					@Override
					public String getSessionId() {
						return sessionId;
					}
				});
			}

			@Override
			public PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
				checkConnected(client);
				synchronized (sessions) {
					Session s = session(client);
					// A session id other than the one the last launch on this client gave, or
					// null, fails with INVALID_REQUEST and leaves the receiver running.
					if (sessionId == null || !sessionId.equals(s.sessionId)) return new PendingResult<Status>(new Status(Status.INVALID_REQUEST));
					s.sessionId = null;
				}
				StandInReceiver r = receiver;
				if (r != null) r.onStopped(client);
				return new PendingResult<Status>(new Status(Status.SUCCESS));
			}

			@Override
			public void setVolume(GoogleApiClient client, double volume) {
				if (Double.isInfinite(volume) || Double.isNaN(volume)) throw new IllegalArgumentException("Volume cannot be " + volume);
				checkConnected(client);
				synchronized (sessions) {
					session(client).volume = Math.max(0.0, Math.min(1.0, volume));
				}
			}

			@Override
			public double getVolume(GoogleApiClient client) {
				checkConnected(client);
				synchronized (sessions) {
					return session(client).volume;
				}
			}
		}
	}

	public static final class CastOptions {
		final CastDevice castDevice;
		/**
		 * Stored but never called here: the library notifies this listener, for instance with
		 * onApplicationDisconnected, which this stub never does.
		 */
		final Listener castListener;
		/**
		 * Kept only; no logging depends on it.
		 */
		final boolean verboseLogging;

		private CastOptions(Builder builder) {
			this.castDevice = builder.castDevice;
			this.castListener = builder.castListener;
			this.verboseLogging = builder.verboseLogging;
		}

		public static final class Builder {
			CastDevice castDevice;
			Listener castListener;
			boolean verboseLogging;

			public Builder(CastDevice castDevice, Listener castListener) {
				if (castDevice == null) throw new NullPointerException("CastDevice parameter cannot be null");
				if (castListener == null) throw new NullPointerException("CastListener parameter cannot be null");
				this.castDevice = castDevice;
				this.castListener = castListener;
			}

			public Builder setVerboseLoggingEnabled(boolean enabled) {
				this.verboseLogging = enabled;
				return this;
			}

			public CastOptions build() {
				return new CastOptions(this);
			}
		}
	}

	public static class Listener {
		public void onApplicationDisconnected(int statusCode) {}
	}

	public interface MessageReceivedCallback {
		void onMessageReceived(CastDevice castDevice, String namespace, String message);
	}

	public interface ApplicationConnectionResult extends Result {
		String getSessionId();
	}
}
