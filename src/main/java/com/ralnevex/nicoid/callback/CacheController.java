package com.ralnevex.nicoid.callback;

import java.util.EventListener;

/**
 * Lets a holder trigger loading or clearing of a cache.
 */
public interface CacheController extends EventListener {
	public void loadCache();
	public void clearCache();
}
