/*
 * Runs a full-screen landscape player that receives videos over Bluetooth and plays them with
 * comments drawn over the picture. onCreate builds the views and then starts a
 * BluetoothConnectThread, either at once or after the user agrees to enable Bluetooth; that thread
 * gets this activity as its listener. onVideoInfoReceived releases the previous video, and through
 * the main-thread handler it clears the views and calls loadVideo with the id taken from the watch
 * URL. When onVideoUrl arrives, a cached file plays at once; otherwise a LocalVideoServer proxy is
 * started, and its ready callback calls startPlayer. Once the player is prepared, isConnected
 * becomes true and seek and resume requests take effect.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;

import com.ralnevex.nicoid.cast.CastListener;
import com.ralnevex.nicoid.callback.CacheController;
import com.ralnevex.nicoid.callback.LoaderListener;

public class NicoidCastServerActivity extends FragmentActivity implements CastListener, LoaderListener {

	

	//BT
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Request code sent with the enable-Bluetooth intent; onActivityResult compares against it to
	 * pick out that result.
	 */
	private int enableBluetoothRequest = 0;
	/**
	 * Created anew by each connectBluetoothDevice call; startPlayer hands it the player, and
	 * onDestroy cancels it.
	 */
	BluetoothConnectThread connectThread;
	/**
	 * True from onPrepared until releaseResources; onSeekRequested and resumePlayback do nothing
	 * while it is false.
	 */
	public boolean isConnected;
	
	//Main
	private LayoutInflater layoutInflater;
	private RelativeLayout mainLayout;
	LinearLayout videoContainer;
	LinearLayout titleBar;
	LinearLayout toastBar;
	RelativeLayout videoLayout;
	LinearLayout commentLayout;
	View rootView;
	/**
	 * Created along with the activity, so its runnables run on the main thread; callbacks post
	 * view changes through it.
	 */
	Handler handler = new Handler();
	
	//Layout
	private TextView statusText;
	private TextView logoText;
	TextView deviceText;
	private TextView titleBarText;
	TextView toastText;
	ProgressBar progressBar;
	/**
	 * True on API 14 and above when the device has no permanent menu key; setSystemUiVisible does
	 * nothing while it is false.
	 */
	public boolean hasNavigationBar;
	/**
	 * Set true by UiVisibilityListener when the navigation bar reappears, and set back to false
	 * when setSystemUiVisible hides it again.
	 */
	public boolean uiHidden;

	//Cast
	VideoInfoLoader infoLoader;
	
	
	Activity activity;
	
	//プレイヤー
	SurfaceView videoSurface;
	SurfaceHolder surfaceHolder;
	CommentPanel commentPanel;
	NicoPlayer mediaPlayer;
	/**
	 * Path of a cached mp4 for the current video, or null, in which case onVideoUrl and
	 * startPlayer go through the local proxy instead.
	 */
	String localVideoPath;
	/**
	 * Taken from the "flvurl" field of the video info and appended to the proxy address in
	 * startPlayer.
	 */
	String flvUrl;
	String videoUrl;
	/**
	 * Holds the video's height, while videoRatioHeight holds its width; both stay 0 until the
	 * player reports a size, and 0 makes resizeVideoView fall back to 16:9.
	 */
	int videoRatioWidth;
	int videoRatioHeight;

	/**
	 * Last display size from getDisplaySize, refreshed in onCreate and on every resizeVideoView
	 * call.
	 */
	private int screenHeight = 0;
	private int screenWidth = 0;
	
	//コメント
	NgManager ngManager;
	/**
	 * Both are read once in onCreate and passed into NgManager and VideoInfoLoader for each video.
	 */
	boolean isOnline;
	boolean isLoggedIn;
	
	private String videoTitle;
	
	private LocalVideoServer streamFetcher;
	/**
	 * Set from NicoidUtils.isTablet; when true, getDisplaySize uses the plain display size and
	 * setSystemUiVisible dims the bars instead of hiding them.
	 */
	boolean useRealDisplaySize;
	/**
	 * Raw cookie string from the video info; onVideoUrl parses it for the proxy, so it must be set
	 * before that callback.
	 */
	private String cookieValue;
	
	/**
	 * The display's scaledDensity, which includes the user's font scale, passed to each
	 * CommentPanel.
	 */
	Float density;
	


	/**
	 * Starts only the fade-out; the bar becomes GONE when TitleBarHideListener sees the animation
	 * end.
	 */
	static void hideTitleBar(NicoidCastServerActivity owner) {
		owner.showTitleBar(false);
	}

	// ナビゲーションバーの表示切替
	static void setSystemUiVisible(NicoidCastServerActivity owner, boolean visible) {
		// The flags used below need API 14, so on older devices and devices with a menu key
		// nothing changes.
		if (owner.hasNavigationBar && NicoidUtils.getSdkVersion() >= 14) {
			if (visible) {
				// On phones, showing the bars keeps the layout-hide-navigation flag so the content
				// does not move; on tablets every flag is cleared.
				if (!owner.useRealDisplaySize) {
					owner.rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
				} else {
					owner.rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			} else {
				// The current flags are compared so that a repeat call with the same flags neither
				// sets them again nor resets uiHidden.
				int currentVisibility = owner.rootView.getSystemUiVisibility();
				if (!owner.useRealDisplaySize && currentVisibility != (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN)) {
					owner.rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
					owner.uiHidden = false;
				} else if (owner.useRealDisplaySize && currentVisibility != View.SYSTEM_UI_FLAG_LOW_PROFILE) {
					// Tablets keep the bars and only dim them.
					owner.rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					owner.uiHidden = false;
				}
			}
		}
	}

	// トーストバーを表示してフェードアウトさせる
	static void showToastBar(NicoidCastServerActivity owner, String text) {
		// The bar appears fully opaque and fades to transparent over 500 ms, and
		// ToastBarHideListener then sets it GONE, so each call restarts the fade with the new
		// text.
		owner.toastText.setText(text);
		owner.toastBar.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
		animation.setDuration(500);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new ToastBarHideListener(owner));
		owner.toastBar.setAnimation(animation);
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden layout takes no space.
	 */
	static void setVideoLayoutVisible(NicoidCastServerActivity owner, boolean visible) {
		if (visible) {
			owner.videoLayout.setVisibility(View.VISIBLE);
		} else {
			owner.videoLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Both branches reset the title text, so the bar shows the current videoTitle; showing fades
	 * in over 300 ms, and hiding fades out over 300 ms and then sets the bar GONE.
	 */
	private void showTitleBar(boolean show) {
		if (show) {
			titleBar.setVisibility(View.VISIBLE);
			AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
			animation.setDuration(300);
			animation.setInterpolator(new AccelerateInterpolator());
			titleBarText.setText(videoTitle);
			titleBar.setAnimation(animation);
		} else {
			titleBarText.setText(videoTitle);
			AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
			animation.setDuration(300);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setAnimationListener(new TitleBarHideListener(this));
			titleBar.setAnimation(animation);
		}
	}

	// キャッシュがあればローカルファイルを使い、プレイヤーとコメント表示を準備する
	static void loadVideo(NicoidCastServerActivity owner, String videoId) {
		// The cache file is named after the video id, so id "abc123" gives abc123.mp4 in the
		// nicoid_cache folder; if that file exists, the player reads it directly.
		owner.showTitleBar(true);
		owner.progressBar.setVisibility(View.VISIBLE);
		File file = new File(VideoCache.getCacheDir(owner.activity) + "/nicoid/nicoid_cache/", videoId + ".mp4");
		if (file.exists()) {
			owner.localVideoPath = file.getPath();
		} else {
			owner.localVideoPath = null;
		}
		// A new NgManager and CommentPanel are made for each video, and the panel goes to the
		// loader so the loaded comments reach it.
		owner.ngManager = new NgManager(owner.activity, owner.isOnline);
		owner.commentPanel = new CommentPanel(owner.activity, owner.ngManager, owner.density, owner.commentLayout);
		owner.commentPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		owner.commentPanel.reset();
		owner.infoLoader = new VideoInfoLoader(owner.activity);
		// The fifth argument tells the loader whether a cached file exists.
		owner.infoLoader.setup(videoId, owner.commentPanel, owner.isLoggedIn, owner.isOnline,
				owner.localVideoPath != null, false);
		// Set before start so the loader's results come back to this activity.
		owner.infoLoader.callback = owner;
		owner.infoLoader.start();
		// A fresh surface is made for each video; PostStatusRunnable has already removed the
		// previous one.
		owner.videoSurface = new SurfaceView(owner.activity);
		owner.surfaceHolder = owner.videoSurface.getHolder();
		owner.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		owner.videoContainer.addView(owner.videoSurface, 0);
		// Must come after the CommentPanel is created above, because resizeVideoView also sets the
		// panel's layout params.
		owner.resizeVideoView();
		// The callback attaches the surface to the player if the player was created before the
		// surface was ready.
		owner.surfaceHolder.addCallback(new SurfaceCallback(owner));
	}

	final void startPlayer(final String videoId) {
		try {
			mediaPlayer = new NicoPlayer();
			if(localVideoPath != null) {
				mediaPlayer.setDataSource(localVideoPath);
			} else {
				// With no cached file, the player reads the sender's video URL through the local
				// proxy on loopback port 52862.
				mediaPlayer.setDataSource("http://127.0.0.1:52862/" + flvUrl);
			}
			connectThread.setPlayer(mediaPlayer);
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeListener(this));

			// At the end of the video the title bar fades back in.
			mediaPlayer.setOnCompletionListener(new CompletionListener(this));

            mediaPlayer.setOnSeekCompleteListener(new SeekCompleteListener(this));
            mediaPlayer.setOnInfoListener(new InfoListener(this));

			
			mediaPlayer.setOnErrorListener(new ErrorListener(this));

			mediaPlayer.setOnPreparedListener(new PreparedListener(this));
			// Returns at once; PreparedListener starts playback when preparation finishes.
			mediaPlayer.prepareAsync();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	final void resizeVideoView() {
		try {

			Point displaySizeP = getDisplaySize();
			screenWidth = displaySizeP.x;
			screenHeight = displaySizeP.y;
			int dispWidth = screenWidth;
			// Until a video size is known, the height is 16:9 of the full width, so a width of
			// 1280 gives 720.
			int dispHeight = dispWidth * 9 / 16;
			// Example on a 1280x720 display with a 640x480 video (videoRatioWidth 480,
			// videoRatioHeight 640): the height 1280*480/640 = 960 exceeds 720, so it becomes 720,
			// and the width 720*640/480 = 960.
			if (videoRatioWidth != 0) {
				dispHeight = dispWidth * videoRatioWidth / videoRatioHeight;
				if (dispHeight > screenHeight) {
					dispHeight = screenHeight;
				}
				// The width is recomputed from the clamped height so the aspect ratio holds; the
				// check after it keeps the width within the screen.
				dispWidth = dispHeight * videoRatioHeight / videoRatioWidth;
				if (dispWidth > screenWidth) {
					dispWidth = screenWidth;
				}
			}

			// The video layout and the comment panel fill the screen; only the surface takes the
			// computed size.
			videoLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			commentPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			videoSurface.setLayoutParams(new LinearLayout.LayoutParams(dispWidth, dispHeight));

		} catch (Exception e) {
		}
	}

	/**
	 * Returns the display size in pixels; off tablets it uses the raw size including the system
	 * bars, through getRealSize from API 17, through reflection on the hidden getRawWidth and
	 * getRawHeight on API 13 to 16, and through the plain size below 13.
	 */
	private Point getDisplaySize() {
		Display disp = activity.getWindowManager().getDefaultDisplay();
		Point point = new Point(0, 0);
				
		if(useRealDisplaySize){
			point.set(disp.getWidth(), disp.getHeight());
		} else {
			if (Build.VERSION.SDK_INT < 17) {
				if (Build.VERSION.SDK_INT >= 13) {
					try {
						Method method_raw_width = Display.class.getMethod("getRawWidth");
						Method method_raw_height = Display.class.getMethod("getRawHeight");
						int raw_width = (Integer)method_raw_width.invoke(disp);
						int raw_height = (Integer)method_raw_height.invoke(disp);

						point.set(raw_width, raw_height);

					} catch(Exception e) {
						e.printStackTrace();
					}
				} else {
					point.set(disp.getWidth(), disp.getHeight());
				}
			} else {
				disp.getRealSize(point);
			}
		}
		return point;
	}

	/**
	 * Stops the proxy server, clears the comments, flags the info loader as cancelled, and stops
	 * and releases the player, in that order; setting isConnected false blocks seek and resume
	 * until the next video is prepared, while the Bluetooth thread keeps running.
	 */
	final void releaseResources() {
		try {
			if (streamFetcher != null) {
				streamFetcher.stopServer();
				streamFetcher = null;
			}
			if (commentPanel != null) {
				commentPanel.clear();
				commentPanel = null;
			}
			if (infoLoader != null) {
				infoLoader.cancelled = true;
				infoLoader = null;
			}
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			videoSurface = null;
			surfaceHolder = null;
			localVideoPath = null;
			flvUrl = null;
			videoUrl = null;
			isConnected = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	final void connectBluetoothDevice(){
		// Skipped while the activity is finishing.
		if(activity != null && !(activity.isFinishing())){
			setStatusText(getString(R.string.nicoidcastserverWaitingConnection));

			connectThread = new BluetoothConnectThread(activity, bluetoothAdapter);
			connectThread.setListener(this);
			connectThread.start();
		}
	}
	
	//Cast
	@Override
	public final void onDirectPlay(String videoUrl, Bundle videoInfo, String commentXml, String cookie) {
		
	}

	@Override
	public final void onVideoUrl(String streamKey, CookieStore cookieStore) {
		// With a cached file the player starts right away; otherwise a proxy starts with the
		// cookies from the video info, and StreamReadyCallback starts the player on the main
		// thread once the proxy calls startWaiting.
		if(localVideoPath == null) {
			streamFetcher = new LocalVideoServer(activity, NicoidUtils.parseCookies(cookieValue));
			streamFetcher.cacheController = new StreamReadyCallback(this);
			streamFetcher.start();
		}else{
			startPlayer("");
		}
	}

	@Override
	public final void onVideoUrlWithComments(String streamKey, CookieStore cookies, String commentJson) {
		
	}

	@Override
	public final void onVideoInfoReceived(JSONObject obj) {
		// The previous player and info loader are released before the new video's fields are set.
		releaseResources();
		// Posted ahead of VideoInfoRunnable; the handler runs them in order, so the old views are
		// gone before loadVideo adds new ones.
		handler.post(new PostStatusRunnable(this));
		try{
			// Each get throws if its key is missing, and the cast fails on a non-string value;
			// either way the rest is skipped and no video is loaded.
			videoTitle = (String) obj.get("title");
			flvUrl = (String) obj.get("flvurl");
			cookieValue = (String) obj.get("cookie");
			videoUrl = (String) obj.get("url");
			handler.post(new VideoInfoRunnable(this, obj));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	@Override
	public final void onVideoInfo(Bundle videoInfo) {

	}
	
	@Override
	public final void showMessage(String message) {
		showToast(message);
	}

	@Override
	public final void onLoadFailed() {
		// Only the spinner is hidden; the rest of the screen stays as it was.
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public final void onDeviceConnected(String deviceName) {
		setStatusText(getString(R.string.nicoidcastConnectionCompletion));
		deviceText.setText(deviceName);
	}

	@Override
	public final void onSeekRequested(final JSONObject json){
		if(isConnected){
			try {
				// seekTo is a position in milliseconds, as MediaPlayer.seekTo expects.
				int seekTo = json.getInt("seekTo");
				mediaPlayer.seekTo(seekTo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void showToast(String str){
		// Posted to the handler, so callers off the main thread can use it.
		handler.post(new ToastRunnable(this, str));
	}

	@Override
	public final void setStatusText(String str) {
		// Unlike showToast, this sets the view directly, so it must be called on the main thread.
		statusText.setText(str);
	}

	@Override
	public final void pauseBeforeRetry() {
		// Blocks the calling thread for 3 s between showing the disconnected message and hiding
		// the toast bar, so it must not run on the main thread, or the posted message would only
		// show after the wait.
		handler.post(new ShowConnectingRunnable(this));
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		handler.post(new HideToastRunnable(this));
	}

	@Override
	public final void resumePlayback() {
		if(isConnected){
			// ResumeRunnable checks again that a player exists when it runs on the main thread.
			handler.post(new ResumeRunnable(this));
		}
	}

	public final boolean isCommentVisible(){
		if(commentPanel == null) return false;
		// setPlaying(true) only reports whether the comments show; setPlaying(false) toggles them.
		return commentPanel.setPlaying(true);
	}

	@Override
	public final void toggleComments() {
		if(commentPanel != null) commentPanel.setPlaying(false);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Refusing to enable Bluetooth ends the activity, since there is no connection to wait
		// for.
		if (requestCode == enableBluetoothRequest) {
			if (resultCode == Activity.RESULT_OK) {
				connectBluetoothDevice();
			} else {
				NicoidUtils.showErrorToast(getString(R.string.nicoidcastEnableBluetooth), this);
				finish();
			}
		}
	}


	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		// Set before the layout is inflated and set as content, so the views use this theme.
		setTheme(NicoidUtils.getTheme());
		if(NicoidUtils.getSdkVersion() < 9){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		// Full screen, with the screen kept on for as long as this window shows.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// It must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		activity = this;
		
		// Read once, so later changes in login or network state apply only to a new activity.
		isLoggedIn = NicoidUtils.isLoggedIn(activity);
		isOnline = NicoidUtils.isNetworkAvailable(activity);
		useRealDisplaySize = NicoidUtils.isTablet(activity);
		
		layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = layoutInflater.inflate(R.layout.nicoidcast_server_layout, null);

		mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainlay);
		videoLayout = (RelativeLayout) rootView.findViewById(R.id.videoLayout);
		videoContainer = (LinearLayout) rootView.findViewById(R.id.video);
		titleBar = (LinearLayout) rootView.findViewById(R.id.titlebar);
		toastBar = (LinearLayout) rootView.findViewById(R.id.toastbar);
		commentLayout = (LinearLayout) rootView.findViewById(R.id.commentlay);
		progressBar = (ProgressBar) rootView.findViewById(R.id.videopro);
		
		if (NicoidUtils.getSdkVersion() < 14) {
			this.hasNavigationBar = false;
		} else {
			//ナビゲーションバーの描画
			hasNavigationBar = !ViewConfiguration.get(activity).hasPermanentMenuKey();
			if (hasNavigationBar) {
				//ナビゲーションバーの表示切替リスナー 有効化
				rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
				rootView.setOnSystemUiVisibilityChangeListener(new UiVisibilityListener(this));
			}
		}
		
		rootView.setOnTouchListener(new ScreenTouchListener(this));
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		
		density = metrics.scaledDensity;
		
		Point displaySizeP = getDisplaySize();
		screenWidth = displaySizeP.x;
		screenHeight = displaySizeP.y;

		statusText = (TextView) rootView.findViewById(R.id.status);
		logoText = (TextView) rootView.findViewById(R.id.logo);
		deviceText = (TextView) rootView.findViewById(R.id.device);
		titleBarText = (TextView) rootView.findViewById(R.id.titlebartext);
		toastText = (TextView) rootView.findViewById(R.id.toastbartext);

		// Sizes scale from a 1280x720 baseline, where (1280+720)/2000 = 1.0; on 1920x1080,
		// 3000/2000 = 1.5 gives 15 px margins and status text of size 60.
		float fitScale = (screenWidth + screenHeight) / 2000.0F;
		int margin = (int) (10 * fitScale);
		titleBar.setPadding(margin, margin, margin, margin);
		titleBar.setVisibility(View.GONE);
		toastBar.setPadding(margin, margin, margin, margin);
		toastBar.setVisibility(View.GONE);


		RelativeLayout.LayoutParams tparm = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tparm.topMargin = (int) (60 * fitScale);
		tparm.leftMargin = (int) (80 * fitScale);
		
		statusText.setText("");
		statusText.setLayoutParams(tparm);
		statusText.setTextSize(40 * fitScale);
		deviceText.setTextSize(20 * fitScale);
		titleBarText.setTextSize(20 * fitScale);
		// This text is replaced by showTitleBar and showToastBar before either bar appears, since
		// both bars start GONE.
		titleBarText.setText("テスト");
		toastText.setTextSize(20 * fitScale);
		toastText.setText("テスト");
		logoText.setTextSize(30 * fitScale);
		
		deviceText.setText(getString(R.string.nicoidcastserverNotConnected));
		((Button) rootView.findViewById(R.id.button1)).setText(getString(R.string.nicoidcastserverDetectDevice));
		((Button) rootView.findViewById(R.id.button1)).setOnClickListener(new DetectDeviceClickListener(this));
		
		this.setContentView(rootView);
		
		//Bluetooth
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Without an adapter the device has no Bluetooth, so the activity closes and skips the
		// rest.
		if (bluetoothAdapter == null) {
			NicoidUtils.showErrorToast(getString(R.string.nicoidcastNotSupportBluetooth), this);
			finish();
			return;
		} else {
			// When Bluetooth is off, the connection starts from onActivityResult after the user
			// agrees.
			if (bluetoothAdapter.isEnabled()) {
				connectBluetoothDevice();
			} else {
				// Bluetoothが無効の時
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, enableBluetoothRequest);
			}
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The player and info loader are released first, then the Bluetooth thread is cancelled.
		releaseResources();
		if(connectThread != null){
			connectThread.cancel();
		}
	}

	// The screen's listeners and runnables; each holds the activity as its owner.
	static abstract class Part {
		/**
		 * Lets each nested listener reach the activity's views, player and handler.
		 */
		final NicoidCastServerActivity o;
		Part(NicoidCastServerActivity o) { this.o = o; }
	}

	/**
	 * bar() picks which view is hidden when the fade ends; TitleBarHideListener overrides it to
	 * hide the title bar instead.
	 */
	static class ToastBarHideListener extends Part implements Animation.AnimationListener {
		ToastBarHideListener(NicoidCastServerActivity o) { super(o); }
		View bar() { return o.toastBar; }
		public void onAnimationStart(Animation a) {}
		public void onAnimationRepeat(Animation a) {}
		public void onAnimationEnd(Animation a) { bar().setVisibility(View.GONE); }
	}

	static final class TitleBarHideListener extends ToastBarHideListener {
		TitleBarHideListener(NicoidCastServerActivity o) { super(o); }
		View bar() { return o.titleBar; }
	}

	static final class SurfaceCallback extends Part implements SurfaceHolder.Callback {
		SurfaceCallback(NicoidCastServerActivity o) { super(o); }
		/**
		 * Setting the display here covers a player created before its surface existed.
		 */
		public void surfaceCreated(SurfaceHolder holder) { if (o.mediaPlayer != null) o.mediaPlayer.setDisplay(holder); }
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
		public void surfaceDestroyed(SurfaceHolder holder) {}
	}

	// resizeVideoView reads videoRatioWidth as the height and videoRatioHeight as the width.
	static final class VideoSizeListener extends Part implements MediaPlayer.OnVideoSizeChangedListener {
		VideoSizeListener(NicoidCastServerActivity o) { super(o); }
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			// A 640x480 video stores 480 and 640, and the surface is resized at once.
			o.videoRatioWidth = height;
			o.videoRatioHeight = width;
			o.resizeVideoView();
		}
	}

	static final class CompletionListener extends Part implements MediaPlayer.OnCompletionListener {
		CompletionListener(NicoidCastServerActivity o) { super(o); }
		public void onCompletion(MediaPlayer mp) { o.showTitleBar(true); }
	}

	static final class SeekCompleteListener extends Part implements MediaPlayer.OnSeekCompleteListener {
		SeekCompleteListener(NicoidCastServerActivity o) { super(o); }
		/**
		 * Clears any spinner left over from buffering.
		 */
		public void onSeekComplete(MediaPlayer mp) { o.progressBar.setVisibility(View.GONE); }
	}

	static final class InfoListener extends Part implements MediaPlayer.OnInfoListener {
		InfoListener(NicoidCastServerActivity o) { super(o); }
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// Buffering events toggle the spinner; returning false marks the info as not handled.
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) o.progressBar.setVisibility(View.VISIBLE);
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) o.progressBar.setVisibility(View.GONE);
			return false;
		}
	}

	static final class ErrorListener extends Part implements MediaPlayer.OnErrorListener {
		ErrorListener(NicoidCastServerActivity o) { super(o); }
		/**
		 * Returning true marks the error as handled, so MediaPlayer does not also call the
		 * completion listener.
		 */
		public boolean onError(MediaPlayer mp, int what, int extra) {
			o.progressBar.setVisibility(View.GONE);
			o.showToast(o.getString(R.string.playerError));
			return true;
		}
	}

	// Seek and resume work only once this has set isConnected; the comments follow the player.
	static final class PreparedListener extends Part implements MediaPlayer.OnPreparedListener {
		PreparedListener(NicoidCastServerActivity o) { super(o); }
		public void onPrepared(MediaPlayer mp) {
			((NicoPlayer) mp).prepared = true;
			o.progressBar.setVisibility(View.GONE);
			o.isConnected = true;
			o.commentPanel.load((NicoPlayer) mp, false);
			// Playback starts only after the comments are loaded against this player; the title
			// bar then fades out.
			mp.start();
			hideTitleBar(o);
		}
	}

	// loadVideo adds a new surface and comment view each time, so the old ones go first.
	static final class PostStatusRunnable extends Part implements Runnable {
		PostStatusRunnable(NicoidCastServerActivity o) { super(o); }
		public void run() {
			o.videoContainer.removeAllViews();
			o.commentLayout.removeAllViews();
			// Shows the video layout that holds the new surface.
			setVideoLayoutVisible(o, true);
		}
	}

	static final class VideoInfoRunnable extends Part implements Runnable {
		final JSONObject obj;
		VideoInfoRunnable(NicoidCastServerActivity o, JSONObject obj) { super(o); this.obj = obj; }
		public void run() {
			// \w+ stops at the first non-word character, so ".../watch/abc123?from=1" yields
			// abc123; a missing url or one without "watch/" loads nothing.
			Matcher m = Pattern.compile("watch/(\\w+)").matcher(obj.optString("url"));
			if (m.find()) loadVideo(o, m.group(1));
		}
	}

	static final class ToastRunnable extends Part implements Runnable {
		final String text;
		ToastRunnable(NicoidCastServerActivity o, String text) { super(o); this.text = text; }
		public void run() { showToastBar(o, text); }
	}

	static final class ShowConnectingRunnable extends Part implements Runnable {
		ShowConnectingRunnable(NicoidCastServerActivity o) { super(o); }
		public void run() {
			// Shown while pauseBeforeRetry waits, resetting the device name to the not-connected
			// text.
			o.deviceText.setText(o.getString(R.string.nicoidcastserverNotConnected));
			showToastBar(o, o.getString(R.string.nicoidcastNotConnected));
		}
	}

	static final class HideToastRunnable extends Part implements Runnable {
		HideToastRunnable(NicoidCastServerActivity o) { super(o); }
		/**
		 * Hides the bar at once, even in the middle of a fade.
		 */
		public void run() { o.toastBar.setVisibility(View.GONE); }
	}

	static final class ResumeRunnable extends Part implements Runnable {
		ResumeRunnable(NicoidCastServerActivity o) { super(o); }
		/**
		 * The player may have been released between posting and running, hence the null check.
		 */
		public void run() { if (o.mediaPlayer != null) o.mediaPlayer.start(); }
	}

	// The system shows the bars again on a touch; uiHidden records it and a touch hides them.
	static final class UiVisibilityListener extends Part implements View.OnSystemUiVisibilityChangeListener {
		UiVisibilityListener(NicoidCastServerActivity o) { super(o); }
		public void onSystemUiVisibilityChange(int visibility) {
			// Any change that leaves the navigation bar shown counts, such as the system revealing
			// it after a touch.
			if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) o.uiHidden = true;
		}
	}

	static final class ScreenTouchListener extends Part implements View.OnTouchListener {
		ScreenTouchListener(NicoidCastServerActivity o) { super(o); }
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes every touch event; only ACTION_DOWN hides the bars, once per
			// press.
			if (event.getAction() == MotionEvent.ACTION_DOWN) setSystemUiVisible(o, false);
			return true;
		}
	}

	static final class DetectDeviceClickListener extends Part implements View.OnClickListener {
		DetectDeviceClickListener(NicoidCastServerActivity o) { super(o); }
		/**
		 * Asks the system to make this device discoverable so a sender can find it.
		 */
		public void onClick(View v) { o.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)); }
	}

	// The local proxy listens: the player may start (on the main thread).
	static final class StreamReadyCallback extends Part implements CacheController, Runnable {
		StreamReadyCallback(NicoidCastServerActivity o) { super(o); }
		/**
		 * Posting moves the start onto the main thread; onCacheReady takes no action.
		 */
		public void startWaiting() { o.handler.post(this); }
		public void onCacheReady() {}
		/**
		 * An empty id is passed, since startPlayer picks its source from localVideoPath and
		 * flvUrl.
		 */
		public void run() { o.startPlayer(""); }
	}
}
