/*
 * Runs the video caching queue as a foreground service. The first start intent begins caching and
 * a once-a-second progress notification; later ones are queued, and a stop intent clears the
 * downloading flag. startCaching hands each item to a CacheWorker when the intent has a title, or
 * to a VideoInfoLoader with LoaderCallback when it has none. Both end by posting NextCacheTask,
 * which starts the next queued intent or calls showResult to toast the outcome and stop the
 * service. The static fields are the state these threads share.
 */
package com.ralnevex.nicoid;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class NicoidDownloadCache extends Service {
	private boolean loggedIn;
	private boolean online;
	int notificationId = 25252;
	Context context;
	NotificationManager notificationManager;
	NotificationCompat.Builder notificationBuilder;
	private PendingIntent cancelIntent;

	/**
	 * totalSize also carries the result read by showResult: -2 means the download failed (the server
	 * refused it or a write failed), -1 means the video was already cached, and 0 means no size is
	 * known yet.
	 */
	static long totalSize = 0;
	/**
	 * Bytes of the current item on disk, including a resumed part; together with totalSize it
	 * gives the notification percentage.
	 */
	static long downloadedSize = 0;
	static String videoId = "";
	/**
	 * Start intents that arrived during a download, taken in arrival order by NextCacheTask.
	 */
	static List<Intent> pendingIntents = new ArrayList<Intent>();
	/**
	 * Set by the first start; clearing it ends any read loop, stops the progress timer and makes
	 * NextCacheTask show the result instead of starting the next item.
	 */
	static boolean downloading = false;
	String videoTitle = "";
	boolean cacheVideo = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// サービス終了
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		downloading = false;
		// The queue is replaced, so intents still waiting are dropped.
		pendingIntents = new ArrayList<Intent>();
		
		stopForeground(true);
		if (notificationManager != null) notificationManager.cancel(notificationId);
		
		stopSelf();
	}

	// サービス開始時
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		if (intent != null ){
			// テーマ設定
			setTheme(NicoidUtils.getTheme());

			// A stop request while idle just stops the service; during a download it only clears
			// the flag, and the running item then ends and reports through showResult.
			if (intent.getBooleanExtra("isstop", false) == true) {
				if (!downloading) stopSelf();
				downloading = false;
				
			}else if (downloading) {
				// Clearing the title makes startCaching load this item's info through
				// VideoInfoLoader when it is dequeued.
				intent.putExtra("title", (String)null);
				pendingIntents.add(intent);
				handler.post(new Runnable() {
					@Override
					public void run() {
						NicoidUtils.showErrorToast(context.getString(R.string.cacheListAdd), context);
					}
				});
			}else {
				downloading = true;
				context = this;
				notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				notificationBuilder = new NotificationCompat.Builder(context);

				Intent cancelIntentTarget = new Intent(Intent.ACTION_VIEW);
				cancelIntentTarget.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidDownloadCacheCancel");
				cancelIntent = PendingIntent.getActivity(context, 0, cancelIntentTarget, 0);
				notificationBuilder.setContentIntent(cancelIntent);
				notificationBuilder.setTicker(context.getString(R.string.cacheStartNow));
				notificationBuilder.setSmallIcon(R.drawable.notify_bgplay);
				notificationBuilder.setContentTitle("nicoid cache");
				notificationBuilder.setContentText(context.getString(R.string.cacheStart));
				notificationBuilder.setAutoCancel(false);
				notificationManager.notify(notificationId, notificationBuilder.build());
				// Running in the foreground under the same id keeps this one notification as the
				// progress display; tapping it opens the cancel dialog.
				startForeground(notificationId, notificationBuilder.build());
	
				downloadedSize = 0;
				totalSize = 0;
				handler.postDelayed(progressUpdater, 1000);
	
				startCaching(intent);
	
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Created on the thread that constructs the service, the main thread, so everything posted
	 * here (notifications, toasts and queue steps) runs there one at a time.
	 */
	Handler handler = new Handler();
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (downloading) {
				if (totalSize != 0){
					// Sizes are shown in KB with locale grouping; e.g. 512000 of 2048000 bytes
					// gives 25% 500KB / 2,000KB in an English locale.
					String total_mb = NumberFormat.getNumberInstance().format(totalSize/1024);
					total_mb = total_mb + "KB";
					String loaded_mb = NumberFormat.getNumberInstance().format(downloadedSize/1024);
					loaded_mb = loaded_mb + "KB / ";
					String percent = ((int)(((float)downloadedSize/(float)totalSize)*100)) + "% ";
					handler.post(new NotificationUpdater(NicoidDownloadCache.this, videoTitle, percent + loaded_mb + total_mb));
				}
				handler.postDelayed(this, 1000);
			}
		}
	};

	final void showResult() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Result codes come from the workers: -2 for a failed download and -1 for already
				// cached. Equal sizes, once a size is known, mean the download completed; anything
				// else, such as an offline start or a stop before the size came, means it stopped
				// early.
				if (totalSize == -2) {
					NicoidUtils.showErrorToast(context.getString(R.string.cacheError), context);
				}else if (totalSize == -1) {
					NicoidUtils.showErrorToast(context.getString(R.string.cacheCompleted), context);
				}else if (totalSize > 0 && downloadedSize==totalSize) {
					NicoidUtils.showErrorToast(context.getString(R.string.cacheComplete), context);
				}else {
					NicoidUtils.showErrorToast(context.getString(R.string.cacheFinish), context);
				}
			}
		});
		stopSelf();
	}
	
	// キャッシュ動画取得開始
	final void startCaching(final Intent intent) {
		loggedIn = NicoidUtils.isLoggedIn(context);
		online = NicoidUtils.isNetworkAvailable(context);
		// When offline or already stopped, the item is not attempted and the result is shown at
		// once.
		if (online && downloading) {
			try {
				videoId = intent.getStringExtra("id");
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// While the local video server is stopping and still holds this id,
							// wait up to three seconds, one second at a time, for its key to
							// change.
							if (LocalVideoServer.stopRequested) {
								if (videoId.equals(LocalVideoServer.currentCacheKey==null?"":LocalVideoServer.currentCacheKey)) Thread.sleep(1000);
								if (videoId.equals(LocalVideoServer.currentCacheKey==null?"":LocalVideoServer.currentCacheKey)) Thread.sleep(1000);
								if (videoId.equals(LocalVideoServer.currentCacheKey==null?"":LocalVideoServer.currentCacheKey)) Thread.sleep(1000);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A video still held by the local server, or already cached as
								// .mp4 (reported as already cached), is skipped and the next
								// queued item starts.
								if (videoId.equals(LocalVideoServer.currentCacheKey==null?"":LocalVideoServer.currentCacheKey)) {
									handler.post(new NextCacheTask(NicoidDownloadCache.this));
									return;
								}else if (new File(VideoCache.getCacheDir(context) + "/nicoid/nicoid_cache/" + videoId + ".mp4").exists()) {
									totalSize = -1;
									handler.post(new NextCacheTask(NicoidDownloadCache.this));
									return;
								}else {
									videoTitle = intent.getStringExtra("title");
									cacheVideo = intent.getBooleanExtra("cache", true);
									// A titled intent goes straight to CacheWorker, which reads
									// its url, info and comment extras; a null title, as on every
									// queued intent, goes through VideoInfoLoader and
									// LoaderCallback.
									if (videoTitle != null) {
										new Thread(new CacheWorker(NicoidDownloadCache.this, intent)).start();
									}else {
										VideoInfoLoader videoInfoLoader = new VideoInfoLoader(context);
										videoInfoLoader.online = online;
										videoInfoLoader.loginMode = loggedIn;
										videoInfoLoader.forceCache = false;
										videoInfoLoader.videoId = videoId;
										videoInfoLoader.cookieStore = null;
										videoInfoLoader.watching = false;
										videoInfoLoader.directPlay = true;
										videoInfoLoader.callback = new LoaderCallback(NicoidDownloadCache.this);
										videoInfoLoader.start();
									}
								}
							}
						});
					}
				}).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			showResult();
		}	
	}
}
