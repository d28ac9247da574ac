/*
 * Stand-in for com.android.support:mediarouter-v7 25.3.1 (not served here):
 * android.support.v7.media.MediaRouter, called members only. No route provider runs here: the routes
 * are those published through publishRoute (and withdrawn through unpublishRoute). A callback hears,
 * on the main Looper, of each published route whose control categories match its selector: on
 * addCallback of the routes already published, then of every later publish/unpublish.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
	public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

	private static MediaRouter instance;
	private static final Map<String, RouteInfo> routes = new LinkedHashMap<String, RouteInfo>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<CallbackRecord> records = new ArrayList<CallbackRecord>();

	private MediaRouter() {}

	public static MediaRouter getInstance(Context context) {
		// The library's getInstance also insists on the main thread and throws
		// IllegalStateException otherwise; this stub accepts any thread and uses the context only
		// for the null check.
		if (context == null) throw new IllegalArgumentException("context must not be null");
		synchronized (routes) {
			if (instance == null) instance = new MediaRouter();
			return instance;
		}
	}

	public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
		if (selector == null) throw new IllegalArgumentException("selector must not be null");
		if (callback == null) throw new IllegalArgumentException("callback must not be null");
		List<RouteInfo> found = new ArrayList<RouteInfo>();
		synchronized (routes) {
			for (CallbackRecord record : records) {
				if (record.callback == callback) {
					// Already registered: the registration is updated, not duplicated.
					record.selector = selector;
					record.flags |= flags;
					return;
				}
			}
			CallbackRecord record = new CallbackRecord(callback, selector, flags);
			records.add(record);
			for (RouteInfo route : routes.values()) {
				if (route.matchesSelector(selector)) found.add(route);
			}
		}
		// Reporting already-published routes as added on registration happens only in this stub;
		// the library's addCallback reports no existing routes.
		for (RouteInfo route : found) post(callback, route, EVENT_ADDED);
	}

	public void removeCallback(Callback callback) {
		if (callback == null) throw new IllegalArgumentException("callback must not be null");
		synchronized (routes) {
			for (int i = records.size() - 1; i >= 0; i--) {
				if (records.get(i).callback == callback) records.remove(i);
			}
		}
	}

	/**
	 * Makes a route known (a device found on the network). A route already published under the same id
	 * is replaced and reported as changed.
	 */
	public static void publishRoute(RouteInfo route) {
		if (route == null) throw new IllegalArgumentException("route must not be null");
		RouteInfo old;
		synchronized (routes) {
			old = routes.put(route.getId(), route);
		}
		dispatch(route, old == null ? EVENT_ADDED : EVENT_CHANGED);
	}

	/** Withdraws the route published under id, if any, and reports it as removed. */
	public static void unpublishRoute(String id) {
		RouteInfo old;
		synchronized (routes) {
			old = routes.remove(id);
		}
		if (old != null) dispatch(old, EVENT_REMOVED);
	}

	private static final int EVENT_ADDED = 1, EVENT_REMOVED = 2, EVENT_CHANGED = 3;

	private static void dispatch(RouteInfo route, int event) {
		MediaRouter router;
		List<Callback> targets = new ArrayList<Callback>();
		synchronized (routes) {
			router = instance;
			if (router == null) return;
			for (CallbackRecord record : router.records) {
				if (route.matchesSelector(record.selector)) targets.add(record.callback);
			}
		}
		for (Callback callback : targets) router.post(callback, route, event);
	}

	private void post(final Callback callback, final RouteInfo route, final int event) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (routes) {
					boolean registered = false;
					for (CallbackRecord record : records) {
						if (record.callback == callback) registered = true;
					}
					if (!registered) return;
				}
				switch (event) {
				case EVENT_ADDED:
					callback.onRouteAdded(MediaRouter.this, route);
					break;
				case EVENT_REMOVED:
					callback.onRouteRemoved(MediaRouter.this, route);
					break;
				case EVENT_CHANGED:
					callback.onRouteChanged(MediaRouter.this, route);
					break;
				}
			}
		});
	}

	private static final class CallbackRecord {
		final Callback callback;
		MediaRouteSelector selector;
		int flags;

		CallbackRecord(Callback callback, MediaRouteSelector selector, int flags) {
			this.callback = callback;
			this.selector = selector;
			this.flags = flags;
		}
	}

	public static abstract class Callback {
		public void onRouteAdded(MediaRouter router, RouteInfo route) {}

		public void onRouteRemoved(MediaRouter router, RouteInfo route) {}

		public void onRouteChanged(MediaRouter router, RouteInfo route) {}
	}

	public static class RouteInfo {
		private final String id;
		private final String name;
		private final String description;
		private final Bundle extras;
		private final List<String> controlCategories;

		/**
		 * This public constructor exists only in the stub; the library creates RouteInfo objects
		 * itself from its route providers.
		 */
		public RouteInfo(String id, String name, String description, Bundle extras, String... controlCategories) {
			if (id == null) throw new IllegalArgumentException("id must not be null");
			this.id = id;
			this.name = name;
			this.description = description;
			this.extras = extras;
			this.controlCategories = Collections.unmodifiableList(Arrays.asList(controlCategories.clone()));
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public Bundle getExtras() {
			return extras;
		}

		public boolean matchesSelector(MediaRouteSelector selector) {
			for (String category : selector.getControlCategories()) {
				if (controlCategories.contains(category)) return true;
			}
			return false;
		}
	}
}
