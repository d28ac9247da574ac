/*
 * Checks the offline video cache end to end: requests go to the NicoidDownloadCache service, which
 * saves video, info, comments and thumbnail into the cache folder; the cache manager lists, sorts
 * and deletes entries; the player reads them back offline. Tests start the service the way the app
 * does, and deliver() hands each started intent to one ServiceController, creating it on first
 * use. finished() waits for the final toast and the self-stop, then destroys the service and
 * clears the field, so the next request starts a new one. setUp empties the folder and marks ads
 * removed; tearDown clears the flag and destroys any service still running.
 */
package com.ralnevex.nicoid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 8: the offline cache: downloading, the cache manager, playing from the cache. */
@RunWith(NicoidTestRunner.class)
public class OfflineCacheTest extends SiteTest {
	final Context context = RuntimeEnvironment.getApplication();
	final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	/**
	 * Null while no service is running; deliver and finished keep it in step with the lifecycle
	 * the system would give the service.
	 */
	ServiceController<NicoidDownloadCache> service;
	File dir;

	@Before
	public void setUp() {
		app.grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NicoidUtils.setAdRemoved(true);
		// The folder the service writes, with files named by id plus an extension such as .mp4,
		// .json, .xml or .thm.
		dir = new File(VideoCache.getCacheDir(context) + "/nicoid/nicoid_cache");
		dir.mkdirs();
		// Emptied so files from an earlier test never count toward size limits or listings.
		for (File f : dir.listFiles()) f.delete();
	}

	@After
	public void tearDown() {
		NicoidUtils.setAdRemoved(null);
		// A test that fails before finished() leaves the service running; destroying it here keeps
		// it from working on into the next test.
		if (service != null) service.destroy();
	}

	File file(String name) {
		return new File(dir, name);
	}

	String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
	}

	static String s(int id) {
		return HomeScreenTest.s(id);
	}

	/** Sends the cache request that the lists' row menus send. */
	void request(String id) {
		// Only the id is passed, so the service must fetch info, comments and the video itself.
		context.startService(new Intent(context, NicoidDownloadCache.class).putExtra("id", id));
		deliver();
	}

	/** Hands the cache service the intents the app started, in order, as the system does: to the running service, else a new one. */
	void deliver() {
		for (Intent i; (i = app.getNextStartedService()) != null;) {
			// Other started services are skipped.
			if (!i.getComponent().getClassName().equals(NicoidDownloadCache.class.getName())) continue;
			if (service == null) service = Robolectric.buildService(NicoidDownloadCache.class, i).create();
			// create() alone delivers no intent, so onStartCommand is called for every intent
			// including the first, always with start id 1.
			service.get().onStartCommand(i, 0, 1);
		}
	}

	/** Waits until the service has shown this result and stopped itself; then the system ends it. */
	void finished(String message) throws Exception {
		// Both conditions are needed: the toast can appear before the service has stopped itself.
		LoginTest.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()) && shadowOf(service.get()).isStoppedBySelf());
		// Destroying does what the system does for a self-stopped service; clearing the field
		// makes the next deliver create a fresh one.
		service.destroy();
		service = null;
	}

	Notification notification() {
		// Reads the notification posted under id 25252; null once the service has removed it.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(25252);
	}

	static void media(String source, int ms) {
		// Registers a duration for this data source; without it the shadow player has no
		// information for the source and cannot prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	static String text(Notification n, String key) {
		// String.valueOf turns a missing extra into "null" instead of throwing.
		return String.valueOf(n.extras.getCharSequence(key));
	}

	/** The "中断" button of the cancel screen that the notification opens. */
	static Button stopButton(Intent screen) {
		// Builds the cancel screen from the notification's saved intent and returns its button by
		// label, or null.
		return button(Robolectric.buildActivity(NicoidDownloadCacheCancel.class, screen).setup().get(), "中断");
	}

	@Test
	public void rowMenuCachesTheVideoAndQueuesTheNext() throws Exception {
		NicoidVideoListFragment f = VideoListsTest.open(VideoListsTest.list("http://www.nicovideo.jp/user/1003/video", 0));
		ListView lv = VideoListsTest.listView(f);
		LoginTest.waitFor(() -> lv.getChildCount() > 1);
		for (int row = 0; row < 2; row++) { // sm2401, then sm2400 while the first one runs
			lv.getChildAt(row).findViewById(R.id.infoview).performClick();
			ListView menu = VideoListsTest.findList(app.getLatestPopupWindow().getContentView());
			// The cache entry is the menu's last item; its label is checked before clicking.
			int cache = menu.getAdapter().getCount() - 1;
			assertEquals(s(R.string.popupmenuGetCache), menu.getAdapter().getItem(cache).toString());
			menu.performItemClick(menu.getChildAt(cache), cache, cache);
			// Delivering after each click sends the second request to the service already running,
			// where it is queued.
			deliver();
		}
		ShadowLooper.idleMainLooper();
		assertEquals(s(R.string.cacheListAdd), ShadowToast.getTextOfLatestToast());

		// sm2400 is the second request, so its file existing together with the completion toast
		// means both are done.
		LoginTest.waitFor(() -> file("sm2400.mp4").exists() && ShadowToast.getTextOfLatestToast().equals(s(R.string.cacheComplete)));
		// Advances the looper clock one second so delayed notification updates run before the
		// notification is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("猫と一緒にゲーム実況 part1", text(notification(), Notification.EXTRA_TITLE));
		assertEquals("100% 368KB / 368KB", text(notification(), Notification.EXTRA_TEXT));
		finished(s(R.string.cacheComplete));
		assertNull(notification());

		// Both downloads end whole, at the sizes the site serves for each id.
		assertEquals(1530 * 256 + 64, file("sm2401.mp4").length());
		assertEquals(1475 * 256 + 64, file("sm2400.mp4").length());
		JSONObject info = new JSONObject(read("sm2400.json"));
		assertEquals("猫と一緒にゲーム実況 part1", info.getString("videoTitle"));
		// The cookie used for the download is not written into the cached info.
		assertFalse(info.has("cookie"));
		assertTrue(read("sm2400.xml").contains(">ねこかわいい</chat>"));
		// The second byte being 'P' shows the thumbnail was saved as PNG data.
		assertEquals('P', Files.readAllBytes(file("sm2401.thm").toPath())[1]);
		// A complete download leaves no quality-named partial file.
		assertFalse(file("sm2400_h.mp4").exists());
	}

	@Test
	public void playerMenuCachesWhatThePlayerLoaded() throws Exception {
		// The player loads the video through this local address, so the duration is registered for
		// that source.
		media("http://127.0.0.1:52862/http://smile-video.nicovideo.jp/smile?m=sm1500", 254000);
		NicoidVideoActivity a = Robolectric.buildActivity(NicoidVideoActivity.class,
				new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://www.nicovideo.jp/watch/sm1500"))).setup().get();
		NicoidVideoFragment f = (NicoidVideoFragment) a.getSupportFragmentManager().findFragmentById(R.id.videofragment);
		// Waits until playState reaches 2 and the menu shows the cache button.
		LoginTest.waitFor(() -> f.playState == 2 && button(a, s(R.string.playremenuCache)) != null);
		button(a, s(R.string.playremenuCache)).performClick();
		// Confirms the dialog that asks whether to cache.
		VideoListsTest.yes();
		deliver();
		finished(s(R.string.cacheComplete));
		assertEquals(254 * 256 + 64, file("sm1500.mp4").length());
		assertEquals("朝焼けのピアノ独奏", new JSONObject(read("sm1500.json")).getString("videoTitle"));
		assertTrue(read("sm1500.xml").contains(">朝に聞きたい</chat>"));
	}

	static Button button(android.app.Activity a, String label) {
		List<View> views = new ArrayList<View>();
		LoginTest.collect(a.getWindow().getDecorView(), views);
		// Returns the first button whose text equals the label exactly.
		for (View v : views) if (v instanceof Button && ((Button) v).getText().toString().equals(label)) return (Button) v;
		return null;
	}

	@Test
	public void cancelLeavesThePartialFileThatALaterRequestResumes() throws Exception {
		request("sm1500");
		// The notification's tap intent opens the cancel screen; it is kept so that screen can be
		// opened again later.
		Intent screen = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(NicoidDownloadCacheCancel.class.getName(), screen.getComponent().getClassName());
		finished(s(R.string.cacheComplete));
		byte[] whole = Files.readAllBytes(file("sm1500.mp4").toPath());
		// as an earlier stopped download leaves it: the first bytes under the quality's name
		file("sm1500.mp4").delete();
		Files.write(file("sm1500_h.mp4").toPath(), Arrays.copyOf(whole, 20000));

		Button stop = stopButton(screen);
		// startService only records the intent; deliver below hands it over after the stop click.
		context.startService(new Intent(context, NicoidDownloadCache.class).putExtra("id", "sm1500"));
		stop.performClick(); // before the first bytes arrive
		deliver();
		finished(s(R.string.cacheFinish));
		// Stopping keeps the partial file untouched and creates no final file.
		assertEquals(20000, file("sm1500_h.mp4").length());
		assertFalse(file("sm1500.mp4").exists());

		// the player's request, with a session the site now refuses: its error page is not appended
		context.startService(new Intent(context, NicoidDownloadCache.class).putExtra("id", "sm1500").putExtra("title", "朝焼けのピアノ独奏")
				.putExtra("url", "http://smile-video.nicovideo.jp/smile?m=sm1500").putExtra("infodata", new Bundle())
				.putExtra("commentdata", new byte[0]).putExtra("cookie", ""));
		deliver();
		finished(s(R.string.cacheError));
		// The refused request leaves the partial file at 20000 bytes and creates no final file.
		assertEquals(20000, file("sm1500_h.mp4").length());
		assertFalse(file("sm1500.mp4").exists());

		request("sm1500");
		// A plain request resumes from the 20000 saved bytes, and the joined result must equal the
		// earlier whole download, with the partial file gone.
		finished(s(R.string.cacheComplete));
		assertArrayEquals(whole, Files.readAllBytes(file("sm1500.mp4").toPath()));
		assertFalse(file("sm1500_h.mp4").exists());

		stopButton(screen).performClick(); // a screen opened after the end: the idle service ends too
		deliver();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	/** Lays out a cached video: info, thumbnail, comments and a (sparse) video file, cached `days` ago. */
	void layOut(String id, String title, int views, int comments, int mylists, int length, String video, long mb, int days) throws Exception {
		// Counts and length are written as strings, in the form the cached info uses.
		JSONObject info = new JSONObject().put("videoTitle", title).put("viewCount", "" + views).put("commentCount", "" + comments)
				.put("mylistCount", "" + mylists).put("length", "" + length);
		Files.write(file(id + ".json").toPath(), info.toString().getBytes("UTF-8"));
		FileOutputStream thm = new FileOutputStream(file(id + ".thm"));
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, thm);
		thm.close();
		Files.write(file(id + ".xml").toPath(), ("<packet><chat thread=\"1\" no=\"1\" vpos=\"100\" date=\"1\">" + title + "</chat></packet>").getBytes("UTF-8"));
		RandomAccessFile f = new RandomAccessFile(file(id + video), "rw");
		// setLength makes a sparse file of mb megabytes without writing data; 300 gives 300 << 20
		// = 314572800 bytes.
		f.setLength(mb << 20);
		f.close();
		// Only the json file is aged; the manager shows its time as the save date.
		file(id + ".json").setLastModified(System.currentTimeMillis() - days * 86400000L);
	}

	@Test
	public void sizeLimitTrimsTheOldestAndSettingsDeleteAll() throws Exception {
		NicoidSetting settings = LinksSettingsBillingTest.settings();
		LinksSettingsBillingTest.choose(settings, "cache_size", 0); // 512MB
		// The 300MB and 250MB entries already exceed the 512MB limit, so adding sm1500 removes the
		// oldest entry, sm9 (3 days), with all its files, while sm2400 (2 days) stays.
		layOut("sm9", "a", 1, 1, 1, 1, ".mp4", 300, 3);
		layOut("sm2400", "b", 1, 1, 1, 1, ".mp4", 250, 2);
		request("sm1500");
		finished(s(R.string.cacheComplete));
		assertFalse(file("sm9.mp4").exists());
		assertFalse(file("sm9.json").exists());
		assertTrue(file("sm2400.mp4").exists());
		assertTrue(file("sm1500.mp4").exists());

		LinksSettingsBillingTest.tap(settings, "cache_all_delete");
		VideoListsTest.yes();
		assertEquals(s(R.string.deleteSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(0, dir.listFiles().length);
		dir.delete(); // and with no cache folder at all
		// Reset so the assertion below sees a new toast and not the earlier one.
		ShadowToast.reset();
		LinksSettingsBillingTest.tap(settings, "cache_all_delete");
		VideoListsTest.yes();
		assertEquals(s(R.string.deleteSuccess), ShadowToast.getTextOfLatestToast());
	}

	static List<String> ids(NicoidCacheManagerActivity m) {
		List<String> ids = new ArrayList<String>();
		for (VideoItem v : m.videoList) ids.add(v.videoId);
		return ids;
	}

	@Test
	public void cacheManagerListsSortsOpensAndDeletes() throws Exception {
		// Sizes 3, 1 and 2 MB sum to the 6MB subtitle; the files use the suffixes .mp4, _m.mp4 and
		// _l.mp4, and all are counted.
		layOut("sm9", "新・ねこ踊り 完全版", 300, 20, 1, 319, ".mp4", 3, 3);
		layOut("sm1500", "朝焼けのピアノ独奏", 100, 30, 3, 254, "_m.mp4", 1, 2);
		layOut("sm2400", "猫と一緒にゲーム実況 part1", 200, 10, 2, 1475, "_l.mp4", 2, 1);
		// With videolist_tap set to 1, a row tap opens the info screen, which is checked below.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("videolist_tap", "1").commit();
		NicoidCacheManagerActivity m = Robolectric.buildActivity(NicoidCacheManagerActivity.class).setup().get();
		LoginTest.waitFor(() -> m.videoList.size() == 3);
		assertEquals("6MB / 2048MB", m.getSupportActionBar().getSubtitle().toString());
		ListView lv = (ListView) m.findViewById(R.id.listView1);
		// Adapter position 0 is the header holding the sort spinner, so list rows are offset by
		// one.
		int sm9 = ids(m).indexOf("sm9") + 1;
		View row = lv.getAdapter().getView(sm9, null, lv);
		assertEquals("新・ねこ踊り 完全版", VideoListsTest.text(row, R.id.title));
		assertEquals("05:19", VideoListsTest.text(row, R.id.length));
		// The 3MB sparse file is shown as 3,072KB.
		assertEquals("再生: 300 コメ: 20 マイ: 1\n3,072KB (100%)", VideoListsTest.text(row, R.id.videoinfo).trim());
		String day = new SimpleDateFormat(s(R.string.dateFormat)).format(new Date(file("sm9.json").lastModified()));
		assertEquals("保存日時: " + day, VideoListsTest.text(row, R.id.postime));
		// Thumbnails load asynchronously, so this waits until the row's image is set.
		LoginTest.waitFor(() -> lv.getChildCount() > sm9 && ((ImageView) lv.getChildAt(sm9).findViewById(R.id.thumbnail)).getDrawable() != null);
		ImageView thumb = (ImageView) lv.getChildAt(sm9).findViewById(R.id.thumbnail);
		for (int i = 0; i < 80; i++) ImageLoader2.bitmapCache.put("more" + i, Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565));
		// Filling the shared bitmap cache evicts the shown thumbnail; the bitmap still in use by
		// the view must not be recycled on eviction.
		assertFalse(((BitmapDrawable) thumb.getDrawable()).getBitmap().isRecycled()); // 80 later thumbnails pushed it out of the cache

		// Expected id order for each of the 16 sort entries, by entry index.
		String[] orders = {"sm2400 sm1500 sm9", "sm9 sm1500 sm2400", "sm9 sm2400 sm1500", "sm1500 sm2400 sm9",
				"sm9 sm2400 sm1500", "sm1500 sm2400 sm9", "sm9 sm1500 sm2400", "sm2400 sm1500 sm9",
				"sm9 sm2400 sm1500", "sm1500 sm2400 sm9", "sm1500 sm9 sm2400", "sm2400 sm9 sm1500",
				"sm1500 sm2400 sm9", "sm9 sm2400 sm1500", "sm2400 sm9 sm1500", "sm1500 sm9 sm2400"};
		Spinner sort = (Spinner) lv.findViewById(R.id.sortspinner);
		// Walking from the last entry to the first makes every selection differ from the one
		// before; the entry's label is the failure message.
		for (int i = orders.length - 1; i >= 0; i--) {
			sort.getOnItemSelectedListener().onItemSelected(sort, null, i, i);
			assertEquals(sort.getAdapter().getItem(i).toString(), orders[i], String.join(" ", ids(m)));
		}

		// Position 1 is the first row after the header: sm2400 under sort index 0, applied last.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, lv.getAdapter().getItemId(1));
		Intent open = app.getNextStartedActivity();
		assertEquals(NicoidVideoInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://www.nicovideo.jp/watch/sm2400", open.getDataString());

		shadowOf(m).clickMenuItem(R.string.videolistapiMultipleChoice);
		// In multiple choice mode positions 1 and 2 select sm2400 and sm1500, leaving sm9.
		for (int p : new int[] {1, 2}) lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, lv.getAdapter().getItemId(p));
		button(m, s(R.string.delete)).performClick();
		assertEquals(String.format(s(R.string.videolistSelectDelete), 2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		VideoListsTest.yes();
		LoginTest.waitFor(() -> ids(m).equals(Arrays.asList("sm9")));
		// The subtitle drops to 3MB and only sm9's four files remain.
		assertEquals("3MB / 2048MB", m.getSupportActionBar().getSubtitle().toString());
		assertEquals(Arrays.asList("sm9.json", "sm9.mp4", "sm9.thm", "sm9.xml"), sorted(dir.list()));
	}

	static List<String> sorted(String[] names) {
		// File.list gives no fixed order, so the names are sorted before comparing.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	public void cachedVideoPlaysOfflineWithItsInfoAndComments() throws Exception {
		request("sm1500");
		finished(s(R.string.cacheComplete));
		// With no active network, the service fetches nothing.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		request("sm9"); // offline: nothing is fetched, so no success is told
		finished(s(R.string.cacheFinish));
		// No info file is written for sm9.
		assertFalse(file("sm9.json").exists());
		// The player plays the cached file's path, so the duration is registered for that path.
		media(file("sm1500.mp4").getPath(), 254000);
		NicoidVideoActivity a = Robolectric.buildActivity(NicoidVideoActivity.class,
				new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://www.nicovideo.jp/watch/sm1500"))).setup().get();
		NicoidVideoFragment f = (NicoidVideoFragment) a.getSupportFragmentManager().findFragmentById(R.id.videofragment);
		LoginTest.waitFor(() -> f.playState == 2);
		// Title and first comment come from the cached json and xml.
		assertEquals("朝焼けのピアノ独奏", ((TextView) f.rootView.findViewById(R.id.titlebartext)).getText().toString());
		assertEquals("朝に聞きたい", f.commentPanel.getComments().get(0).text);
	}

	@Test
	public void aFailedLoginDoesNotHangTheQueue() throws Exception {
		// Clearing the static cookie store makes the service log in again with the wrong password
		// set below.
		NicoidUtils.cookieStore = null;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("login_mail", "taro@example.com")
				.putString("login_pass", "wrong").putBoolean("nologin", false).commit();
		request("sm1500");
		// The service must stop itself after the failed login instead of waiting, and no video
		// file is written.
		LoginTest.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		assertFalse(file("sm1500.mp4").exists());
	}
}
