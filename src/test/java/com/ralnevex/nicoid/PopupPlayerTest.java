/*
 * Exercises the popup and background player service under Robolectric: starting it from list rows,
 * the player and the info screen, its notification, continuous play through a playlist, looping,
 * and media keys broadcast by the system. Each test builds an intent with tapRow or by hand, then
 * play creates or reuses one ServiceController and runs startCommand. ready calls the window
 * surface's callbacks itself and waits until the shared static player is really playing. press
 * sends a key broadcast and forwards whatever service start it causes, returning the button code
 * the tests compare.
 */
package com.ralnevex.nicoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Issue 9: the popup and background player, its notification, continuous play and media buttons. */
@RunWith(NicoidTestRunner.class)
public class PopupPlayerTest extends SiteTest {
	final Context context = RuntimeEnvironment.getApplication();
	final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	/**
	 * Kept across play calls so a later start reaches the same service instance; tearDown destroys
	 * it.
	 */
	ServiceController<NicoidPopupViewService> service;

	@Before
	public void setUp() {
		app.grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Ads are marked removed for every test and reset to null in tearDown.
		NicoidUtils.setAdRemoved(true);
		// Overlay permission is granted by default; the two permission tests revoke it.
		ShadowSettings.setCanDrawOverlays(true);
		// Each proxied stream gets a 254000 ms media info so the shadow player can prepare it.
		for (String id : new String[] {"sm1500", "sm2400", "sm2401"})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:52862/http://smile-video.nicovideo.jp/smile?m=" + id),
					new ShadowMediaPlayer.MediaInfo(254000, 0));
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
		NicoidUtils.setAdRemoved(null);
	}

	/** The list of user 1003 (sm2401, sm2400), its row n tapped with the tap setting; the service intent it sends. */
	Intent tapRow(String tap, boolean continuous, int n) throws Exception {
		// videolist_tap chooses what a row tap does: "0" opens the player activity, other values
		// start the service. continuous_play decides whether the playlist goes with it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("videolist_tap", tap)
				.putBoolean("continuous_play", continuous).commit();
		NicoidVideoListFragment list = VideoListsTest.open(VideoListsTest.list("http://www.nicovideo.jp/user/1003/video", 0));
		VideoListsTest.tap(list, n, false);
		// Returns the next started activity or service recorded by the application shadow, to
		// match the tap setting.
		return tap.equals("0") ? app.getNextStartedActivity() : app.getNextStartedService();
	}

	/** Runs the service with the intent (the system's part, and the surface the window gets), until it plays. */
	NicoidPopupViewService play(Intent intent) throws Exception {
		// The first call builds and creates the service; later calls give the same controller the
		// new intent, so one instance receives each start.
		service = service == null ? Robolectric.buildService(NicoidPopupViewService.class, intent).create() : service.withIntent(intent);
		return ready(service.startCommand(0, 1).get());
	}

	static NicoidPopupViewService ready(final NicoidPopupViewService s) throws Exception {
		// Background play has no popup window, so only the popup path needs its surface made by
		// calling the callbacks.
		if (!NicoidPopupViewService.isBackgroundPlay) {
			SurfaceView v = (SurfaceView) s.popupView.findViewById(R.id.surfaceView1);
			for (SurfaceHolder.Callback cb : shadowOf(v).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(v.getHolder());
		}
		// Playback counts as ready once the service knows the duration and the shadow player is
		// really playing.
		LoginTest.waitFor(() -> s.duration > 0 && shadowOf(NicoidPopupViewService.player).isReallyPlaying());
		return s;
	}

	Notification notification() {
		// Reads the service's notification by its id; it is null once cancelled.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(25251);
	}

	static String text(Notification n, String key) {
		// String.valueOf turns a missing extra into the text "null" instead of throwing.
		return String.valueOf(n.extras.getCharSequence(key));
	}

	void touch(View v, int action, long t) {
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50, 50, 0));
	}

	/** Plays the current video to its end. */
	static void playToTheEnd() {
		// Idles the main looper for the rest of the 254000 ms stream plus 10 ms; at position 4000
		// that is 250010 ms, just past the end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(254000 - NicoidPopupViewService.player.getCurrentPosition() + 10));
	}

	@Test
	public void popupFromAListRowShowsVideoCommentsControlsAndClosesOnDoubleTap() throws Exception {
		// Row 1 with tap setting "2" starts the service for sm2400 without continuous play.
		Intent intent = tapRow("2", false, 1);
		assertEquals("sm2400", intent.getStringExtra("url"));
		NicoidPopupViewService s = play(intent);
		assertTrue(s.popupView.isAttachedToWindow());
		assertEquals(s.getString(R.string.popupplayNotifyTitle), text(notification(), Notification.EXTRA_TITLE));
		assertEquals("ねこかわいい", NicoidPopupViewService.commentManager.getComments().get(0).text);
		// The seek bar's maximum equals the registered 254000 ms duration.
		assertEquals(254000, s.seekBar.getMax());
		assertEquals(View.VISIBLE, s.fullscreenButton.getVisibility());
		assertEquals(View.GONE, s.nextButton.getVisibility()); // no playlist

		s.playButton.performClick();
		assertFalse(NicoidPopupViewService.player.isPlaying());
		s.playButton.performClick();
		assertTrue(NicoidPopupViewService.player.isPlaying());

		// Full screen opens NicoidVideoActivity on the watch URL, with the title in the infodata
		// bundle.
		s.fullscreenButton.performClick();
		Intent full = app.getNextStartedActivity();
		assertEquals(NicoidVideoActivity.class.getName(), full.getComponent().getClassName());
		assertEquals("http://www.nicovideo.jp/watch/sm2400", full.getDataString());
		assertEquals("猫と一緒にゲーム実況 part1", full.getBundleExtra("infodata").getString("videoTitle"));

		// Down at t, up at t+50 and a second down at t+150 make a double tap, which stops the
		// service.
		long t = SystemClock.uptimeMillis();
		touch(s.popupView, MotionEvent.ACTION_DOWN, t);
		touch(s.popupView, MotionEvent.ACTION_UP, t + 50);
		touch(s.popupView, MotionEvent.ACTION_DOWN, t + 150);
		assertTrue(shadowOf(s).isStoppedBySelf());
		// Destroying detaches the popup, clears the running flag and cancels the notification.
		service.destroy();
		assertFalse(s.popupView.isAttachedToWindow());
		assertFalse(NicoidPopupViewService.running);
		assertNull(notification());
	}

	@Test
	public void withoutTheOverlayPermissionThePopupAsksForItAndStops() {
		ShadowSettings.setCanDrawOverlays(false);
		// Without overlay permission, a popup start opens the system overlay settings, toasts a
		// request and stops itself.
		NicoidPopupViewService s = Robolectric.buildService(NicoidPopupViewService.class,
				new Intent(context, NicoidPopupViewService.class).putExtra("url", "sm1500")).create().startCommand(0, 1).get();
		assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", app.getNextStartedActivity().getAction());
		assertEquals(s.getString(R.string.getOverlayPermission), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertFalse(NicoidPopupViewService.running);
	}

	@Test
	public void withoutTheOverlayPermissionBackgroundPlayStillTakesTheMediaKeys() throws Exception {
		ShadowSettings.setCanDrawOverlays(false);
		// Background play needs no overlay, so the service plays and keeps taking keys.
		NicoidPopupViewService s = play(new Intent(context, NicoidPopupViewService.class).putExtra("url", "sm1500").putExtra("isBackgroundPlay", true));
		NicoPlayer p = NicoidPopupViewService.player;
		// Play/pause is passed on as code 6 and toggles the player; stop is passed as code 1 and
		// ends the service.
		assertEquals(6, press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1000));
		assertFalse(p.isPlaying());
		assertNull(app.getNextStartedActivity()); // no overlay settings
		assertFalse(shadowOf(s).isStoppedBySelf());
		assertEquals(6, press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2000));
		assertTrue(p.isPlaying());
		assertEquals(1, press(KeyEvent.KEYCODE_MEDIA_STOP, 3000));
		assertTrue(shadowOf(s).isStoppedBySelf());
	}

	@Test
	public void backgroundPlayFromTheInfoScreenNotifiesTheTimeAndTheInfoScreenDrivesIt() throws Exception {
		final NicoidVideoInfoActivity info = Robolectric.buildActivity(NicoidVideoInfoActivity.class,
				new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://www.nicovideo.jp/watch/sm1500"))).setup().get();
		LoginTest.waitFor(() -> info.getSupportFragmentManager().findFragmentById(R.id.videofragment) != null);
		shadowOf(info).clickMenuItem(R.string.playremenuPlayBackground);
		Intent intent = app.getNextStartedService();
		service = Robolectric.buildService(NicoidPopupViewService.class, intent).create();
		// onStartCommand is called on the service directly, and the background notification title
		// shows before the video is ready.
		service.get().onStartCommand(intent, 0, 1);
		assertEquals(context.getString(R.string.backgroundplayNotifyTitle), text(notification(), Notification.EXTRA_TITLE));
		final NicoidPopupViewService s = ready(service.get());
		assertFalse(s.popupView.isAttachedToWindow());
		// The notification text becomes elapsed / total time; 254000 ms is 4 min 14 s, so it ends
		// in 04:14.
		LoginTest.waitFor(() -> text(notification(), Notification.EXTRA_TEXT).matches("\\d\\d:\\d\\d / 04:14"));
		assertEquals("朝焼けのピアノ独奏", text(notification(), Notification.EXTRA_TITLE));
		Intent open = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(NicoidVideoInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("朝焼けのピアノ独奏", open.getBundleExtra("infodata").getString("videoTitle"));
		// filterEquals compares action, data and component, so the info screen is shown to have
		// started the activity the notification opens.
		assertTrue(open.filterEquals(app.getNextStartedActivity())); // the info screen gave way to the one the notification opens
		assertTrue(info.isFinishing());

		// A new info screen built from the notification's intent attaches to the running service;
		// once its controller shows, it drives the shared player.
		final NicoidVideoInfoActivity attached = Robolectric.buildActivity(NicoidVideoInfoActivity.class, open).setup().get();
		final View controller = attached.findViewById(R.id.controller);
		LoginTest.waitFor(() -> controller.getVisibility() == View.VISIBLE);
		attached.findViewById(R.id.viewbutton).performClick();
		assertFalse(NicoidPopupViewService.player.isPlaying());
		attached.findViewById(R.id.viewbutton).performClick();
		assertTrue(NicoidPopupViewService.player.isPlaying());
		assertEquals(View.GONE, attached.findViewById(R.id.nextbutton).getVisibility());
		SeekBar bar = (SeekBar) attached.findViewById(R.id.seekBar);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		// Calls the seek bar listener as a drag would, to 120000 ms, then awaits the player's
		// position reaching it.
		l.onStartTrackingTouch(bar);
		l.onProgressChanged(bar, 120000, true);
		l.onStopTrackingTouch(bar);
		LoginTest.waitFor(() -> NicoidPopupViewService.player.getCurrentPosition() >= 120000);

		android.widget.LinearLayout bar2 = (android.widget.LinearLayout) attached.findViewById(R.id.toolbar);
		bar2.getChildAt(0).performClick(); // "finish" ends the playback
		assertEquals(NicoidPopupViewService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void continuousPlayGoesOnThroughTheListsPlaylist() throws Exception {
		// Row 0 is sm2401; with continuous play its end starts the service for the next entry,
		// sm2400, at position 1.
		NicoidPopupViewService s = play(tapRow("2", true, 0));
		assertEquals(View.VISIBLE, s.nextButton.getVisibility());
		playToTheEnd();
		Intent next = app.getNextStartedService();
		assertEquals("sm2400", next.getStringExtra("url"));
		assertEquals(1, next.getIntExtra("playlistposition", -1));
		// play hands the next intent to the same controller, so the one service switches to
		// sm2400.
		s = play(next);
		assertEquals("sm2400", NicoidPopupViewService.currentVideoId);
		s.nextButton.performClick(); // the last entry wraps to the first
		assertEquals("sm2401", app.getNextStartedService().getStringExtra("url"));
	}

	@Test
	public void withoutAPlaylistTheEndLoopsOrPausesByTheSetting() throws Exception {
		Intent intent = new Intent(context, NicoidPopupViewService.class).putExtra("url", "sm1500");
		NicoidPopupViewService s = play(intent);
		playToTheEnd();
		// With no playlist and looping on by default, the end starts no service and playback
		// restarts near the beginning.
		assertNull(app.getNextStartedService());
		LoginTest.waitFor(() -> shadowOf(NicoidPopupViewService.player).isReallyPlaying() && NicoidPopupViewService.player.getCurrentPosition() < 1000);

		// With looping off the end pauses instead, and setControlsState(3) is expected to return
		// true.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("player_isloop", false).commit();
		s = play(intent);
		playToTheEnd();
		assertFalse(NicoidPopupViewService.player.isPlaying());
		assertTrue(s.setControlsState(3));
	}

	/** A media key press (or the headset's unplugging), as the system broadcasts it; returns the code sent on. */
	int press(int keyCode, long time) {
		// Key code 0 sends the audio-becoming-noisy broadcast in place of a key event.
		Intent i = keyCode == 0 ? new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY) : new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, 0));
		context.sendBroadcast(i);
		ShadowLooper.idleMainLooper();
		Intent sent = app.getNextStartedService();
		// No started service means the key went elsewhere, and 0 is returned. A start aimed at the
		// popup service is delivered to it with start id 2 before its MediaButtonCode is returned.
		if (sent == null) return 0;
		if (sent.getComponent().getClassName().equals(NicoidPopupViewService.class.getName())) service.withIntent(sent).startCommand(0, 2);
		return sent.getIntExtra("MediaButtonCode", 0);
	}

	@Test
	public void mediaButtonsAndTheHeadsetReachThePopupElseTheCastSender() throws Exception {
		NicoidPopupViewService s = play(new Intent(context, NicoidPopupViewService.class).putExtra("url", "sm1500"));
		NicoPlayer p = NicoidPopupViewService.player;
		// Pause is passed on as code 3 and play as code 2; play/pause and a single headset press
		// both pass as 6.
		assertEquals(3, press(KeyEvent.KEYCODE_MEDIA_PAUSE, 1000));
		assertFalse(p.isPlaying());
		assertEquals(2, press(KeyEvent.KEYCODE_MEDIA_PLAY, 2000));
		assertTrue(p.isPlaying());
		assertEquals(6, press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 3000));
		assertFalse(p.isPlaying());
		assertEquals(6, press(KeyEvent.KEYCODE_HEADSETHOOK, 4000));
		assertTrue(p.isPlaying());
		assertEquals(4, press(KeyEvent.KEYCODE_HEADSETHOOK, 4200)); // a quick second press: next
		// The unplug broadcast pauses, passed on as code 3.
		assertEquals(3, press(0, 0)); // unplugged: pause
		assertFalse(p.isPlaying());
		assertEquals(1, press(KeyEvent.KEYCODE_MEDIA_STOP, 5000));
		assertTrue(shadowOf(s).isStoppedBySelf());
		service.destroy();
		service = null;

		// With the popup gone and the cast sender marked connected, a next key goes to
		// NicoidChormecastSenderService with code 4. The static flag is reset in finally so it
		// cannot leak into other tests.
		NicoidChormecastSenderService.connected = true;
		try {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
			ShadowLooper.idleMainLooper();
			Intent sent = app.getNextStartedService();
			assertEquals(NicoidChormecastSenderService.class.getName(), sent.getComponent().getClassName());
			assertEquals(4, sent.getIntExtra("MediaButtonCode", 0));
		} finally {
			NicoidChormecastSenderService.connected = false;
		}
	}

	@Test
	public void fromThePlayerMediaKeysDriveItAndThePopupTakesOverWithThePlaylist() throws Exception {
		ActivityController<NicoidVideoActivity> a = Robolectric.buildActivity(NicoidVideoActivity.class, tapRow("0", true, 0)).setup();
		final NicoidVideoFragment f = (NicoidVideoFragment) a.get().getSupportFragmentManager().findFragmentById(R.id.videofragment);
		LoginTest.waitFor(() -> f.playState == 2 && f.mediaPlayer.isPlaying());
		assertEquals(0, press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1000)); // to the player, not to a service
		assertFalse(f.mediaPlayer.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_PLAY, 2000);
		assertTrue(f.mediaPlayer.isPlaying());

		// The popup button hands the current video, sm2401, and its playlist to the service; the
		// activity is destroyed before the service plays.
		f.popupButton.performClick();
		Intent intent = app.getNextStartedService();
		a.pause().stop().destroy();
		assertEquals("sm2401", intent.getStringExtra("url"));
		NicoidPopupViewService s = play(intent);
		assertEquals(View.VISIBLE, s.nextButton.getVisibility());
		s.nextButton.performClick();
		// From sm2401 the next entry of this playlist is sm2400.
		assertEquals("sm2400", app.getNextStartedService().getStringExtra("url"));
	}

	@Test
	public void aBackgroundVideoThatCannotLoadShowsWhyAndStopsWithoutStartingTheProxy() throws Exception {
		service = Robolectric.buildService(NicoidPopupViewService.class, new Intent(context, NicoidPopupViewService.class)
				.putExtra("url", "nm700").putExtra("isBackgroundPlay", true)).create().startCommand(0, 1);
		final NicoidPopupViewService s = service.get();
		LoginTest.waitFor(() -> shadowOf(s).isStoppedBySelf());
		assertEquals("この動画は外部プレイヤーで再生できません", ShadowToast.getTextOfLatestToast()); // the site's word
		// Runs remaining posted work before checking that no video server was made.
		ShadowLooper.idleMainLooper();
		assertNull(s.videoServer);
	}

	@Test
	public void aWatchLinkOpenedWithThePopupActivityStartsThePopup() {
		// A short link opened through the popup intent activity starts the service with the bare
		// id.
		Robolectric.buildActivity(com.ralnevex.nicoid.intent.NicoidPopupViewActivityIntent.class,
				new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://nico.ms/sm1500"))).setup();
		assertEquals("sm1500", app.getNextStartedService().getStringExtra("url"));
		// A URL that is not a watch link starts no service and toasts invalidURL.
		Robolectric.buildActivity(NicoidPopupViewActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://www.nicovideo.jp/my"))).setup();
		assertNull(app.getNextStartedService());
		assertEquals(context.getString(R.string.invalidURL), ShadowToast.getTextOfLatestToast());
	}
}
