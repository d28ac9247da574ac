/*
 * Hosts one video player fragment full-screen. onCreate turns the intent's URL into a video id,
 * then either hands it to the running popup player service or builds the fragment's argument
 * bundle and adds the fragment. Hardware keys, window focus and any exit through finish or
 * startActivity are then forwarded to that fragment. It is reached only through the videoFragment
 * field, and every use first checks that it is non-null and not destroyed.
 */
package com.ralnevex.nicoid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;

public class NicoidVideoActivity extends ActionBarActivity{

	private NicoidVideoFragment videoFragment;
	/**
	 * After onCreate this holds the extracted video id, such as sm123, rather than the URL it
	 * started from.
	 */
	private String videoUrl;
	private LinearLayout videoFragmentContainer;
	private boolean isTablet;

	/**
	 * Only sets a flag on a live fragment, for the fragment's own code to read; nothing here ever
	 * clears it, so each exit path must call this before leaving.
	 */
	private void notifyFragmentFinishing() {
		if(videoFragment != null && !videoFragment.destroyed) {
			videoFragment.pausedByActivity = true;
		}
	}

	@Override
	public void finish() {
		notifyFragmentFinishing();
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState means no saved fragment state is restored, so
		// the fragment added below is the only one created.
		super.onCreate(null);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		setRequestedOrientation(NicoidUtils.mapDisplayOption(sp.getString("player_rotation", "1")));
		NicoidActivity.applyLocale(this, sp);
		
		//音量ボタンの制御をメディアプレイヤーに
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		
		//アクションバーの設定
		getSupportActionBar().hide();

		//ウィンドウ背景透明
		Window window = getWindow();
		window.setFormat(PixelFormat.TRANSPARENT);
		
		setContentView(R.layout.player_layout);
		
		Intent intent = getIntent();
		videoUrl = intent.getDataString();
		String orgVidUrl = videoUrl;
		// With no intent data, orgVidUrl stays null, so the default sm9 never equals it and is
		// played instead of being rejected.
		if(videoUrl==null) {
			videoUrl = "sm9";
		}else {
			videoUrl = orgVidUrl = videoUrl.replaceAll("http://nico.ms/", "http://www.nicovideo.jp/watch/");
			videoUrl = videoUrl.replaceAll("^.*?/watch/(nm|sm|so|)([0-9]+).*?$","$1$2");
		}
		// An unchanged string means no id was found, so the URL is reported as invalid and the
		// activity closes.
		if(videoUrl.equals(orgVidUrl)) {
			NicoidUtils.showErrorToast(getString(R.string.invalidURL), this);
			finish();
		}else {
			final boolean isIntentSelect = intent.getBooleanExtra("intentselect", false);
			// If the popup is already showing a different video in the foreground, the id goes to
			// that service instead and this activity closes; the intentselect extra skips this
			// redirect.
			if(!isIntentSelect && NicoidPopupViewService.running&&!NicoidPopupViewService.isBackgroundPlay&&!NicoidPopupViewService.currentVideoId.equals(videoUrl)) {
				Intent it1 = new Intent(NicoidVideoActivity.this,NicoidPopupViewService.class);
				it1.putExtra("url", videoUrl);
				startService(it1);
				finish();
				return;
			}

			isTablet = NicoidUtils.isTabletDisplayMode(this);
			videoFragmentContainer = (LinearLayout) findViewById(R.id.videofragment);


			Boolean hasInfoData = intent.hasExtra("infodata");
			Bundle fragmentArguments = new Bundle();
			fragmentArguments.putString("url", videoUrl);
			fragmentArguments.putBoolean("istablet", isTablet);
			fragmentArguments.putBoolean("isinfo", hasInfoData);
			fragmentArguments.putBoolean("isLandscape", intent.getBooleanExtra("isLandscape", false));
			fragmentArguments.putBoolean("isFullScreen", intent.getBooleanExtra("isFullScreen", false));
			// The fragment always receives a non-null infodata bundle; isinfo tells it whether the
			// bundle came from the intent.
			fragmentArguments.putBundle("infodata", hasInfoData ? intent.getBundleExtra("infodata") : new Bundle());
			fragmentArguments.putString("title", intent.getStringExtra("title"));
			fragmentArguments.putInt("playlistposition", intent.getIntExtra("playlistposition", 0));
			fragmentArguments.putBoolean("isContinuousPlay", intent.getBooleanExtra("isContinuousPlay", false));

			/* 	Fragmentクラス作成 */
			videoFragment = new NicoidVideoFragment();
			videoFragment.setArguments(fragmentArguments);

			/* 	FragmentTransaction作成 */
			android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			/* 	put Fragment */
			transaction.add(R.id.videofragment, videoFragment);

			transaction.commit();


		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first collapses the landscape side panel, or else leaves tablet full screen; only
		// when neither applies does the default back handling run.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(videoFragment!=null&&!videoFragment.destroyed) {
				boolean handled = false;
				if(videoFragment.playbackActive&&videoFragment.landscapeSidePanel) {
					videoFragment.applyLandscapeLayout(false);
					videoFragment.applyVideoLayout(3);
					handled = true;
				}else if(videoFragment.isTablet&&videoFragment.isFullscreen) {
					videoFragment.toggleOrientation();
					handled = true;
				}
				if(handled) {
					return true;
				}
			}
		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Volume keys are consumed only when sendCastVolume returns true (up passes true,
			// down false). Otherwise the default handling adjusts the music stream chosen in
			// onCreate.
			if(videoFragment!=null&&!videoFragment.destroyed&&videoFragment.sendCastVolume(true)) {
				return true;
			}
		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if(videoFragment!=null&&!videoFragment.destroyed&&videoFragment.sendCastVolume(false)) {
				return true;
			}
		}else if(
				keyCode == KeyEvent.KEYCODE_MEDIA_REWIND |
				keyCode == KeyEvent.KEYCODE_BUTTON_R1 |
				keyCode == KeyEvent.KEYCODE_BUTTON_R2 |
				keyCode == KeyEvent.KEYCODE_BUTTON_L1 |
				keyCode == KeyEvent.KEYCODE_BUTTON_L2 |
				keyCode == KeyEvent.KEYCODE_BUTTON_START |
				keyCode == KeyEvent.KEYCODE_BUTTON_SELECT |
				keyCode == KeyEvent.KEYCODE_MEDIA_REWIND |
				keyCode == KeyEvent.KEYCODE_MENU |
				keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
			) {
			if(videoFragment!=null&&!videoFragment.destroyed) {
				switch(keyCode) {
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_BUTTON_R2:
					videoFragment.toggleFullscreen();
					return true;
				case KeyEvent.KEYCODE_MEDIA_REWIND:
				case KeyEvent.KEYCODE_BUTTON_L2:
					// Rewind restarts playback from the beginning rather than stepping back.
					if(videoFragment.mediaPlayer != null) videoFragment.mediaPlayer.seekTo(0);
					return true;
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				case KeyEvent.KEYCODE_BUTTON_SELECT:
					// The boolean that setPlaying(false) returns selects the drawable: true shows
					// commenton, false commentoff.
					if(videoFragment.commentPanel.setPlaying(false)){
						videoFragment.commentButton.setBackgroundResource(R.drawable.commenton);
					}else {
						videoFragment.commentButton.setBackgroundResource(R.drawable.commentoff);
					}
					return true;
				case KeyEvent.KEYCODE_BUTTON_START:
					videoFragment.togglePlayPause();
					return true;
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override  //戻るkey長押しでトップ画面へ戻る
	public boolean onKeyLongPress(final int keyCode, KeyEvent event){
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setMessage(getString(R.string.backTop));
			ad.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// CLEAR_TOP brings an existing top screen forward and closes the activities
					// above it; this call goes through the startActivity override below, so the
					// fragment is flagged first.
					Intent intent = new Intent(NicoidVideoActivity.this, NicoidTopActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
			ad.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			AlertDialog dialog = ad.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		    return true;
		}

		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(videoFragment!=null&&!videoFragment.destroyed) {
			// A value of -1 means not yet measured; the work also waits for rootView, so a focus
			// change before the view exists leaves -1 and is retried on a later change.
			if(videoFragment.customVideoWidth == -1 && videoFragment.rootView!=null) {
				videoFragment.customVideoWidth = videoFragment.rootView.getWidth();
				// Taking the height plus systemBarInsets[1] when it is larger makes the value the
				// screen's long side, even in portrait.
				if (videoFragment.rootView.getHeight() > videoFragment.customVideoWidth) {
					videoFragment.customVideoWidth = videoFragment.rootView.getHeight() + videoFragment.systemBarInsets[1];
				}

				// When the measured long side differs from displayWidth, 320dp (converted by
				// dpToPx) is taken off and the layout is reapplied; when they match, for example a
				// 1280-wide view with displayWidth 1280, the value becomes 0.
				if (videoFragment.displayWidth != videoFragment.customVideoWidth) {
					videoFragment.customVideoWidth -= NicoidUtils.dpToPx(320, videoFragment.activity);
					videoFragment.applyConfiguration(null);
				}else {
					videoFragment.customVideoWidth = 0;
				}
				StringBuilder sb = new StringBuilder();
				sb.append("realdispw / ").append(videoFragment.customVideoWidth);

				// Tablets asked to start in landscape switch orientation here, once the size is
				// known.
				if(videoFragment.isTablet&&videoFragment.startLandscape) {
					videoFragment.toggleOrientation();
				}
			}
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Both startActivity overloads flag the fragment first, so it is marked before another
		// screen comes to the front.
		notifyFragmentFinishing();
		super.startActivity(intent);
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		notifyFragmentFinishing();
		super.startActivity(intent, options);
	}
}
