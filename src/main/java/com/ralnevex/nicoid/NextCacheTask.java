/*
 * Posted after each item: while intents are queued and caching is on, it clears the sizes and
 * videoId and starts the oldest one; otherwise it shows the result.
 */
package com.ralnevex.nicoid;

import android.content.Intent;

final class NextCacheTask implements Runnable {
	final NicoidDownloadCache cache;
	NextCacheTask(NicoidDownloadCache cache) {
		this.cache=cache;
	}
	@Override
	public final void run() {
		if (cache.pendingIntents.size() > 0 && cache.downloading) {
			cache.totalSize = 0;
			cache.downloadedSize = 0;
			cache.videoId = "";
			Intent intent = cache.pendingIntents.get(0);
			cache.pendingIntents.remove(0);
			cache.startCaching(intent);
		} else {
			cache.showResult();
		}
	}
}
