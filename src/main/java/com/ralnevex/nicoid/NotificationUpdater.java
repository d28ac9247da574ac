/*
 * Replaces the title and text of the service's single notification under its fixed id, and does
 * nothing until the service's first start has created the notification builder.
 */
package com.ralnevex.nicoid;

final class NotificationUpdater implements Runnable {
	final NicoidDownloadCache cache;
	final String title;
	final String text;
	NotificationUpdater(NicoidDownloadCache cache, String title, String text) {
		this.cache=cache;
		this.title=title;
		this.text = text;
	}
	@Override
	public final void run() {
		if (cache.notificationBuilder != null) {
			cache.notificationBuilder.setContentTitle(title);
			cache.notificationBuilder.setContentText(text);
			cache.notificationManager.notify(cache.notificationId, cache.notificationBuilder.build());
		}
	}
}
