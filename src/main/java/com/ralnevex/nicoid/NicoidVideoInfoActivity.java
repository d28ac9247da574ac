/*
 * Shows the details of one video named by the launching intent's URL and lets the user play it,
 * queue it in a background service or run menu actions on it. onCreate pulls the id out of the
 * URL, builds the toolbar, reuses info from the popup service when it holds the same video, and
 * starts a VideoInfoLoader whose callback puts a NicoidVideoInfoFragment on screen. When the
 * service plays this video in the background, setPlayerVisible registers a PopupCallback on the
 * service's static listener and drives the play, next, previous and seek controls from its
 * progress reports. onPause drops that link while the screen is on and onResume restores it if the
 * service is still playing the same video.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.ralnevex.nicoid.callback.BooleanCallback;
import com.ralnevex.nicoid.callback.LoadStatusListener;
import com.ralnevex.nicoid.callback.LoaderListener;
import com.ralnevex.nicoid.callback.PopupCallback;

import java.io.File;

import org.apache.http.client.CookieStore;

public class NicoidVideoInfoActivity extends NicoidActivity implements LoadStatusListener {

	/**
	 * Holds this instance so the anonymous listeners can start activities, services and dialogs.
	 */
	Activity activity;
	private VideoInfoLoader infoLoader;
	private Handler handler = new Handler();
	private AdView adView;
	/**
	 * Read once in onCreate; the list menu actions check them before calling the network.
	 */
	boolean loggedIn, online;
	String videoId;
	private String videoTitle;
	private Bundle infoData;
	private LinearLayout videoFragmentLayout;
	/**
	 * Set by onVideoUrl only when online, so list actions use the loader's session.
	 */
	VideoActions videoActions;
	private NicoidVideoInfoFragment infoFragment;
	private Button finishButton;
	/**
	 * Only meaningful when continuousPlay is true; it is forwarded to the player activity with the
	 * playlist extras.
	 */
	private int playlistPosition;
	private boolean continuousPlay;
	private TextView positionView, durationView;
	private int videoDuration;
	private SeekBar seekBar;
	/**
	 * seeking stops progress reports from moving the bar under the user's finger. controllerShown
	 * makes the first progress report reveal the controls once. playerVisible tracks whether the
	 * background player panel is on screen.
	 */
	private boolean seeking, playerVisible, controllerShown;
	/**
	 * The service itself, set on each progress report; next and previous do nothing until the
	 * first report arrives.
	 */
	private BooleanCallback playerControl;
	private NicoPlayer player;
	private ActionBar actionBar;
	/**
	 * Set in onPause only when the screen is on, so onResume relinks the player only after a pause
	 * that dropped it.
	 */
	private boolean resumeNeeded;

	/**
	 * Builds a toolbar button; the layout weight of 1 makes every button added to the toolbar take
	 * an equal share of its width.
	 */
	private Button createButton(String name) {
		Button button = new Button(this);
		button.setBackgroundResource(R.drawable.btn_toolbar);
		button.setText(name);
		button.setTextColor(Color.BLACK);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1f);
		button.setLayoutParams(param);
		return button;
	}

	/**
	 * Requires NicoidPopupViewService.player to be non-null; it is called only from onPlaybackReady or
	 * once that player is prepared.
	 */
	private void setupPlayerControls(){
		// Takes the service's player, caches it, and sets the play button icon to match its
		// current state.
		player = NicoidPopupViewService.player;
		final Button viewbutton = (Button) findViewById(R.id.viewbutton);
		final Button nb = (Button) findViewById(R.id.nextbutton);
		final Button pb = (Button) findViewById(R.id.prevbutton);
		if(player.isPlaying()){
			viewbutton.setBackgroundResource(R.drawable.pause);
		}else{
			viewbutton.setBackgroundResource(R.drawable.play);
		}
		viewbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(player!=null){
					if(player.isPlaying()){
						player.pause();
						viewbutton.setBackgroundResource(R.drawable.play);
					}else{
						player.start();
						viewbutton.setBackgroundResource(R.drawable.pause);
					}
				}
			}
		});
		// Next and previous appear only when the service was started with a playlist.
		if(NicoidPopupViewService.hasPlaylist){
			nb.setVisibility(View.VISIBLE);
			pb.setVisibility(View.VISIBLE);
		}else{
			nb.setVisibility(View.GONE);
			pb.setVisibility(View.GONE);
		}
		nb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(player!=null && playerControl !=null){
					playerControl.playAdjacent(true);
				}
			}
		});
		pb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(player!=null && playerControl !=null){
					playerControl.playAdjacent(false);
				}
			}
		});

		seekBar = (SeekBar) findViewById(R.id.seekBar);
		// The seek bar works in the player's milliseconds, so its maximum is the duration in
		// milliseconds.
		videoDuration = player.getDuration();
		seekBar.setMax(videoDuration);
		seekBar.setSecondaryProgress(videoDuration);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Remembers the last position the user dragged to; the seek is sent once on release
			// instead of on every move.
			int seekPosition = 0;
			public void onProgressChanged(SeekBar seekBarSender, int progress, boolean fromUser) {
				// For example, 125000 ms gives 125 s, which shows as 02:05.
				if(fromUser) this.seekPosition = progress;
				// progress is in milliseconds; shown as mm:ss
				positionView.setText(String.format("%1$02d:%2$02d", progress/1000/60, progress/1000%60));
			}
			public void onStartTrackingTouch(SeekBar p1) {
				seeking = true;
			}
			public void onStopTrackingTouch(SeekBar p1) {
				// The seek only happens once the player reports itself prepared; any exception
				// from seekTo is swallowed so a bad position cannot close the screen.
				seeking = false;
				try{
					if(player!=null && player.prepared){
						player.seekTo(seekPosition);
					}
				}catch(Exception e){/*ignore*/}
			}
		});
	}
	@Override
	public void hideProgress() {
		((LinearLayout)findViewById(R.id.loadstatuslay)).setVisibility(View.GONE);
	}
	@Override
	public void onCommentPosted() {
	}
	@Override
	public void showProgress(String statusText, Boolean indeterminate) {
		((LinearLayout)findViewById(R.id.loadstatuslay)).setVisibility(View.VISIBLE);
		((ProgressBar)findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.loadstatus)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.loadstatus)).setText(statusText);
	}
	@Override
	public void removeItem(int i) {
	}
	/**
	 * Both branches start by hiding the controls and showing the spinner. With false, the player,
	 * the playerControl link and the panel are cleared. With true, a listener is installed and the
	 * controls stay hidden until the first progress report.
	 */
	public void setPlayerVisible(boolean b){
		((RelativeLayout)findViewById(R.id.controller)).setVisibility(View.GONE);
		((ProgressBar)findViewById(R.id.progressBar2)).setVisibility(View.VISIBLE);
		LinearLayout l = ((LinearLayout)findViewById(R.id.playerlay));
		playerVisible = b;
		if(infoFragment!=null) infoFragment.setSpaceVisible(playerVisible);
		if(!b){
			player = null;
			controllerShown = false;
			playerControl = null;
			l.setVisibility(View.GONE);
			finishButton.setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.controller)).setVisibility(View.GONE);
		}else{
			finishButton.setVisibility(View.VISIBLE);
			positionView = (TextView)findViewById(R.id.position);
			durationView = (TextView)findViewById(R.id.duration);
			positionView.setTextColor(Color.WHITE);
			durationView.setTextColor(Color.WHITE);
			// The service calls this one static listener, so installing it replaces any earlier
			// one, and onPause clears it.
			NicoidPopupViewService.listener = new PopupCallback(){
				@Override
				public void onPlaybackReady(){
					setupPlayerControls();
				}
				@Override
				public void onProgress(NicoidPopupViewService s, String pt, String dt, int p, int d) {
					playerControl = s;
					// Keeps a duration already taken from the player; only a zero value is filled
					// from the report.
					if(videoDuration==0) videoDuration=d;
					if(!seeking){
						if(seekBar!=null) seekBar.setProgress(p);
						positionView.setText(pt);
						durationView.setText(dt);
					}
					if(!controllerShown){
						controllerShown = true;
						((RelativeLayout)findViewById(R.id.controller)).setVisibility(View.VISIBLE);
						((ProgressBar)findViewById(R.id.progressBar2)).setVisibility(View.GONE);
					}
				}
				@Override
				public void onBufferProgress(int percent) {
					if(seekBar!=null) seekBar.setSecondaryProgress(percent);
				}
				@Override
				public void onVideoChanged(String u){
					if(actionBar!=null) actionBar.setTitle(u);
					((RelativeLayout)findViewById(R.id.controller)).setVisibility(View.GONE);
					((ProgressBar)findViewById(R.id.progressBar2)).setVisibility(View.VISIBLE);
					finishButton.setVisibility(View.VISIBLE);
					// Swaps in an empty fragment so the previous video's details are not shown
					// while the next video loads.
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.videofragment, new Fragment());
					ft.commit();
					showProgress("", false);
				}
				@Override
				public void onBackgroundStart(Intent intent) {
					// Hands over to the intent the service supplies, with no transition animation,
					// and closes this screen.
					activity.startActivity(intent);
					activity.overridePendingTransition(0,0);
					activity.finish();
				}
				@Override
				public void onServiceStopped() {
					setPlayerVisible(false);
				}
			};
			l.setVisibility(View.VISIBLE);
			// If the service's player is already prepared, controls are set up now rather than
			// waiting for onPlaybackReady.
			if(NicoidPopupViewService.player!=null && NicoidPopupViewService.player.prepared) setupPlayerControls();
		}
	}
	@Override
	public void onCreate(Bundle b) {
		// Passes null, so the superclass never restores saved state; each launch rebuilds the
		// screen from the intent.
		super.onCreate((Bundle)null);
		setTheme(NicoidUtils.getTheme());
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		int rotationPref = NicoidUtils.mapDisplayOption(pref.getString("main_rotation","1"));
		setRequestedOrientation(rotationPref);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.videoinfo_activity);
		activity = this;
		loggedIn = NicoidUtils.isLoggedIn(activity);
		online = NicoidUtils.isNetworkAvailable(activity);
		videoActions = new VideoActions(activity);
		videoActions.listener = this;
		Intent intent = getIntent();
		// Short links are rewritten to the full watch form first, so one pattern can extract the
		// id.
		videoId = intent.getDataString() == null ? null : intent.getDataString().replaceAll("http://nico.ms/", "http://www.nicovideo.jp/watch/");
		// Kept so a URL the pattern does not match, and so left unchanged, can be detected.
		String originVideoId = videoId;
		// With no URL a fixed default id is used; because originVideoId is then null, the error
		// check below lets it pass.
		if(videoId==null) videoId = "sm9";
		else videoId = videoId.replaceAll("^.*?/watch/(nm|sm|so|)([0-9]+).*?$", "$1$2");
		// an unchanged string means the URL did not contain a video id
		if(videoId.equals(originVideoId)){
			// For example, a watch URL ending in sm123?ref=x becomes sm123, which differs from the
			// original; a URL with no watch id stays equal and lands here.
			NicoidUtils.showErrorToast(getString(R.string.invalidURL), this);
			finish();
			return;
		}
		// Continuous play needs both the list screen's static flag and this intent's extra.
		if(NicoidVideoListActivity.continuousPlay && intent.getBooleanExtra("isContinuousPlay",false)){
			playlistPosition = intent.getIntExtra("playlistposition",0);
			continuousPlay = true;
		}
		adView = NicoidUtils.loadBannerAd(this, (LinearLayout)findViewById(R.id.adLayout), pref);
		actionBar = NicoidUtils.prepareActionBar(getSupportActionBar());
		actionBar.setTitle(videoId);
		((LinearLayout)findViewById(R.id.toolbarlay)).setVisibility(View.VISIBLE);
		LinearLayout toolbar = (LinearLayout)findViewById(R.id.toolbar);
		// Hidden until a background player is shown; it stops the popup service as well as closing
		// this screen.
		finishButton = createButton(getString(R.string.finish));
		finishButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.stopService(new Intent(activity,NicoidPopupViewService.class));
				finish();
			}
		});
		finishButton.setVisibility(View.GONE);
		toolbar.addView(finishButton);
		Button button = createButton(getString(R.string.videoinfoPlay));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Does nothing until the loader has delivered info, because the player activity is
				// given the info bundle.
				if(infoData != null){
					Uri u = Uri.parse("http://www.nicovideo.jp/watch/"+videoId);
					Intent i = new Intent(Intent.ACTION_VIEW,u);
					i.setClassName("com.ralnevex.nicoid","com.ralnevex.nicoid.NicoidVideoActivity");
					i.putExtra("title",videoTitle);
					i.putExtra("infodata", infoData);
					if(continuousPlay) NicoidUtils.putPlaylistExtras(i, null, playlistPosition);
					startActivity(i);
				}
			}
		});
		toolbar.addView(button);
		infoLoader = new VideoInfoLoader(this);
		// The loader is set up here but not started; start is deferred to the posted task below.
		infoLoader.setup(videoId, null, loggedIn, online, false, false);
		Bundle preload = null;
		// Reuses the service's info only when it is running and holds this same video; the player
		// panel is shown only in background mode.
		if(NicoidPopupViewService.running && NicoidPopupViewService.currentVideoId.equals(videoId)){
			preload = NicoidPopupViewService.infoData;
			if(NicoidPopupViewService.isBackgroundPlay) setPlayerVisible(true);
		}
		if(preload!=null){
			String cookies = preload.getString("cookie");
			// Preloading needs the cookie string stored in the bundle, so a bundle without one is
			// ignored.
			if(cookies!=null) infoLoader.preload(preload, cookies);
		}
		infoLoader.callback = new LoaderListener(){
			public void onVideoInfo(final Bundle info) {
				// The handler was created on the main thread with the activity, so the fragment
				// work runs there whatever thread delivers the info.
				handler.post(new Runnable() {
					public void run() {
						if(!activity.isFinishing()) {
							String t = info.getString("videoTitle");
							videoTitle = t;
							infoData = info;
							infoFragment = new NicoidVideoInfoFragment();
							// This marks the same bundle that infoData holds, so the play button
							// passes the flag on too.
							info.putBoolean("isInfoOnly", true);
							infoFragment.setArguments(info);
							// Passes the current player state so the fragment can set its spacing
							// for the player panel.
							infoFragment.setSpaceVisible(playerVisible);
							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
							ft.replace(R.id.videofragment, infoFragment);
							ft.commit();
							hideProgress();
						}
					}
				});
			}
			public void onVideoUrl(String key, CookieStore cookies) {
				if(online) videoActions.cookieStore = cookies;
			}
			public void showMessage(final String step) {
				if(!activity.isFinishing()){
					handler.post(new Runnable() {
						public void run() {
							((TextView)activity.findViewById(R.id.loadstatus)).setText(step);
						}
					});
				}
			}
			public void onLoadFailed() {
			}
			public void onDirectPlay(String videoUrl, Bundle info, String commentXml, String cookie) {
			}
			public void onVideoUrlWithComments(String key, CookieStore cookies, String commentJson) {
			}
		};
		videoFragmentLayout = (LinearLayout)findViewById(R.id.videofragment);
		// Posting through the view runs the load after onCreate returns, and skips it if the
		// activity finished in between, for example after the invalid URL check.
		videoFragmentLayout.post(new Runnable(){
			public void run(){
				if(!activity.isFinishing()){
					showProgress("", false);
					infoLoader.start();
				}
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item's id is its own string resource id, which onOptionsItemSelected switches on.
		menu.add(0,R.string.popupmenuGetCache,0,getString(R.string.popupmenuGetCache));
		menu.add(0,R.string.popupmenuPopup,0,getString(R.string.popupmenuPopup));
		menu.add(0,R.string.playremenuPlayBackground,0,getString(R.string.playremenuPlayBackground));
		menu.add(0,R.string.playremenuMyList,0,getString(R.string.playremenuMyList));
		menu.add(0,R.string.playremenuToriMylist,0,getString(R.string.playremenuToriMylist));
		menu.add(0,R.string.playremenuShare,0,getString(R.string.playremenuShare));
		menu.add(0,R.string.playremenuInfoCopy,0,getString(R.string.playremenuInfoCopy));
		menu.add(0,R.string.playremenuOtherApp,0,getString(R.string.playremenuOtherApp));
		menu.add(0,R.string.playerRelatedVideos,0,getString(R.string.playerRelatedVideos));
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public void onDestroy() {
		if(adView!=null) adView.destroy();
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		Uri u;
		Intent i;
		switch(itemId){
			case R.string.playerRelatedVideos:
				// Opens the list screen in its related videos mode, with type 2 and the id as
				// subtitle.
				u = Uri.parse("http://flapi.nicovideo.jp/api/getrelation?video="+videoId);
				i = new Intent(Intent.ACTION_VIEW,u);
				i.putExtra("subtitle", videoId);
				i.putExtra("type", 2);
				i.setClassName("com.ralnevex.nicoid","com.ralnevex.nicoid.NicoidVideoListActivity");
				activity.startActivity(i);
				break;
			case R.string.popupmenuPopup:
				if(infoData!=null) {
					Intent si = new Intent(activity,NicoidPopupViewService.class);
					si.putExtra("url",videoId);
					si.putExtra("infodata",infoData);
					si.putExtra("isBackgroundPlay",false);
					activity.startService(si);
					// The popup service plays the video in its own window, so the background
					// player panel here is hidden.
					setPlayerVisible(false);
				}
				break;
			case R.string.playremenuShare:
				try{
					Intent share_intent = new Intent();
					share_intent.setAction(Intent.ACTION_SEND);
					share_intent.setType("text/plain");
					share_intent.putExtra(Intent.EXTRA_TEXT, videoTitle+" http://nico.ms/"+videoId+" #nicoid #"+videoId);
					startActivity(share_intent);
				}catch(Exception e){/*ignore*/}
				break;
			case R.string.playremenuOtherApp:
				try{
					u = Uri.parse("http://www.nicovideo.jp/watch/"+videoId);
					Intent viewIntent = new Intent(Intent.ACTION_VIEW,u);
					Intent chooserIntent = Intent.createChooser(viewIntent, null);
					startActivity(chooserIntent);
				}catch(Exception e){/*ignore*/}
				break;
			case R.string.playremenuInfoCopy:
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setItems(new String[]{getString(R.string.title),"URL",getString(R.string.title)+" + URL"},new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
							case 0:
								NicoidUtils.copyToClipboard(videoTitle, activity);
								break;
							case 1:
								NicoidUtils.copyToClipboard("http://nico.ms/"+videoId, activity);
								break;
							case 2:
								NicoidUtils.copyToClipboard(videoTitle+" http://nico.ms/"+videoId, activity);
								break;
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				break;
			case R.string.playremenuMyList:
				// List actions wait for the loader to finish, then stop with a toast if offline or
				// not logged in.
				if(infoLoader.finished) {
					if(!online){
						NicoidUtils.showErrorToast(getString(R.string.playerOffline), activity);
						break;
					}
					if(!loggedIn){
						NicoidUtils.showErrorToast(getString(R.string.playerNotLogin), activity);
						break;
					}
					videoActions.showMyListDialog(videoId);
				}
				break;
			case R.string.playremenuPlayBackground:
				// Ignored while the panel is already showing, so one tap cannot start the service
				// twice from this screen.
				if(infoData!=null && !playerVisible){
					Intent si = new Intent(activity,NicoidPopupViewService.class);
					si.putExtra("url",videoId);
					si.putExtra("infodata",infoData);
					si.putExtra("isBackgroundPlay",true);
					activity.startService(si);
					setPlayerVisible(true);
				}
				break;
			case R.string.playremenuToriMylist:
				if(infoLoader.finished) {
					if(!online){
						NicoidUtils.showErrorToast(getString(R.string.playerOffline), activity);
						break;
					}
					if(!loggedIn){
						NicoidUtils.showErrorToast(getString(R.string.playerNotLogin), activity);
						break;
					}
					AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
					builder2.setMessage(getString(R.string.playerToriMyList));
					builder2.setPositiveButton(getString(R.string.playerToriMyListAdd), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							videoActions.addToMyList(videoId);
						}
					});
					builder2.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					AlertDialog dialog2 = builder2.create();
					dialog2.setCanceledOnTouchOutside(true);
					// no dimming behind the dialog
					dialog2.getWindow().setFlags(0,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					dialog2.show();
				}
				break;
			case R.string.popupmenuGetCache:
				final String cacheId = videoId;
				// An absent cache key becomes an empty string, which matches no video id.
				final String playingId = (LocalVideoServer.currentCacheKey == null ? "" : LocalVideoServer.currentCacheKey);
				// A finished cache file means the video is already stored; a matching cache key
				// means it is being cached now. Either case stops with a toast and no download
				// starts.
				File cacheFile = new File(VideoCache.getCacheDir(activity)+"/nicoid/nicoid_cache/"+cacheId+".mp4");
				if(cacheFile.exists()){
					NicoidUtils.showErrorToast(activity.getString(R.string.cacheCompleted), activity);
					break;
				}
				if(cacheId.equals(playingId)){
					NicoidUtils.showErrorToast(activity.getString(R.string.cacheNow), activity);
					break;
				}
				AlertDialog.Builder builder3 = new AlertDialog.Builder(activity);
				builder3.setMessage(activity.getString(R.string.popupmenuGetCacheMess));
				builder3.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent si = new Intent(activity,NicoidDownloadCache.class);
						si.putExtra("id",cacheId);
						activity.startService(si);
					}
				});
				builder3.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog dialog3 = builder3.create();
				dialog3.setCanceledOnTouchOutside(true);
				// no dimming behind the dialog
				dialog3.getWindow().setFlags(0,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				dialog3.show();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause() {
		if(adView!=null) adView.pause();
		super.onPause();
		// When the pause comes from the screen turning off, the player link is kept so progress
		// keeps flowing; otherwise the panel and listener are dropped until resume.
		if(((PowerManager)activity.getSystemService(Context.POWER_SERVICE)).isScreenOn()){
			setPlayerVisible(false);
			NicoidPopupViewService.listener = null;
			resumeNeeded = true;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		if(adView!=null) adView.resume();
		if(resumeNeeded){
			resumeNeeded = false;
			// The panel comes back only if the service is still running this same video in
			// background mode; a popup or a different video leaves it hidden.
			if(NicoidPopupViewService.running && NicoidPopupViewService.currentVideoId.equals(videoId) && NicoidPopupViewService.isBackgroundPlay) setPlayerVisible(true);
		}
	}
}
