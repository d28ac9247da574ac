/*
 * Drives the full-screen video activity under Robolectric, checking playback through the local
 * proxy, comment loading and NG filtering, the tabbed pager, touch controls, playlist navigation,
 * cached files and the proxy's lifetime. Each test calls open, which builds the activity from a
 * watch intent and waits until it plays or its info loader is done. The helpers then read views,
 * tap tabs, dispatch touches or fetch through the proxy. The activity controller is kept in a
 * field so that open and leave can tear down the previous player before another is built. leave
 * also resets the static continuous-play flag so it cannot carry into the next test.
 */
package com.ralnevex.nicoid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 6: playing a video with its comments, against the site stand-in; the test registers the streams' media info. */
@RunWith(NicoidTestRunner.class)
public class PlayerTest extends SiteTest {
	/**
	 * The tests expect the media player's data source to be PROXY + STREAM + the video id: the
	 * loopback proxy prefix sits before the stream URL. leavingThePlayerStopsTheProxy binds this
	 * same port to show it was freed.
	 */
	static final String PROXY = "http://127.0.0.1:52862/", STREAM = "http://smile-video.nicovideo.jp/smile?m=";
	/**
	 * Holds the one activity under test; open and leave destroy it before it is replaced or
	 * dropped, so no earlier player or proxy survives into the next build.
	 */
	private ActivityController<NicoidVideoActivity> player;

	@Before
	public void setUp() throws Exception {
		// Storage permission is granted through the home-screen test's helper before any player is
		// built. The streams' media info is registered so the shadow media player can prepare the
		// proxied URLs.
		new HomeScreenTest().grantStorage();
		StartApp.registerStreams();
	}

	@After
	public void leave() {
		// Runs pause, stop and destroy in lifecycle order. The null check covers a test that never
		// opened the player or that already called leave itself.
		if (player != null) player.pause().stop().destroy();
		player = null;
		// This static flag is set by the playlist test; resetting it keeps later tests from
		// starting a next entry at a video's end.
		NicoidVideoListActivity.continuousPlay = false;
	}

	static void logIn() {
		// Stores login credentials with nologin false, so the next player opened takes the
		// logged-in path; commit writes synchronously, before open reads them.
		LoginTest.prefs().edit().putString("login_mail", "taro@example.com").putString("login_pass", "taropass")
				.putBoolean("nologin", false).commit();
	}

	/** Opens the player on a watch link as the link handlers do, and waits for the loader. */
	NicoidVideoFragment open(Intent intent, final boolean toPlay) throws Exception {
		// Replacing an open player destroys it first, since aVideoTheSiteRefusesShowsItsMessage
		// opens twice.
		if (player != null) player.pause().stop().destroy();
		player = Robolectric.buildActivity(NicoidVideoActivity.class, intent).setup();
		final NicoidVideoFragment f = (NicoidVideoFragment) player.get().getSupportFragmentManager().findFragmentById(R.id.videofragment);
		// With toPlay, waits for playState 2 and a playing media player. Otherwise it waits only
		// for the info loader to finish, or for none to have been made, as for a refused video.
		LoginTest.waitFor(() -> toPlay ? f.playState == 2 && f.mediaPlayer.isPlaying()
				: f.videoInfoLoader == null || f.videoInfoLoader.finished);
		// Runs UI work the loader posted as it finished, so the views read next are filled in.
		ShadowLooper.idleMainLooper();
		return f;
	}

	static Intent watch(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	static String text(NicoidVideoFragment f, int id) {
		return ((TextView) f.rootView.findViewById(id)).getText().toString();
	}

	static List<String> texts(List<Comment> comments) {
		List<String> l = new ArrayList<String>();
		for (Comment c : comments) l.add(c.text);
		return l;
	}

	/** Taps the tab with this title; returns the pager. */
	static ViewPager tab(NicoidVideoFragment f, String title) {
		// The title strip's first child holds one view per tab. Every child whose text equals
		// title is clicked, and nothing is clicked if no title matches.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) f.rootView.findViewById(R.id.pager_title_strip)).getChildAt(0);
		for (int i = 0; i < tabs.getChildCount(); i++)
			if (((TextView) tabs.getChildAt(i)).getText().toString().equals(title)) tabs.getChildAt(i).performClick();
		ShadowLooper.idleMainLooper();
		return (ViewPager) f.rootView.findViewById(R.id.pager);
	}

	static HttpURLConnection get(String url, String range) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A null range sends a plain request; with a Range header the proxy is expected to answer
		// 206.
		if (range != null) c.setRequestProperty("Range", range);
		return c;
	}

	static byte[] body(HttpURLConnection c) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			// Reads one byte at a time until read returns -1; try-with-resources closes the stream
			// even if a read fails.
			for (int b; (b = in.read()) >= 0;) out.write(b);
		}
		return out.toByteArray();
	}

	@Test
	public void loggedOutNicoMsLinkPlaysThroughTheProxyWithCommentsAndEntersTheHistory() throws Exception {
		NicoidVideoFragment f = open(watch("http://nico.ms/sm1500"), true);
		assertEquals("朝焼けのピアノ独奏", text(f, R.id.titlebartext));
		// Even logged out, the short link plays: the data source is the proxy prefix before the
		// stream URL of sm1500.
		assertEquals(DataSource.toDataSource(PROXY + STREAM + "sm1500"), shadowOf(f.mediaPlayer).getDataSource());
		assertEquals(Arrays.asList("朝に聞きたい", "きれい"), texts(f.commentPanel.getComments()));
		tab(f, HomeScreenTest.s(R.string.comment));
		// The comment tab's list shows the same two comments the panel holds, so neither was
		// filtered out.
		assertEquals(Arrays.asList("朝に聞きたい", "きれい"), texts(f.commentPanel.ngManager.feedAdapter.comments));
		// Playing enters the history: the saved JSON holds the video's id under videourl.
		assertTrue(NicoidUtils.loadHistory(HomeScreenTest.context()).toString().contains("\"videourl\":\"sm1500\""));

		// the proxy relays the stand-in's stream with the session's cookie, a Range included
		HttpURLConnection whole = get(PROXY + STREAM + "sm1500", null), part = get(PROXY + STREAM + "sm1500", "bytes=100-199");
		byte[] all = body(whole), some = body(part);
		assertEquals(200, whole.getResponseCode());
		assertEquals(206, part.getResponseCode());
		// Content-Range names the inclusive bytes 100 to 199 and the full length; a 1000-byte
		// stream would give bytes 100-199/1000.
		assertEquals("bytes 100-199/" + all.length, part.getHeaderField("Content-Range"));
		// The end index of copyOfRange is exclusive, so 100 to 200 takes exactly the 100 bytes the
		// range asked for.
		assertArrayEquals(Arrays.copyOfRange(all, 100, 200), some);
		// A URL on another host must fail with an IOException; any response code at all falls
		// through to the AssertionError.
		try { // the site's hosts only: the cookie goes to no other host, and no other URL is relayed
			get(PROXY + "http://tn.smilevideo.jp/smile?i=1500", null).getResponseCode();
			throw new AssertionError("relayed");
		} catch (java.io.IOException noAnswer) {
		}
	}

	@Test
	public void loggedInWatchPlaysTheFlexibleStreamWithTheUploadersCommentAndNgFilteredComments() throws Exception {
		logIn();
		NicoidVideoFragment f = open(watch("http://www.nicovideo.jp/watch/sm9"), true);
		// Logged in, the player picks the stream with the low suffix for sm9.
		assertEquals(DataSource.toDataSource(PROXY + STREAM + "sm9low"), shadowOf(f.mediaPlayer).getDataSource());
		// The comment view's fixedComments holds exactly one comment.
		assertEquals(1, ((CommentView) f.commentPanel.view).fixedComments.size()); // the uploader's
		ViewPager pager = tab(f, HomeScreenTest.s(R.string.comment));
		List<String> titles = new ArrayList<String>();
		// Collects each page title of the pager's adapter in page order.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i).toString());
		assertEquals(Arrays.asList(HomeScreenTest.s(R.string.playerMenu), HomeScreenTest.s(R.string.playerVideoInfo),
				HomeScreenTest.s(R.string.playerRelatedVideos), HomeScreenTest.s(R.string.comment)), titles);
		// NG entries of the user: the word きたー and the command red
		assertEquals(Arrays.asList("最初", "あけおめ"), texts(f.commentPanel.ngManager.feedAdapter.comments));
	}

	@Test
	public void tabsShowTheMenuInfoRelatedVideosCommentsAndTheNgListOfAnOfficialVideo() throws Exception {
		logIn();
		final NicoidVideoFragment f = open(watch("http://www.nicovideo.jp/watch/so100"), true);
		final android.support.v4.app.FragmentManager fm = player.get().getSupportFragmentManager();
		ViewGroup menu = (ViewGroup) fragment(fm, NicoidVideoPlayerMenuFragment.class).getView().findViewById(R.id.videomenulist);
		assertEquals(HomeScreenTest.s(R.string.playremenuCache), ((TextView) menu.getChildAt(0)).getText().toString());
		assertEquals("公式アニメ 第1話", ((TextView) fragment(fm, NicoidVideoInfoFragment.class).getView().findViewById(R.id.title)).getText().toString());
		// a long press on a tag asks only about its encyclopedia page; the finger's lift opens no tag dialog
		View tag = ((ViewGroup) fragment(fm, NicoidVideoInfoFragment.class).getView().findViewById(R.id.taglist)).getChildAt(0);
		// A press held for one second of main-looper time before the lift makes a long press. The
		// dialog it raises is checked by its message.
		tag.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		tag.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		assertEquals(HomeScreenTest.context().getString(R.string.videoinfoInfoEncyclopedia, "アニメ"),
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		tab(f, HomeScreenTest.s(R.string.playerRelatedVideos));
		// The related-videos list loads in the background, so the test waits for its items before
		// switching tabs.
		LoginTest.waitFor(() -> ((NicoidVideoListFragment) fragment(fm, NicoidVideoListFragment.class)).videoItems.size() > 0);
		tab(f, HomeScreenTest.s(R.string.comment));
		// an official video's comments need the thread key
		assertEquals(Arrays.asList("待ってた"), texts(f.commentPanel.ngManager.feedAdapter.comments));
		assertFalse(((CommentView) f.commentPanel.view).hasForkComments); // a jump marker alone is no script to run
		View header = fragment(fm, NicoidCommentListFragment.class).getView().findViewById(R.id.button1);
		// The comment list's first button opens the NG list fragment read below.
		header.performClick();
		ShadowLooper.idleMainLooper();
		// the user's three NG entries (word, id, command)
		android.widget.ListView ng = (android.widget.ListView) fragment(fm, NicoidNGListFragment.class).getView().findViewById(R.id.listView1);
		// Header rows of the list view are subtracted so only NG entries are counted.
		assertEquals(3, ng.getAdapter().getCount() - ng.getHeaderViewsCount());
	}

	@Test
	public void theInfoTabMadeAgainOfflineShowsTheVideo() throws Exception {
		NicoidVideoFragment f = open(watch("http://www.nicovideo.jp/watch/sm1500"), true);
		// Removing the active network makes the device offline before the tabs are switched.
		shadowOf((android.net.ConnectivityManager) HomeScreenTest.context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Moving to the other tabs and back lets the pager make the info page again while offline;
		// its title must then come from data already loaded.
		tab(f, HomeScreenTest.s(R.string.playerRelatedVideos));
		tab(f, HomeScreenTest.s(R.string.comment));
		tab(f, HomeScreenTest.s(R.string.playerVideoInfo));
		View info = fragment(player.get().getSupportFragmentManager(), NicoidVideoInfoFragment.class).getView();
		assertEquals("朝焼けのピアノ独奏", ((TextView) info.findViewById(R.id.title)).getText().toString());
	}

	static android.support.v4.app.Fragment fragment(android.support.v4.app.FragmentManager fm, Class<?> type) {
		// Matches the exact class, not subclasses, and skips null entries in the manager's list; a
		// missing fragment fails the test.
		for (android.support.v4.app.Fragment x : fm.getFragments()) if (x != null && x.getClass() == type) return x;
		throw new AssertionError("no " + type.getSimpleName());
	}

	@Test
	public void controlsPauseSeekDragRepeatHideCommentsAndGoFullScreen() throws Exception {
		final NicoidVideoFragment f = open(watch("http://www.nicovideo.jp/watch/sm1500"), true);
		View play = f.rootView.findViewById(R.id.viewbutton);
		// The play button toggles: one click pauses, the next resumes.
		play.performClick();
		assertFalse(f.mediaPlayer.isPlaying());
		play.performClick();
		assertTrue(f.mediaPlayer.isPlaying());

		SeekBar bar = f.seekBar;
		// Down, move and up at three quarters of the width drag the seek bar there; the progress
		// it lands on becomes the target, expected above 150000.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 3 / 4);
		touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 3 / 4);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4);
		final int target = bar.getProgress();
		assertTrue(target > 150000);
		// The seek completes asynchronously, so the position is awaited to within 1000 ms of the
		// target.
		LoginTest.waitFor(() -> Math.abs(f.mediaPlayer.getCurrentPosition() - target) < 1000);

		// a drag to the left on the video seeks back: past 5 s worth it pauses and shows the target
		View video = f.rootView.findViewById(R.id.videoLayout);
		// A 100-pixel drag to the left, 200 to 100, already pauses the player. The further move
		// and the lift resume it at more than 5000 ms before the target.
		touch(video, MotionEvent.ACTION_DOWN, 200);
		touch(video, MotionEvent.ACTION_MOVE, 100);
		assertFalse(f.mediaPlayer.isPlaying());
		touch(video, MotionEvent.ACTION_MOVE, 50);
		touch(video, MotionEvent.ACTION_UP, 50);
		assertTrue(f.mediaPlayer.isPlaying());
		LoginTest.waitFor(() -> f.mediaPlayer.getCurrentPosition() < target - 5000);

		f.rootView.findViewById(R.id.repeatbutton).performClick();
		// Repeat starts on; one click turns looping off in the player and in the stored
		// player_isloop preference, read here with a default of true.
		assertFalse(f.mediaPlayer.isLooping());
		assertFalse(LoginTest.prefs().getBoolean("player_isloop", true));
		f.rootView.findViewById(R.id.commentbutton).performClick();
		// Once the comment button has hidden comments, setPlaying(true) on the panel is expected
		// to return false.
		assertFalse(f.commentPanel.setPlaying(true));
		f.rootView.findViewById(R.id.fullscbutton).performClick();
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.get().getRequestedOrientation());
	}

	/** Render loops of comment layers now running. */
	static int commentLoops() {
		// Counts frames in every live thread's stack whose class is CommentView and whose method
		// is run, so each running render loop adds one.
		int n = 0;
		for (StackTraceElement[] t : Thread.getAllStackTraces().values())
			for (StackTraceElement e : t) if (e.getClassName().equals(CommentView.class.getName()) && e.getMethodName().equals("run")) n++;
		return n;
	}

	@Test
	public void theCommentLayerKeepsOneRenderLoopWhenItsSurfaceIsMadeAgainAndNoneWhenItGoes() throws Exception {
		NicoidVideoFragment f = open(watch("http://www.nicovideo.jp/watch/sm1500"), true);
		android.view.SurfaceView v = (android.view.SurfaceView) f.commentPanel.view;
		// Robolectric makes no real surfaces, so the test takes the comment view's surface
		// callback and calls it itself.
		android.view.SurfaceHolder.Callback cb = shadowOf(v).getFakeSurfaceHolder().getCallbacks().iterator().next();
		int before = commentLoops();
		cb.surfaceCreated(v.getHolder());
		// Making the surface starts one loop, awaited since it runs on its own thread.
		waitFor(() -> commentLoops() == before + 1); // the loop under way
		cb.surfaceDestroyed(v.getHolder());
		cb.surfaceCreated(v.getHolder());
		waitFor(() -> commentLoops() > before);
		// After a destroy and a second create, a wait of 100 ms lets any late extra loop show
		// before exactly one is asserted.
		Thread.sleep(100);
		assertEquals(before + 1, commentLoops());
		cb.surfaceDestroyed(v.getHolder());
		// Checked right after surfaceDestroyed returns, so destruction must already have ended the
		// loop's thread.
		assertEquals(before, commentLoops());
	}

	static void touch(View v, int action, float x) {
		// Down time and event time are both now, and y is the view's middle, so only x varies
		// between calls.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, v.getHeight() / 2, 0);
		v.dispatchTouchEvent(e);
		// The event is recycled after dispatch, and posted UI work is run so the caller sees its
		// effect at once.
		e.recycle();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void previousNextAndTheEndOfAVideoOpenTheNeighboursOfThePlaylist() throws Exception {
		// Continuous play is on and looping is off, so a video's end moves on instead of
		// restarting.
		NicoidVideoListActivity.continuousPlay = true;
		LoginTest.prefs().edit().putBoolean("player_isloop", false).commit();
		ArrayList<VideoItem> items = new ArrayList<VideoItem>();
		for (String id : new String[] {"sm9", "sm2400", "sm2401"}) {
			VideoItem item = new VideoItem();
			item.videoUrl = "http://www.nicovideo.jp/watch/" + id;
			item.thumbnail = item.title = id;
			// Html.fromHtml gives the Spanned these fields take; the id is used as the text of
			// each.
			item.length = item.videoInfo = item.postTime = android.text.Html.fromHtml(id);
			items.add(item);
		}
		Intent intent = watch("http://www.nicovideo.jp/watch/sm2400");
		// The playlist is attached with current position 1, sm2400, so previous is sm9 and next is
		// sm2401.
		NicoidUtils.putPlaylistExtras(intent, items, 1);
		NicoidVideoFragment f = open(intent, true);
		f.rootView.findViewById(R.id.prevbutton).performClick();
		assertEquals("http://www.nicovideo.jp/watch/sm9", started().getDataString());
		f.rootView.findViewById(R.id.nextbutton).performClick();
		Intent next = started();
		assertEquals("http://www.nicovideo.jp/watch/sm2401", next.getDataString());
		// The next intent carries its position, 2, and the continuous-play flag.
		assertEquals(2, next.getIntExtra("playlistposition", -1));
		assertTrue(next.getBooleanExtra("isContinuousPlay", false));
		// Idling the main looper 1475 s lets the playing video run to its end; with looping off,
		// the player is expected to start sm2401 again.
		ShadowLooper.idleMainLooper(1475, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("http://www.nicovideo.jp/watch/sm2401", started().getDataString());
	}

	static Intent started() {
		// Pops the next started activity recorded by the application shadow, so each call sees a
		// new one, or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void aVideoTheSiteRefusesShowsItsMessage() throws Exception {
		// A refused video never plays, so open waits only for the loader. Logged out, the log text
		// carries the site's own message.
		NicoidVideoFragment f = open(watch("http://www.nicovideo.jp/watch/sm99"), false);
		assertTrue(text(f, R.id.logtext), text(f, R.id.logtext).contains("お探しの動画は再生できません"));
		logIn();
		f = open(watch("http://www.nicovideo.jp/watch/sm99"), false);
		// Logged in, the failure shows the app's 404 text instead, and no media player is made.
		assertTrue(text(f, R.id.logtext).contains(HomeScreenTest.s(R.string.loadvideoinfoInfoLoadFail404)));
		assertNull(f.mediaPlayer);
	}

	@Test
	public void aCachedVideoPlaysFromItsFile() throws Exception {
		File dir = new File(VideoCache.getCacheDir(HomeScreenTest.context()) + "/nicoid/nicoid_cache/");
		dir.mkdirs();
		File mp4 = new File(dir, "sm2400.mp4");
		try (FileOutputStream out = new FileOutputStream(mp4)) {
			// 1024 zero bytes make the cache file exist; the media info registered for its path
			// gives the shadow player a 1475000 ms duration.
			out.write(new byte[1024]);
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp4.getPath()), new ShadowMediaPlayer.MediaInfo(1475000, 0));
		// player_sleep_play keeps playback going while the screen is off.
		LoginTest.prefs().edit().putBoolean("player_sleep_play", true).commit();
		NicoidVideoFragment f = open(watch("http://www.nicovideo.jp/watch/sm2400"), true);
		assertEquals(DataSource.toDataSource(mp4.getPath()), shadowOf(f.mediaPlayer).getDataSource());
		// A null cacheTask shows that no proxy was started for the cached file.
		assertNull(f.cacheTask);

		// playing on while asleep: the surface made again when the screen comes back keeps the player
		NicoPlayer playing = f.mediaPlayer;
		android.os.PowerManager power = (android.os.PowerManager) HomeScreenTest.context().getSystemService(android.content.Context.POWER_SERVICE);
		// Turning the screen off before pause and stop, and on again before restart and resume,
		// reproduces the device sleeping and waking.
		shadowOf(power).setIsScreenOn(false);
		player.pause().stop();
		shadowOf(power).setIsScreenOn(true);
		player.restart().resume();
		android.view.SurfaceView surface = (android.view.SurfaceView) ((ViewGroup) f.rootView.findViewById(R.id.video)).getChildAt(0);
		// Calls every surface callback of the video's surface, as happens when the surface is made
		// again.
		for (android.view.SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(surface.getHolder());
		ShadowLooper.idleMainLooper();
		// The surface's return must keep the same player instance, still playing.
		assertSame(playing, f.mediaPlayer);
		assertTrue(playing.isPlaying());
	}

	@Test
	public void tapsWhileTheStreamLoadsAgainStartOneProxy() throws Exception {
		final NicoidVideoFragment f = open(watch("http://www.nicovideo.jp/watch/sm1500"), true);
		player.pause().stop().restart().resume(); // left with the screen on: the player was released
		View play = f.rootView.findViewById(R.id.viewbutton);
		// The first tap starts loading the stream with a LocalVideoServer in cacheTask; a second
		// tap while it loads must keep that same instance.
		play.performClick();
		LocalVideoServer proxy = f.cacheTask;
		play.performClick();
		assertSame(proxy, f.cacheTask);
		LoginTest.waitFor(() -> f.mediaPlayer != null && f.mediaPlayer.isPlaying());
	}

	@Test
	public void leavingThePlayerStopsTheProxy() throws Exception {
		open(watch("http://www.nicovideo.jp/watch/sm1500"), true);
		leave();
		// Binding the proxy's port on loopback succeeds only if leaving released it; a
		// BindException would fail the test.
		new ServerSocket(52862, 1, java.net.InetAddress.getLoopbackAddress()).close();
	}
}
