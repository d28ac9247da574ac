/*
 * Connects to a cast device, launches a receiver app on it and lets the phone control that app
 * with JSON messages on one custom namespace. The first start must carry a "castdevice" bundle,
 * which builds and connects a GoogleApiClient; later starts reuse that connection and either
 * forward a control command or load a new video. Loading a video resets the per-video state, runs
 * a VideoInfoLoader thread and, once it yields a load path, starts a LocalVideoServer on port
 * 52862; this service is that server's cache controller, and startWaiting sends the server's URLs
 * to the receiver. Messages from the receiver update static playback fields and are passed on to
 * the static CastListener callback.
 */
package com.ralnevex.nicoid;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.ralnevex.nicoid.callback.CacheController;
import com.ralnevex.nicoid.callback.CastListener;
import com.ralnevex.nicoid.callback.LoaderListener;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.http.client.CookieStore;
import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

/**
 * Implements CacheController so the local video server can call back into startWaiting and
 * onCacheReady.
 */
public class NicoidChormecastSenderService extends Service implements CacheController {
	Context context;
	private SharedPreferences prefs;
	private boolean isLoggedIn, isOnline, cached;
	VideoInfoLoader videoLoader;
	String currentUrl;
	LocalVideoServer httpServer;
	String serverBaseUrl,loadUrl,title;
	
	/**
	 * One id for both notify and startForeground, so each new notification replaces the last and
	 * onDestroy can cancel it.
	 */
	private int notificationId = 25259;
	private String logTag = "Anicoid";
	
	private CastDevice castDevice = null;
	private String castDeviceName;
	private String sessionId = null;
	/**
	 * Every message sent, and the listener registered in onConnected, uses this namespace, so the
	 * receiver has to use the same one.
	 */
	private String castNamespace = "urn:x-cast:com.ralnevex.nicoid";
	
	/**
	 * Cast volume in the range 0 to 1. It is read from the device once the app launches and
	 * clamped by the volume up and down commands.
	 */
	private double volume = 1;
	
	private GoogleApiClient apiClient;
    private static String castAppId = NicoidChromecastReceiverSelect.applicationId;
    // Host put into the URLs the receiver is given (null: this device's first LAN IPv4); tests set 127.0.0.1.
    static String advertisedHost = null;
    /**
     * Set true only after launchApplication succeeds, and false again in onDestroy.
     */
    static boolean connected = false;
	
	boolean forceReload;
	
	private NgManager ngManager;
	
	/**
	 * The playlist fields are static and resetState leaves them alone; only onDestroy clears them,
	 * so playlist mode survives from one video to the next.
	 */
	static int playlistPosition = 0;
	static ArrayList<VideoItem> playlist;
	static CastListener callback;
	
	static Bundle videoInfo;
	static CommentPanel commentPanel;
	static String videoId = "";
	static int mpDuration = 0,mpPosition = 0;
	static long lastUpdateTime = 0L;
	static String commentString;
	static boolean playing = false, commentEnabled = false;
	static boolean playlistMode = false;
	
	String lastMessage = "";
	Handler mainHandler = new Handler();
	
	private void showNotification(String header, String title, String subtitle){
		showNotification(header, title, subtitle, null);
	}
	
    /**
     * Each call posts the notification and also makes the service a foreground service with it.
     */
    private void showNotification(String header, String title, String subtitle, PendingIntent contentIntent){
		NotificationManagerCompat manager = NotificationManagerCompat.from(this);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		if(subtitle != null) builder.setSubText(subtitle);
		builder.setContentTitle(header).setContentText(title);
		// Without a caller intent, a PendingIntent around an empty Intent keeps the notification
		// tappable.
		if(contentIntent == null) contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.notify_bgplay);
		Notification notification = builder.build();
		
        manager.notify(notificationId, notification);
		startForeground(notificationId, notification);
	}
	
	private boolean playNeighbor(boolean next){
		// Wraps around at both ends. With 5 entries, next from index 4 goes to 0 and prev from 0
		// goes to 4. Skipped entries move playlistPosition and the loop tries again, once per entry.
		// Returns false when not in playlist mode or when every entry is skipped.
		int tries = 0;
		while(playlistMode && playlist != null && tries++ < playlist.size()){
			int nextindex = next ? playlistPosition + 1 : playlistPosition - 1;
			if(next){
				if(nextindex >= playlist.size()) nextindex = 0;
			}else if(nextindex < 0) nextindex = playlist.size()-1;
			if(playlist.get(nextindex).isAd) playlistPosition = nextindex;// skip flagged entries
			else{

				String videoUrl = playlist.get(nextindex).getValue("videourl").toString();
				String videoTitle = playlist.get(nextindex).getValue("title").toString();
				
				String idString = videoUrl.replaceAll("^.*?/watch/(nm|sm|so|)([0-9]+).*?$","$1$2");
				
				// Must run before videoId and title are set, since resetState clears both.
				resetState();
				
				videoId = idString;
				title = videoTitle;
				// Restarts this service with type 0. Because resetState left currentUrl null, the
				// "same video" test in onStartCommand fails and the start takes the load-new-video
				// path.
				Intent intent = new Intent(context, NicoidChormecastSenderService.class);
				intent.putExtra("title", videoTitle);
				intent.putExtra("url", idString);
				intent.putExtra("type", 0);
				NicoidUtils.putPlaylistExtras(intent,playlist,nextindex,false);
				context.startService(intent);
								
				if(callback != null){
					Uri weburl = Uri.parse("http://www.nicovideo.jp/watch/" + idString);
					Intent web_intent = new Intent(Intent.ACTION_VIEW, weburl);	
					web_intent.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoActivity");
					web_intent.putExtra("title", videoTitle);
					web_intent.putExtra("intentselect", true);
					NicoidUtils.putPlaylistExtras(web_intent, playlist, nextindex, false);
					callback.onVideoChanged(web_intent);
				}
				return true;
			}
		}
		return false;
	}
	
	// first non-loopback IPv4 address, or localhost if none is found
	private static String getLocalIpAddress() throws IOException {
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while(interfaces.hasMoreElements()){
			Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
			while(addresses.hasMoreElements()){
				InetAddress address = addresses.nextElement();
				String hostAddress = address.getHostAddress();
				// The text form is checked so that IPv6 addresses are skipped; the first match in
				// enumeration order wins.
				if(!address.isLoopbackAddress() && InetAddressUtils.isIPv4Address(address.getHostAddress())){
					return hostAddress;
				}
			}
		}
		return "127.0.0.1";
	}
	
	/**
	 * Stops the local server, clears the comment panel and drops the loader, which is only flagged
	 * with cancelled. It then zeroes every per-video field. The cast connection and the playlist
	 * fields stay as they are.
	 */
	private void resetState(){
		if(httpServer != null){
			httpServer.stopServer();
			httpServer = null;
		}
		if(commentPanel != null) {
			commentPanel.clear();
			commentPanel = null;
		}
		if(videoLoader != null){
			videoLoader.cancelled = true;
			videoLoader = null;
		}
		mpDuration = 0;
		mpPosition = 0;
		playing = false;
		commentEnabled = false;
		videoId = "";
		videoInfo = null;
		commentString = null;
		serverBaseUrl = null;
		lastUpdateTime = 0;
		loadUrl = null;
		title = null;
		currentUrl = null;
	}
	
	@Override
	public final void startWaiting() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type", 0);
			jsonObject.put("loadurl", loadUrl);
			jsonObject.put("videoid", videoId);
			jsonObject.put("title", title);
			jsonObject.put("comhide", prefs.getBoolean("comment_hide", false));
			jsonObject.put("commenturl", serverBaseUrl + "comment.json");
		} catch (Exception e) {}
		Cast.CastApi.sendMessage(apiClient, castNamespace, jsonObject.toString());
		Uri weburl = Uri.parse("http://www.nicovideo.jp/watch/" + videoId);
		Intent intent = new Intent(Intent.ACTION_VIEW, weburl);
		intent.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoActivity");
		intent.putExtra("intentselect", true);
		intent.putExtra("playlistposition", playlistPosition);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		showNotification(title, "再生中", null, contentIntent);
		// Posted to the main handler so the callback runs on the main thread whatever thread
		// called startWaiting.
		mainHandler.post(new Runnable(){
			@Override
			public void run() {
				if(callback != null) callback.onPlaybackStarted();
			}
		});
	}
	
	@Override
	public final void onCacheReady() {}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is driven only through start intents.
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		connected = false;
		stopForeground(true);
		NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        manager.cancel(notificationId);
		try{
			if(httpServer != null){
				httpServer.stopServer();
				httpServer = null;
			}
			if(apiClient != null){
				if(apiClient.isConnected()){
					try{
						// If stopApplication fails, the error is logged and disconnect still runs.
						Cast.CastApi.stopApplication(apiClient,sessionId);
					} catch(Exception e){
						Log.e(logTag, "Exception while removing channel", e);
					}
					apiClient.disconnect();
				}
				// The toast is shown whenever a client existed, even if it never connected.
				NicoidUtils.showErrorToast(castDeviceName + "との接続を解除しました", context);
				apiClient = null;
				castDevice = null;
				sessionId = null;
			}
		} catch(Exception e){
		}
		playlist = null;
		playlistMode = false;
		playlistPosition = 0;
		resetState();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		context = getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		forceReload = false;
		// A running popup player service is stopped before the cast service acts on the intent.
		if(NicoidPopupViewService.running){
			context.stopService(new Intent(context, NicoidPopupViewService.class));
		}
		if(castDevice != null){//使いまわし
			if(intent.hasExtra("MediaButtonCode")){
				// Media buttons (NicoidMediaButtonReceiver): 6 play/pause, 4 next, 5 previous.
				int code = intent.getIntExtra("MediaButtonCode", 0);
				// For example, code 4 maps to type 5 (next) and code 6 to type 1.
				int type = code == 6 ? 1 : code == 4 ? 5 : code == 5 ? 6 : 0;
				// An unknown code, or no video loaded yet, ignores the button.
				if(type == 0 || currentUrl == null) return Service.START_NOT_STICKY;
				// The button is rewritten into ordinary url and type extras so the command path
				// below handles it.
				intent.putExtra("url", currentUrl).putExtra("type", type);
			}
			if(!intent.hasExtra("url")){
				return Service.START_NOT_STICKY;
			}
			if(intent.hasExtra("type")){
				String extraurl = intent.getStringExtra("url");
				int type = intent.getIntExtra("type", 0);
				// Commands apply only to the video that is loaded now. videoId is assigned
				// currentUrl's own object on load, so this holds until resetState nulls
				// currentUrl. Volume types 7 and 8 skip the check, and any other url starts a
				// fresh load.
				if((extraurl.equals(videoId) && videoId == currentUrl) || type == 7 || type == 8){
					JSONObject jsonobject = new JSONObject();
					switch(type){
					// Types 1, 2 and 4 go out as a bare {"type":n}; type 3 adds the seek position
					// "posi", which defaults to 0.
					case 1:
						try {jsonobject.put("type", 1);}catch(Exception e){}
						Cast.CastApi.sendMessage(apiClient,castNamespace,jsonobject.toString());
						break;
					case 2:
						try {jsonobject.put("type", 2);}catch(Exception e){}
						Cast.CastApi.sendMessage(apiClient,castNamespace,jsonobject.toString());
						break;
					case 3://seek
						try {	
							jsonobject.put("type", 3);
							jsonobject.put("posi",intent.getIntExtra("posi", 0));
						}catch(Exception e){}
						Cast.CastApi.sendMessage(apiClient,castNamespace,jsonobject.toString());
						break;
					case 4:
						try {
							jsonobject.put("type", 4);
						}catch(Exception e){}
						Cast.CastApi.sendMessage(apiClient,castNamespace,jsonobject.toString());
						break;
					case 5://next
						playNeighbor(true);
						break;
					case 6://prev
						playNeighbor(false);
						break;
					case 7://volup
						// Steps of 0.035 with clamping: from 1.0, 28 steps reach 0.02 and the 29th
						// clamps to 0.
						volume += 0.035;
						if(volume > 1) volume = 1;
						try {
							Cast.CastApi.setVolume(apiClient, volume);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 8://voldown
						volume -= 0.035;
						if(volume < 0) volume = 0;
						try {
							Cast.CastApi.setVolume(apiClient, volume);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}else{
					resetState();
					currentUrl = intent.getStringExtra("url");
					// A missing url falls back to "sm9".
					if(currentUrl == null) currentUrl = "sm9";
					else currentUrl = currentUrl.replaceAll("^.*?/watch/(nm|sm|so|)([0-9]+).*?$","$1$2");
					videoId = currentUrl;
					
					title = intent.getStringExtra("title");
					Bundle e = intent.getExtras();
					// The playlist is replaced only when continuous play is on and the intent asks
					// for it; otherwise any earlier static playlist keeps playlist mode on.
					if(NicoidVideoListActivity.continuousPlay && e.getBoolean("isContinuousPlay",false)){
						playlist = NicoidUtils.getPlaylist();
					}
					if(playlist != null){
						playlistPosition = e.getInt("playlistposition");
						playlistMode = true;
					}else{
						playlistMode = false;
					}
					
					JSONObject jsonObject = new JSONObject();
					try {
						// Type -1 announces the coming video to the receiver before its URL
						// exists.
						jsonObject.put("type",-1);
						jsonObject.put("title",title);
						jsonObject.put("videoid",videoId);
						jsonObject.put("isPlaylistMode",playlistMode);
					} catch (Exception e1) {}
					String json = jsonObject.toString();
					Cast.CastApi.sendMessage(apiClient, castNamespace, json);
					showNotification(title,"再生準備中",title);
					
					if(httpServer != null) httpServer.stopServer();
					httpServer = null;
					
					isLoggedIn = NicoidUtils.isLoggedIn(this); 
					isOnline = NicoidUtils.isNetworkAvailable(this);
					
					// Looks for <cacheDir>/nicoid/nicoid_cache/sm12345.mp4 for id sm12345, and
					// tells the loader whether the file is cached.
					cached = new File(VideoCache.getCacheDir(context) + "/nicoid/nicoid_cache/", currentUrl + ".mp4").exists();
					
					// The NG manager and comment panel refer to each other: the panel gets the
					// manager and the manager's feed is the panel.
					ngManager = new NgManager(context, isOnline);
					commentPanel = new CommentPanel(this,ngManager);
					ngManager.feed = commentPanel;
					videoLoader = new VideoInfoLoader(this);
					videoLoader.headless = false;
					videoLoader.jsonMode = true;
					// forceReload was reset to false at the top of onStartCommand, so it is always
					// false here.
					videoLoader.setup(currentUrl, commentPanel, isLoggedIn, isOnline, cached, forceReload);
					videoLoader.callback = new LoaderListener(){
						@Override
						public void onDirectPlay(String videoUrl, Bundle videoInfo,
								String commentXml, String cookie) {}
	
						@Override
						public void onVideoUrl(String loadPath, CookieStore cookies) {}
	
						@Override
						public void onVideoUrlWithComments(String loadPath,
								CookieStore cookies, final String commentJson) {
							// A null loadPath, which onLoadFailed also produces, shows the
							// loader's last message as an error toast instead of starting the
							// server.
							if(loadPath == null){
								NicoidUtils.showErrorToast(lastMessage, context);
							}else{
								try {
									// The port is fixed at 52862, and advertisedHost overrides the
									// detected address.
									serverBaseUrl = "http://" + (advertisedHost != null ? advertisedHost : getLocalIpAddress()) + ":52862/";
								} catch (IOException e) {
									e.printStackTrace();
								}
								loadUrl = serverBaseUrl + loadPath;
								commentString = commentPanel.commentXml;
								httpServer = new LocalVideoServer(context, cookies, forceReload);
								// The server binds to the same host that goes into the URLs the
								// receiver gets.
								httpServer.bindHost = Uri.parse(serverBaseUrl).getHost();
								httpServer.cacheKey = currentUrl;
								httpServer.cacheController = NicoidChormecastSenderService.this;
								httpServer.cacheArgs = videoLoader.videoInfoStrings;
								httpServer.commentJson = commentJson;
								httpServer.start();
							}
						}
						@Override
						public void onVideoInfo(final Bundle bundle) {
							videoInfo = bundle;
							String title = "";
							if(bundle.containsKey("videoTitle")) title = bundle.getString("videoTitle");
							// HTML entities in the title are decoded, e.g. "&amp;" becomes "&".
							title = org.apache.commons.lang.StringEscapeUtils.unescapeHtml(title);
							// The local title shadows the field, so the outer instance is named to
							// set it.
							NicoidChormecastSenderService.this.title = title;
						}
						@Override
						public void onLoadFailed() {
							onVideoUrlWithComments(null, null, null);
						}
						@Override
						public void showMessage(final String message) {
							// Loader callbacks arrive off the main thread. UI callbacks and
							// lastMessage are handled on the main handler.
							mainHandler.post(new Runnable(){
								@Override
								public void run() {
									if(callback != null) callback.onMessage(message);
									lastMessage = message;
								}
							});
						}
					};if(videoLoader != null && !videoLoader.isFinished() && !videoLoader.isAlive()){
						videoLoader.start();
					}
				}
			}else{
				NicoidUtils.showErrorToast("typeなし", context);
			}
			
		}else{
			// A first start without a device bundle has nothing to connect to, so the service
			// stops.
			if(intent.getBundleExtra("castdevice") == null) {
				stopSelf();
				return Service.START_NOT_STICKY;
			}
			castDeviceName = intent.getStringExtra("castdevicename");
			castDevice = CastDevice.getFromBundle(intent.getBundleExtra("castdevice"));
			Cast.CastOptions.Builder optionsBuilder = new Cast.CastOptions.Builder(castDevice,castListener);
			optionsBuilder.setVerboseLoggingEnabled(true);
			apiClient = new GoogleApiClient.Builder(getBaseContext())
					.addApi(Cast.API, optionsBuilder.build())
					.addConnectionCallbacks(connectionListener)
					.addOnConnectionFailedListener(connectionFailedListener)
					.build();
			// Connecting is asynchronous; onConnected or onConnectionFailed runs later.
			apiClient.connect();
			
			showNotification(castDeviceName, "接続中",null);
		}
		return Service.START_NOT_STICKY;
	}
	
	private GoogleApiClient.ConnectionCallbacks connectionListener = new GoogleApiClient.ConnectionCallbacks(){
		@Override
		public void onConnectionSuspended(int cause) {
			// A suspended connection ends the service, and onDestroy cleans up.
			stopSelf();
		}
		@SuppressWarnings("deprecation")
		@Override
		public void onConnected(Bundle connectionHint) {
			try {
				// The listener is registered before the launch so the receiver's first messages
				// are caught.
				Cast.CastApi.setMessageReceivedCallbacks(apiClient, castNamespace, messageListener);
				Cast.CastApi.launchApplication(apiClient,castAppId)
				.setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>(){
					@Override
					public void onResult(Cast.ApplicationConnectionResult result) {
								if(result.getStatus().isSuccess()){
									// The session id is kept for stopApplication in onDestroy.
									sessionId = result.getSessionId();
									// Volume steps then start from the device's actual level.
									volume = Cast.CastApi.getVolume(apiClient);
									showNotification(castDeviceName, "接続完了",castDeviceName + "接続完了");
									connected = true;
								}
							}
					});
			}catch(Exception e){
				stopSelf();
			}
		}
	};
	
	private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener(){
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			// An outdated Google Play services opens its Play Store listing. Every failure ends the
			// service.
			switch (result.getErrorCode()) {
	            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
	            	NicoidUtils.showToast("Google Play開発者サービスの更新が必要です", 1, context);
	        	    try {
	        	        String url = "market://details?id=com.google.android.gms";
	        	        Uri market =Uri.parse(url);
	        	        Intent i = new Intent(Intent.ACTION_VIEW, market);
	        	        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	        startActivity(i);
	        	    } catch (Exception ee) {
	        	        ee.printStackTrace();
	        	    }
	                break;
	            default:
			}
			stopSelf();
		}
    };
    
    private Cast.Listener castListener = new Cast.Listener(){
		@Override
		public void onApplicationDisconnected(int statusCode) {
			// When the receiver app goes away, per-video state is cleared and the service stops.
			resetState();
			stopSelf();
		}
    };

    public final Cast.MessageReceivedCallback messageListener = new Cast.MessageReceivedCallback(){
		@Override
		public void onMessageReceived(CastDevice castDevice, String namespace, String strmessage) {
			// Unparseable text leaves jsobj null and nothing happens. A missing type leaves -1,
			// which matches no case.
			int type = -1;
			JSONObject jsobj = null;
			try {
				jsobj = new JSONObject(strmessage);
				type = jsobj.getInt("type");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(jsobj != null){
				switch(type){
				case 0://再生情報
					try {
						// The duration is stored as the receiver reports it, and the callback is
						// told.
						mpDuration = jsobj.getInt("mpduration");
						if(callback != null) callback.onDurationUpdated();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1://再生情報2
					try {
						// Position, play state and comment visibility arrive together. If any
						// field is missing, the callback is not notified.
						mpPosition = jsobj.getInt("mpposition");
						playing = jsobj.getBoolean("mpisplay");
						commentEnabled = jsobj.getBoolean("iscomment");
						if(callback != null) callback.onPositionUpdated();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 2://次モード
					try {
						// The receiver asks for the next playlist entry, as the next media button
						// does.
						playNeighbor(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 3://他端末再生開始
					try {
						// Another sender took over the receiver. Local playback state and the
						// server are dropped, but the cast connection stays open.
						resetState();
						String callbackTitle = null;
						if(callback != null){
							callback.onOtherDevicePlaying();
							callbackTitle = "他の端末が再生を開始しました";
						}
						showNotification(castDeviceName, "他の端末が動画を再生しています", callbackTitle);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
    };
}
