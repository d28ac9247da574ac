package com.ralnevex.nicoid.callback;

import java.util.EventListener;

/**
 * Lets a holder trigger loading or clearing of a cache.
 */
public interface CacheController extends EventListener {
	/** The local server listens: the player may start. */
	public void startWaiting();
	/** The whole video is in the cache. */
	public void onCacheReady();
}
