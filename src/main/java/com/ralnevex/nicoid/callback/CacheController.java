package com.ralnevex.nicoid.callback;

import java.util.EventListener;

/**
 * Receives the local video server's state: listening, and the whole video cached.
 */
public interface CacheController extends EventListener {
	/** The local server listens: the player may start. */
	public void startWaiting();
	/** The whole video is in the cache. */
	public void onCacheReady();
}
