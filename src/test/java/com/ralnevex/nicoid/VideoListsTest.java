package com.ralnevex.nicoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Issue 4: the video lists (search, ranking, related, public mylist, histories, a user's videos), their rows and menus. */
@RunWith(NicoidTestRunner.class)
public class VideoListsTest extends SiteTest {
	final Context context = RuntimeEnvironment.getApplication();
	final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		app.grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Forced to true before every test so that lists carry no ad rows;
		// rankingPickerOpensTheRankedListWithAnAdRow sets it back to null to get one.
		NicoidUtils.setAdRemoved(true);
	}

	@After
	public void tearDown() {
		// Reset to null after every test, so neither the forced value nor a test's own change
		// reaches the next test.
		NicoidUtils.setAdRemoved(null);
	}

	/** Starts the list with the intent the app sends and waits until its loader is done. */
	static NicoidVideoListFragment open(Intent intent) throws Exception {
		NicoidVideoListActivity a = Robolectric.buildActivity(NicoidVideoListActivity.class, intent).setup().get();
		final NicoidVideoListFragment f = (NicoidVideoListFragment) a.getSupportFragmentManager().findFragmentById(R.id.videofragment);
		// All three conditions are needed: the list can count as loaded while a further page is
		// still loading, and the adapter check keeps callers from reading a list view that has
		// none yet. A null listLoader counts as idle.
		waitFor(() -> f.listLoaded && (f.listLoader == null || !f.listLoader.loading) && listView(f).getAdapter() != null);
		return f;
	}

	static Intent list(String data, int type) {
		// A null data gives an intent without a URI, as the history lists use. The type extra
		// picks the list kind; the tests use 0 for a user's videos and "search:" data, 2 related,
		// 3 mylist, 4 account history, 6 ranking and 8 device history.
		Intent i = new Intent(Intent.ACTION_VIEW, data == null ? null : Uri.parse(data)).putExtra("type", type);
		return i.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoListActivity");
	}

	/** The ids of the listed videos (ad rows left out). */
	static List<String> ids(NicoidVideoListFragment f) {
		List<String> ids = new ArrayList<String>();
		for (VideoItem v : f.videoItems) if (!v.isAd) ids.add(v.videoUrl.replaceAll("^.*/watch/", ""));
		return ids;
	}

	static ListView listView(NicoidVideoListFragment f) {
		return (ListView) f.getView().findViewById(R.id.listView1);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps (or long-presses) the row of item n as the list shows it. */
	static void tap(NicoidVideoListFragment f, int n, boolean longPress) {
		ListView lv = listView(f);
		// Adapter positions count the list's header views, so with one header, item 0 sits at
		// position 1.
		int p = n + lv.getHeaderViewsCount();
		View row = lv.getAdapter().getView(p, null, lv);
		// A long press is delivered by calling the list's long-click listener directly, with the
		// same position and id that a click gets.
		if (longPress) lv.getOnItemLongClickListener().onItemLongClick(lv, row, p, lv.getAdapter().getItemId(p));
		else lv.performItemClick(row, p, lv.getAdapter().getItemId(p));
		// Idling the main looper runs what the tap posted, such as a dialog or a started intent.
		ShadowLooper.idleMainLooper();
	}

	static void yes() {
		// Confirms the newest alert dialog through its positive button, then runs what that click
		// posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Saves a login, as the settings do; the app's NicoidUtils logs in when the list asks for the session. */
	void logIn(String mail, String pass) {
		// The static session fields are cleared so that the next request logs in with the saved
		// address instead of reusing a session from an earlier test.
		NicoidUtils.cookieStore = null;
		NicoidUtils.pageHash = null;
		// commit() writes at once, so a list opened right after already sees the login.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("login_mail", mail).putString("login_pass", pass)
				.putBoolean("nologin", false).commit();
	}

	@Test
	public void searchDialogListsMatchesInOrderAndPagesOnScroll() throws Exception {
		NicoidTopActivity home = Robolectric.buildActivity(NicoidTopActivity.class).setup().get();
		// First pass: the positive button with no word entered only shows the wordNoInput toast
		// and starts nothing.
		NicoidUtils.showSearchDialog(home, null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(context.getString(R.string.wordNoInput), ShadowToast.getTextOfLatestToast());
		assertEquals(null, app.getNextStartedActivity());

		NicoidUtils.showSearchDialog(home, null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spinner2)).setSelection(2); // most viewed first
		ShadowLooper.idleMainLooper();
		((EditText) dialog.findViewById(R.id.editText1)).setText("ラジオ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent search = app.getNextStartedActivity();
		// The search data is "search:" followed by JSON, and substring(7) skips those seven
		// characters. Spinner choice 2 shows up as sort_by view_counter.
		assertEquals("view_counter", new JSONObject(search.getDataString().substring(7)).getString("sort_by"));
		// The saved word is followed by a tab, so startsWith checks only the word field.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("search_Word", "").startsWith("ラジオ\t"));

		final NicoidVideoListFragment f = open(search);
		// all rows fit on the host's screen, so its end shows and the next page (of 32) follows
		waitFor(() -> ids(f).size() == 34 && !f.listLoader.loading);
		// Waiting for the loader to go idle as well makes endReached final before it is read.
		assertTrue(f.listLoader.endReached);
		// last starts at Integer.MAX_VALUE so that the first row always passes. Each later rawPlay
		// must not exceed the one before, so view counts fall down the list.
		int last = Integer.MAX_VALUE;
		for (VideoItem v : f.videoItems) {
			assertTrue(v.title.contains("ラジオ"));
			assertTrue(v.rawPlay <= last);
			last = v.rawPlay;
		}
	}

	@Test
	public void rankingPickerOpensTheRankedListWithAnAdRow() throws Exception {
		NicoidUtils.setAdRemoved(null);
		NicoidRankingActivity ranking = Robolectric.buildActivity(NicoidRankingActivity.class).setup().get();
		ListView lv = (ListView) ranking.findViewById(R.id.listView1);
		((Spinner) lv.findViewById(R.id.spinner2)).setSelection(1); // by views
		ShadowLooper.idleMainLooper();
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, lv.getAdapter().getItemId(1)); // "all"
		Intent intent = shadowOf(ranking).getNextStartedActivity();
		// Type 6 marks a ranking list, and the data carries the chosen order, span and category as
		// query parameters.
		assertEquals(6, intent.getIntExtra("type", 0));
		assertTrue(intent.getDataString(), intent.getDataString().contains("order=view&span=daily&category=all"));

		NicoidVideoListFragment f = open(intent);
		assertEquals("sm9", ids(f).get(0));
		int last = Integer.MAX_VALUE, ads = 0;
		for (VideoItem v : f.videoItems) {
			if (v.isAd) {
				ads++;
				// An ad row is checked through its view, whose first child must be the ad view,
				// and is left out of the order check.
				View row = f.adapter.getView(f.videoItems.indexOf(v), null, listView(f));
				assertTrue(((LinearLayout) row).getChildAt(0) instanceof NativeExpressAdView);
				continue;
			}
			assertTrue(v.rawPlay <= last);
			last = v.rawPlay;
		}
		assertEquals(1, ads);
		// The single ad row may come first, so the top-ranked video sits at position 0 or 1.
		View row = f.adapter.getView(f.videoItems.get(0).isAd ? 1 : 0, null, listView(f));
		assertEquals("1", text(row, R.id.rank));
		assertEquals("新・ねこ踊り 完全版", text(row, R.id.title));
		// The view count appears with thousands separators inside the info text.
		assertTrue(text(row, R.id.videoinfo).contains("18,432,100"));
		assertEquals("05:19", text(row, R.id.length));
	}

	@Test
	public void relatedPublicMylistAndUserVideos() throws Exception {
		// Type 2 is the list related to the video named in the data; the subtitle extra repeats
		// that video.
		NicoidVideoListFragment related = open(list("http://flapi.nicovideo.jp/api/getrelation?video=sm2400", 2).putExtra("subtitle", "sm2400"));
		assertEquals("sm2401", ids(related).get(0));
		// The video the list is related to is not among its own results.
		assertFalse(ids(related).contains("sm2400"));
		assertEquals(ids(related).size(), related.videoItems.size()); // ads removed: no ad row

		NicoidVideoListFragment mylist = open(list("http://www.nicovideo.jp/mylist/101", 3));
		assertTrue(ids(mylist).containsAll(Arrays.asList("sm9", "nm700")));
		// The action bar shows the mylist's name, and the description view shows its description.
		assertEquals("お気に入り", ((NicoidVideoListActivity) mylist.getActivity()).getSupportActionBar().getTitle().toString());
		assertEquals("よく見る動画", text(mylist.getView(), R.id.description));

		NicoidVideoListFragment own = open(list("http://www.nicovideo.jp/user/1003/video", 0));
		assertEquals(Arrays.asList("sm2401", "sm2400"), ids(own));
		View row = own.adapter.getView(0, null, listView(own));
		assertEquals("25:30", text(row, R.id.length));
		// The post time is shown with a label, as 投稿: yyyy/MM/dd HH:mm.
		assertEquals("投稿: 2012/11/10 19:00", text(row, R.id.postime));
	}

	@Test
	public void mylistWithEmptyDescription() throws Exception {
		// List 102 is private. Without this login the load ends in 403, as
		// aFailedLoadStopsTheSpinnerWithAMessage shows; with it, the list loads with an empty
		// description.
		logIn("taro@example.com", "taropass");
		NicoidVideoListFragment mylist = open(list("http://www.nicovideo.jp/mylist/102", 3));
		assertTrue(ids(mylist).containsAll(Arrays.asList("sm2400", "sm2401")));
		assertEquals("", text(mylist.getView(), R.id.description));
	}

	@Test
	public void accountHistoryListsAndDeletesOneThenAll() throws Exception {
		logIn("radio@example.com", "radiopass");
		// Account history needs no data URI; the login above supplies the session.
		final NicoidVideoListFragment f = open(list(null, 4));
		assertEquals(Arrays.asList("nm700", "sm6001", "sm1500"), ids(f));
		// Long-pressing item 1 (sm6001) and confirming deletes that entry on the site.
		tap(f, 1, true);
		yes();
		// The deletion goes through the mylist manager, so the test waits until the manager is no
		// longer busy as well as for the new ids.
		waitFor(() -> ids(f).equals(Arrays.asList("nm700", "sm1500")) && !f.mylistManager.busy);
		f.adapter.removeVideo(f.adapter.getCount()); // one past the end: nothing to remove
		assertEquals(2, f.adapter.getCount());

		// The delete-all menu item, once confirmed, empties the list.
		shadowOf(f.getActivity()).clickMenuItem(R.string.videolistHistAllDeleteMenu);
		yes();
		waitFor(() -> f.videoItems.isEmpty());
		// Reopening a type 4 list shows that the site kept the deletion.
		assertTrue(open(list(null, 4)).videoItems.isEmpty());
	}

	@Test
	public void deviceHistoryListsAndDeletesOneThenAll() throws Exception {
		// The cache directory is created first, since the history file lives under it at
		// nicoid/history.json.
		new File(VideoCache.getCacheDir(context)).mkdirs();
		for (String id : new String[] {"sm9", "so100"}) {
			JSONObject h = new JSONObject().put("videourl", id).put("title", "t " + id).put("thumbnail", "http://tn.smilevideo.jp/smile?i=9")
					.put("length", "5:19").put("videoinfo", "info").put("posttime", System.currentTimeMillis());
			NicoidUtils.addToHistory(h, context);
		}
		final NicoidVideoListFragment f = open(list(null, 8));
		// Entries are listed newest first: so100 was added last and comes first.
		assertEquals(Arrays.asList("so100", "sm9"), ids(f));
		tap(f, 0, true);
		yes();
		// Device history is deleted locally, so the list is checked at once without waitFor.
		assertEquals(Arrays.asList("sm9"), ids(f));
		// The videolistHistory menu item, once confirmed, clears the whole history and removes
		// history.json.
		shadowOf(f.getActivity()).clickMenuItem(R.string.videolistHistory);
		yes();
		assertTrue(f.videoItems.isEmpty());
		assertFalse(new File(VideoCache.getCacheDir(context) + "/nicoid/history.json").exists());
	}

	@Test
	public void rowTapFollowsTheSettingAndTheRowMenuOffersItsActions() throws Exception {
		final NicoidVideoListFragment f = open(list("http://www.nicovideo.jp/user/1003/video", 0));
		// The videolist_tap value "3" makes a row tap start background play in
		// NicoidPopupViewService. f was opened before this change.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("videolist_tap", "3").commit();
		NicoidVideoListFragment bg = open(list("http://www.nicovideo.jp/user/1003/video", 0));
		tap(bg, 0, false);
		Intent service = app.getNextStartedService();
		assertEquals(NicoidPopupViewService.class.getName(), service.getComponent().getClassName());
		// The service gets the bare id as url, sm2401 being the first row.
		assertEquals("sm2401", service.getStringExtra("url"));
		assertTrue(service.getBooleanExtra("isBackgroundPlay", false));

		shadowOf(f.getActivity()).clickMenuItem(R.string.videolistContinuousPlay);
		// With continuous play on, tapping item 1 starts the player on sm2400, with the whole list
		// as its playlist and 1 as the position.
		tap(f, 1, false);
		Intent play = app.getNextStartedActivity();
		assertEquals(NicoidVideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://www.nicovideo.jp/watch/sm2400", play.getDataString());
		assertEquals(1, play.getIntExtra("playlistposition", -1));
		assertEquals(2, NicoidUtils.getPlaylist().size());

		// the row's menu
		ListView lv = listView(f);
		// The row menu is opened only once the first visible row exists with its thumbnail set.
		waitFor(() -> lv.getChildCount() > 0 && ((ImageView) lv.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable() != null);
		lv.getChildAt(0).findViewById(R.id.infoview).performClick();
		// findList searches the popup's content view for the first ListView.
		ListView menu = findList(app.getLatestPopupWindow().getContentView());
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) entries.add(menu.getAdapter().getItem(i).toString());
		// a tap plays, so the menu leaves play out
		assertEquals(Arrays.asList(context.getString(R.string.popupmenuVideoInfo), context.getString(R.string.popupmenuPopup),
				context.getString(R.string.popupmenuBackgroundPlay), context.getString(R.string.playremenuMyList),
				context.getString(R.string.popupmenuGetCache)), entries);
		int cache = entries.indexOf(context.getString(R.string.popupmenuGetCache));
		// The entry is clicked by its index, which also serves as its id. The download service
		// receives the bare video id.
		menu.performItemClick(menu.getChildAt(cache), cache, cache);
		Intent download = app.getNextStartedService();
		assertEquals(NicoidDownloadCache.class.getName(), download.getComponent().getClassName());
		assertEquals("sm2401", download.getStringExtra("id"));
	}

	@Test
	public void thePlayersPlaylistPageListsItsPlaylistWithContinuousPlayOff() throws Exception {
		NicoidVideoListFragment f = open(list("http://www.nicovideo.jp/user/1003/video", 0));
		NicoidUtils.putPlaylistExtras(new Intent(), f.videoItems, 1); // the player got the list as its playlist
		NicoidVideoListActivity.continuousPlay = false; // then a list screen opened with the setting off
		android.os.Bundle args = new android.os.Bundle(); // the page the player's pager adds
		args.putInt("type", 12);
		args.putInt("playlistposition", 1);
		NicoidVideoListFragment page = new NicoidVideoListFragment();
		page.setArguments(args);
		// commitNow adds the page synchronously, so its list is read right after without waiting.
		f.getActivity().getSupportFragmentManager().beginTransaction().add(R.id.videofragment, page).commitNow();
		assertEquals(Arrays.asList("sm2401", "sm2400"), ids(page));
		// The row at playlist position 1 is marked selected.
		assertTrue(page.videoItems.get(1).selected);
	}

	/**
	 * Depth-first search in child order. Returns v when it is a ListView, otherwise the first
	 * ListView among its descendants, or null when there is none.
	 */
	static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = findList(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	@Test
	public void aFailedLoadStopsTheSpinnerWithAMessage() throws Exception {
		NicoidVideoListFragment f = open(list("search:not json", 0)); // the loader throws on the missing search parameters
		assertEquals(context.getString(R.string.loadvideolistListLoadFail), text(f.getView(), R.id.loadstatus));
		// On failure the spinner is hidden, the status view shows the load-failed text and no
		// footer remains on the list.
		assertEquals(View.GONE, f.getView().findViewById(R.id.progressBar1).getVisibility());
		assertEquals(0, listView(f).getFooterViewsCount());

		NicoidVideoListFragment locked = open(list("http://www.nicovideo.jp/mylist/102", 3)); // another user's private list
		// For an HTTP error, the status view shows the response's status line instead of the
		// generic message.
		assertEquals("HTTP/1.1 403 Forbidden", text(locked.getView(), R.id.loadstatus));
	}
}
