/*
 * Drives the app's casting path under Robolectric and checks what the StandInChromecast receiver
 * ends up with. setUp installs a package named like Play Services, points the sender at the
 * loopback host, publishes route "tv1" and registers two media lengths, and each test then
 * connects through the home menu and the device list. Robolectric only records service starts, so
 * pump hands each recorded start of NicoidChormecastSenderService to one ServiceController.
 * pumpUntil repeats pump and main-looper idling until a condition holds or ten seconds pass.
 * Static fields of the app and of Cast outlive a test, so setUp and tearDown reset them.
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
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import chromecast.StandInChromecast;
import com.google.android.gms.cast.Cast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: casting to a Chromecast (the stand-in device and receiver app: stubs/chromecast). */
@RunWith(NicoidTestRunner.class)
public class ChromecastTest extends SiteTest {
	/**
	 * TV is the name the device list and the notification title must show. STREAM is the prefix
	 * that a video id completes into the media URL the receiver is handed; its host matches
	 * advertisedHost as set in setUp.
	 */
	static final String TV = "居間のテレビ", STREAM = "http://127.0.0.1:52862/http://smile-video.nicovideo.jp/smile?m=";
	StandInChromecast tv;
	/**
	 * pump builds sender from the first matching intent and reuses it afterwards, and tearDown
	 * destroys it. startId grows by one for each startCommand, so every start gets its own id.
	 */
	ServiceController<NicoidChormecastSenderService> sender;
	int startId;

	@Before
	public void setUp() {
		// grantStorage is called as a plain method, because another class's @Before does not run
		// for this class.
		new HomeScreenTest().grantStorage();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// With this package installed, the home menu shows its cast rows, as HomeScreenTest's
		// account-and-cast test also shows.
		shadowOf(app().getPackageManager()).installPackage(gms);
		// Cleared because a static field keeps whatever the previous test left in it.
		NicoidMediaButtonReceiver.controller = null;
		NicoidChormecastSenderService.advertisedHost = "127.0.0.1";
		tv = StandInChromecast.publish("tv1", TV, "FAB5A9D8");
		// Lengths are in milliseconds; the player's seek bar must reach a max of 254000 for
		// sm1500.
		StandInChromecast.addMedia(STREAM + "sm1500", 254000);
		StandInChromecast.addMedia(STREAM + "sm2400", 1475000);
	}

	@After
	public void tearDown() {
		// Only a test that started the sender has one. The disconnect test destroys it itself and
		// nulls the field, so it is not destroyed twice.
		if (sender != null) sender.destroy();
		MediaRouter.unpublishRoute("tv1");
		Cast.receiver = null;
		NicoidVideoListActivity.continuousPlay = false;
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the sender service, as the system does, for each start the app asked for. */
	void pump() {
		// Each getNextStartedService call removes one recorded intent, so the loop drains the
		// queue and stops at null.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			// Starts of other services are dropped from the queue unhandled.
			if (!i.getComponent().getClassName().equals(NicoidChormecastSenderService.class.getName())) continue;
			// The service is created only once, so later starts reach the same instance, as they
			// would under the system.
			if (sender == null) sender = Robolectric.buildService(NicoidChormecastSenderService.class, i).create();
			sender.withIntent(i).startCommand(0, ++startId);
		}
	}

	/** Waits as SiteTest.waitFor does, handing the queued intents to the sender meanwhile. */
	void pumpUntil(Callable<Boolean> condition) throws Exception {
		// The condition is tested before any pump, so nothing is pumped if it already holds. Each
		// round checks the deadline, pumps, runs queued main-thread work and sleeps 20 ms so
		// background threads can progress.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			pump();
			ShadowLooper.idleMainLooper();
		}
	}

	/** The home menu's row opens the device list; a tap on the device connects. */
	void connect() throws Exception {
		// tap returns the intent of the activity the row asked for; the activity is then built by
		// hand, because Robolectric only records the start.
		Intent select = HomeScreenTest.tap(HomeScreenTest.menu(HomeScreenTest.home()), HomeScreenTest.s(R.string.topmenuChromecastConnect));
		NicoidChromecastReceiverSelect screen = Robolectric.buildActivity(NicoidChromecastReceiverSelect.class, select).setup().get();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		// Only one route is published, so the list must hold exactly TV.
		assertEquals(Arrays.asList(TV), HomeScreenTest.rows(list));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// connected is a static flag of the sender service, set once it has reached the receiver.
		pumpUntil(() -> NicoidChormecastSenderService.connected);
	}

	NicoidVideoFragment play(Intent intent) {
		NicoidVideoActivity a = Robolectric.buildActivity(NicoidVideoActivity.class, intent).setup().get();
		return (NicoidVideoFragment) a.getSupportFragmentManager().findFragmentById(R.id.videofragment);
	}

	static Intent watch(String id) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.nicovideo.jp/watch/" + id));
	}

	void mediaKey(int code) {
		new NicoidMediaButtonReceiver().onReceive(app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
	}

	@Test
	public void deviceListConnectsAndTheNotificationShowsIt() throws Exception {
		connect();
		assertTrue(tv.running);
		// The notification is looked up by the id the sender posts it under.
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(25259);
		assertEquals(TV, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("接続完了", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void playerSendsStreamAndCommentsAndItsControlsDriveTheReceiver() throws Exception {
		connect();
		final NicoidVideoFragment f = play(watch("sm1500"));
		final SeekBar bar = (SeekBar) f.rootView.findViewById(R.id.seekBar);
		// Both the seek bar's max (the registered 254000) and the receiver's playing flag must be
		// seen before the stream is inspected.
		pumpUntil(() -> bar.getMax() == 254000 && tv.playing);
		assertEquals(254 * 256 + 64, tv.stream.length);
		assertTrue(new String(tv.stream, "ISO-8859-1").startsWith("\0\0\0\030ftypmp42\0\0\0\0mp42isomsm1500"));
		assertEquals("朝に聞きたい", new JSONArray(tv.commentJson).getJSONObject(0).getString("comment"));

		// The view button toggles play: the first click pauses both ends, and the second resumes
		// before the seek.
		f.rootView.findViewById(R.id.viewbutton).performClick();
		pumpUntil(() -> !tv.playing && !NicoidChormecastSenderService.playing);
		f.rootView.findViewById(R.id.viewbutton).performClick();
		// A user seek is replayed by calling the bar's listener directly: a progress change marked
		// as from the user, then the end of tracking. 60000 ms is shown as "01:00".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		pumpUntil(() -> tv.playing && bar.getProgress() == 60000);
		assertEquals("01:00", ((TextView) f.rootView.findViewById(R.id.position)).getText().toString());
		f.rootView.findViewById(R.id.commentbutton).performClick();
		pumpUntil(() -> !tv.comments && !NicoidChormecastSenderService.commentEnabled);

		// The up press and the two down presses leave the receiver at 0.93, which is 0.035 below
		// the 0.965 that a single down press gives in the home test.
		f.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		f.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		f.getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		pump();
		assertEquals(0.93, Cast.CastApi.getVolume(tv.sender), 1e-9);
	}

	/** Plays sm1500, the first of a playlist of it and sm2400 (each entry an ad if ads), once the cast controls show. */
	NicoidVideoFragment playPlaylist(boolean ads) throws Exception {
		connect();
		ArrayList<VideoItem> items = new ArrayList<VideoItem>();
		for (String id : new String[] {"sm1500", "sm2400"}) {
			VideoItem item = new VideoItem();
			item.setValue("videourl", "http://www.nicovideo.jp/watch/" + id);
			item.setValue("title", id);
			item.setValue("thumbnail", "http://tn.smilevideo.jp/smile?i=" + id.substring(2));
			// The assignment inside the condition sets isAd for every item, and attaches a native
			// ad view only when ads is true.
			if (item.isAd = ads) item.nativeAdView = new com.google.android.gms.ads.NativeExpressAdView(app());
			items.add(item);
		}
		// Set so that the end of a video moves on to the next entry; tearDown resets it.
		NicoidVideoListActivity.continuousPlay = true;
		Intent first = watch("sm1500");
		// Index 0 marks sm1500 as the current entry of the playlist.
		NicoidUtils.putPlaylistExtras(first, items, 0);
		NicoidVideoFragment f = play(first);
		// The next button's visibility is what shows that the cast controls are up.
		pumpUntil(() -> tv.playing && "sm1500".equals(tv.videoId) && f.rootView.findViewById(R.id.nextbutton).getVisibility() == View.VISIBLE);
		return f;
	}

	@Test
	public void nextButtonMediaKeysAndTheVideosEndPlayThePlaylistsNeighbours() throws Exception {
		NicoidVideoFragment f = playPlaylist(false);

		f.rootView.findViewById(R.id.nextbutton).performClick();
		pumpUntil(() -> tv.playing && "sm2400".equals(tv.videoId));
		// Besides casting sm2400, the next button also starts the player activity on its watch
		// page.
		assertEquals("http://www.nicovideo.jp/watch/sm2400", shadowOf(f.getActivity()).getNextStartedActivity().getDataString());
		// Media keys go through NicoidMediaButtonReceiver rather than the player's views.
		mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		pumpUntil(() -> tv.playing && "sm1500".equals(tv.videoId));
		mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		pumpUntil(() -> !tv.playing);
		// With continuousPlay on, the video's end moves to sm2400.
		tv.playToEnd();
		pumpUntil(() -> tv.playing && "sm2400".equals(tv.videoId));
	}

	@Test
	public void nextInAPlaylistOfAdsOnlyKeepsTheVideoPlaying() throws Exception {
		NicoidVideoFragment f = playPlaylist(true);
		f.rootView.findViewById(R.id.nextbutton).performClick();
		final Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The start is run directly on its own daemon thread, not through pump, so a hang is
		// caught by the timed join, and the daemon flag keeps a stuck thread from holding the JVM
		// open.
		Thread start = new Thread(() -> sender.get().onStartCommand(next, 0, ++startId)); // a hang fails, not stops, the test
		start.setDaemon(true);
		start.start();
		start.join(10000);
		assertFalse("the sender hangs", start.isAlive());
		// When every entry is an ad, next leaves sm1500 playing and starts no activity.
		assertTrue(tv.playing && "sm1500".equals(tv.videoId));
		assertNull(shadowOf(f.getActivity()).getNextStartedActivity());
	}

	@Test
	public void aVideoThatFailsToLoadIsReportedWithTheLoadError() throws Exception {
		connect();
		// sm99 has no registered media, so its load fails.
		NicoidVideoFragment f = play(watch("sm99"));
		pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		String log = ((TextView) f.rootView.findViewById(R.id.logtext)).getText().toString();
		assertEquals("お探しの動画は再生できません", ShadowToast.getTextOfLatestToast()); // the site's word
		assertTrue(log.contains(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, tv.messages.size());
	}

	@Test
	public void homeVolumeKeysAndDisconnectRowReachTheReceiver() throws Exception {
		connect();
		NicoidTopActivity home = HomeScreenTest.home();
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		pump();
		assertEquals(0.965, Cast.CastApi.getVolume(tv.sender), 1e-9);
		HomeScreenTest.tap(HomeScreenTest.menu(home), HomeScreenTest.s(R.string.topmenuChromecastDisconnect));
		// The disconnect row asks for the service to stop, which Robolectric only records. The
		// test destroys the service itself and nulls the field, so tearDown skips it.
		assertEquals(NicoidChormecastSenderService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		sender.destroy();
		sender = null;
		assertFalse(tv.running);
		assertFalse(NicoidChormecastSenderService.connected);
		assertEquals(TV + "との接続を解除しました", ShadowToast.getTextOfLatestToast());
	}
}
