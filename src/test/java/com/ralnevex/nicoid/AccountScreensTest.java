/*
 * Drives the account screens in Robolectric against the local site server that SiteTest provides.
 * Each test starts an activity with an explicit intent, waits for its asynchronous list to fill,
 * taps or long-presses rows and confirms dialogs. It then checks the started intents, toasts and
 * remaining rows. The helpers read rows by building each adapter view, so they see every item
 * rather than only those on screen, and waitFor keeps polling until a condition holds. savedLogin
 * runs before every test and puts the stored account back in place.
 */
package com.ralnevex.nicoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Issue 5: mylist groups and items, the tori mylist, favourite users, a user's page and nicorepo, on the site stand-in. */
@RunWith(NicoidTestRunner.class)
public class AccountScreensTest extends SiteTest {
	/** たろう (1001) with saved mail and password; the app's NicoidUtils logs in when a screen asks for the session. */
	@Before
	public void savedLogin() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The static session fields are reset so a login made by an earlier test does not carry
		// over; each screen must log in again from the saved preferences.
		NicoidUtils.cookieStore = null;
		NicoidUtils.pageHash = null;
		// commit writes synchronously, so the values are in place before the activity reads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("login_mail", "taro@example.com")
				.putString("login_pass", "taropass").putBoolean("nologin", false).commit();
	}

	/**
	 * Formats a resource with arguments, so expected toasts use the app's own wording, as in
	 * s(R.string.videolistapiCopySuccess, 1).
	 */
	static String s(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	static Intent waitForStart() throws Exception {
		// A one-element array lets the lambda hand out the intent; getNextStartedActivity takes it
		// off the shadow's queue, so each call returns a later start.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	static <T extends Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView1);
	}

	static String status(Activity a) {
		return ((TextView) a.findViewById(R.id.loadstatus)).getText().toString();
	}

	/** The text in view id of each item row (headers, footers and ad rows left out). */
	static List<String> rows(ListView l, int id) {
		List<String> t = new ArrayList<String>();
		ListAdapter a = l.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Header and footer positions are skipped, and rows with no view of that id, such as
			// ad rows, yield null and are left out: a header plus two items gives a list of two.
			View v = a.getItemViewType(i) == AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER ? null : a.getView(i, null, l).findViewById(id);
			if (v != null) t.add(((TextView) v).getText().toString());
		}
		return t;
	}

	static List<String> waitForRows(Activity a, int id, int count) throws Exception {
		// Loading runs in the background, so this waits for at least count rows and may return
		// more.
		waitFor(() -> list(a) != null && list(a).getAdapter() != null && rows(list(a), id).size() >= count);
		return rows(list(a), id);
	}

	/** Taps, or long-presses, the row whose view id shows text. */
	static void tap(ListView l, int id, String text, boolean longPress) {
		ListAdapter a = l.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItemViewType(i) == AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) continue;
			View v = a.getView(i, null, l);
			if (v.findViewById(id) == null || !((TextView) v.findViewById(id)).getText().toString().equals(text)) continue;
			// A long press calls the list's listener directly, since performItemClick covers only
			// plain taps.
			if (longPress) l.getOnItemLongClickListener().onItemLongClick(l, v, i, a.getItemId(i));
			else l.performItemClick(v, i, a.getItemId(i));
			// Idling lets work the tap posted, such as a dialog or a started activity, run before
			// the caller checks for it.
			ShadowLooper.idleMainLooper();
			return;
		}
		fail(text + " not in " + rows(l, id));
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static Intent intent(Class<?> c, String data) {
		Intent i = new Intent(Intent.ACTION_VIEW, data == null ? null : android.net.Uri.parse(data));
		return i.setClassName("com.ralnevex.nicoid", c.getName());
	}

	@Test
	public void mylistGroupsListOpenCreateAndDelete() throws Exception {
		Activity groups = start(NicoidMylistGroupActivity.class, intent(NicoidMylistGroupActivity.class, null));
		assertEquals(Arrays.asList("お気に入り", "あとで見る"), waitForRows(groups, R.id.title, 2));
		tap(list(groups), R.id.title, "あとで見る", false);
		Intent items = waitForStart();
		assertEquals(NicoidVideoListActivity.class.getName(), items.getComponent().getClassName());
		assertEquals("102", items.getDataString());
		assertEquals(5, items.getIntExtra("type", 0));
		assertEquals("あとで見る", items.getStringExtra("name"));

		// Menu item 0 opens the create form, whose children are read by position: checkbox, name,
		// description.
		groups.onOptionsItemSelected(new RoboMenuItem(0));
		ViewGroup form = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((CheckBox) form.getChildAt(0)).setChecked(true);
		((EditText) form.getChildAt(1)).setText("新しいリスト");
		((EditText) form.getChildAt(2)).setText("説明");
		confirm();
		// Confirming starts the list anew, so the screen is rebuilt from the intent it started.
		groups = start(NicoidMylistGroupActivity.class, waitForStart());
		assertEquals(Arrays.asList("お気に入り", "あとで見る", "新しいリスト"), waitForRows(groups, R.id.title, 3));
		assertEquals("説明", rows(list(groups), R.id.subtitle).get(2));

		// A long press asks to delete the group, and the dialog's message names it.
		tap(list(groups), R.id.title, "新しいリスト", true);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("新しいリスト"));
		confirm();
		groups = start(NicoidMylistGroupActivity.class, waitForStart());
		assertEquals(Arrays.asList("お気に入り", "あとで見る"), waitForRows(groups, R.id.title, 2));
	}

	/** Presses a button of the selection toolbar; copy and move then pick the target group in the dialog that opens. */
	static void press(Activity a, int button, String group) throws Exception {
		// The dialog shown before the press lets waitFor notice the one the press opens.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup bar = (ViewGroup) a.findViewById(R.id.toolbar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (((Button) bar.getChildAt(i)).getText().toString().equals(s(button))) bar.getChildAt(i).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		// With no group the dialog is a plain confirmation; otherwise it holds a list of groups
		// and the named one is tapped.
		if (group == null) confirm();
		else tap((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), R.id.title, group, false);
	}

	@Test
	public void toriMylistCopyAndMoveReportTheCounts() throws Exception {
		Activity tori = start(NicoidVideoListActivity.class, intent(NicoidVideoListActivity.class, "torimylist").putExtra("type", 9));
		assertEquals(Arrays.asList("公式アニメ 第1話", "5分でわかる電子工作"), waitForRows(tori, R.id.title, 2));
		// The long press selects the first row for the copy.
		tap(list(tori), R.id.title, "公式アニメ 第1話", true);
		press(tori, R.string.copy, "あとで見る");
		waitForToast(s(R.string.videolistapiCopySuccess, 1));

		tap(list(tori), R.id.title, "公式アニメ 第1話", false);
		tap(list(tori), R.id.title, "5分でわかる電子工作", false);
		// Both rows are selected for the move, so the toast carries two counts, one and one, and
		// only the second title leaves the list.
		press(tori, R.string.move, "あとで見る");
		waitForToast(s(R.string.videolistapiMoveSomeSuccess, 1, 1));
		assertEquals(Arrays.asList("公式アニメ 第1話"), rows(list(tori), R.id.title));
	}

	@Test
	public void mylistItemsSelectedAreDeleted() throws Exception {
		Activity mylist = start(NicoidVideoListActivity.class, intent(NicoidVideoListActivity.class, "102").putExtra("type", 5).putExtra("name", "あとで見る"));
		List<String> rows = waitForRows(mylist, R.id.title, 2);
		assertTrue(rows.containsAll(Arrays.asList("猫と一緒にゲーム実況 part2", "猫と一緒にゲーム実況 part1")));
		// A percent sign in a memo must reach the info text unchanged.
		assertTrue(rows(list(mylist), R.id.videoinfo).stream().anyMatch(t -> t.endsWith("続きは100%です"))); // a memo with a percent sign
		// Menu item 1 turns on selection, so the following tap selects a row.
		mylist.onOptionsItemSelected(new RoboMenuItem(1));
		tap(list(mylist), R.id.title, "猫と一緒にゲーム実況 part2", false);
		press(mylist, R.string.delete, null);
		waitForToast(s(R.string.videolistapiDeleteSuccess, 1));
		// The expected list is the earlier rows minus the deleted title, in the same order.
		rows.remove("猫と一緒にゲーム実況 part2");
		assertEquals(rows, rows(list(mylist), R.id.title));
	}

	@Test
	public void favouriteUsersPageByPageOpenAndRemove() throws Exception {
		Activity favs = start(NicoidFavUserActivity.class, intent(NicoidFavUserActivity.class, null));
		ListView l = list(favs);
		// The first page holds 20 users; selecting the last of them makes the screen load the next
		// page, giving a 21st row.
		assertEquals("りく", waitForRows(favs, R.id.title, 20).get(0));
		l.setSelection(19);
		assertEquals("動画工房", waitForRows(favs, R.id.title, 21).get(20));
		tap(l, R.id.title, "動画工房", false);
		Intent page = waitForStart();
		assertEquals(NicoidUserVideoListActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://www.nicovideo.jp/user/1004", page.getDataString());

		tap(l, R.id.title, "りく", true);
		confirm();
		// After the removal the 21 rows drop back to 20.
		waitFor(() -> rows(l, R.id.title).size() == 20);
		assertFalse(rows(l, R.id.title).contains("りく"));
	}

	@Test
	public void usersPageRowsOpenTheUploadsAndThePublicMylists() throws Exception {
		Activity page = start(NicoidUserVideoListActivity.class, intent(NicoidUserVideoListActivity.class, "http://www.nicovideo.jp/user/1001"));
		// The user page lists the uploads row, the public mylist row, then each public mylist by
		// name.
		assertEquals(Arrays.asList(s(R.string.uservideoPostedVideo), s(R.string.uservideoPublicMyList), "お気に入り"),
				waitForRows(page, R.id.title, 3));
		tap(list(page), R.id.title, s(R.string.uservideoPostedVideo), false);
		assertEquals("http://www.nicovideo.jp/user/1001/video", waitForStart().getDataString());
		tap(list(page), R.id.title, "お気に入り", false);
		Intent mylist = waitForStart();
		assertEquals(NicoidVideoListActivity.class.getName(), mylist.getComponent().getClassName());
		assertEquals("http://www.nicovideo.jp/mylist/101", mylist.getDataString());
		// The started intent is itself opened to check that the mylist loads its videos.
		assertTrue(waitForRows(start(NicoidVideoListActivity.class, mylist), R.id.title, 3).contains("新・ねこ踊り 完全版"));
	}

	/** The row of the list on screen whose view id shows text. */
	static View shown(ListView l, int id, String text) {
		// Unlike rows, this searches the child views laid out on screen, so the returned row is
		// the real one whose buttons have listeners.
		for (int i = 0; i < l.getChildCount(); i++) {
			TextView t = (TextView) l.getChildAt(i).findViewById(id);
			if (t != null && t.getText().toString().equals(text)) return l.getChildAt(i);
		}
		fail(text);
		return null;
	}

	static void collect(View view, List<View> views) {
		views.add(view);
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
	}

	/** Picks the item with this title in the popup menu on screen. */
	static void popupItem(Activity a, String title) {
		List<View> views = new ArrayList<View>();
		// A popup menu has its own window, so every window root known to the shadow window manager
		// is searched for a list.
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews()) collect(root, views);
		for (View v : views) {
			if (!(v instanceof ListView)) continue;
			ListView l = (ListView) v;
			for (int i = 0; i < l.getAdapter().getCount(); i++)
				if (String.valueOf(l.getAdapter().getItem(i)).equals(title)) {
					l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getAdapter().getItemId(i));
					return;
				}
		}
		fail(title + " not in the menu");
	}

	@Test
	public void nicorepoEntriesPagesTabsAndTheVideoMenu() throws Exception {
		Activity repo = start(NicoidNicorepoActivity.class, intent(NicoidNicorepoActivity.class, null));
		ListView l = list(repo);
		// R.id.main shows the video and R.id.title the line describing the event.
		assertEquals("公式アニメ 第1話", waitForRows(repo, R.id.main, 10).get(0));
		assertEquals("動画工房 さんが 動画を投稿しました。", rows(l, R.id.title).get(0));
		SimpleDateFormat jst = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		jst.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
		// The entry time is parsed as Tokyo time and formatted with the app's own dateFormat in
		// the default zone, so the check holds whatever time zone the machine uses.
		assertEquals(new SimpleDateFormat(s(R.string.dateFormat)).format(jst.parse("2016-04-01 00:00")), rows(l, R.id.time).get(0));
		// Selecting the tenth row loads the next page, giving 12 entries.
		l.setSelection(9);
		assertEquals("新・ねこ踊り 完全版", waitForRows(repo, R.id.main, 12).get(11));

		l.setSelection(0);
		// Scrolling back and idling lays the first rows out again before shown looks among the
		// children.
		ShadowLooper.idleMainLooper();
		shown(l, R.id.main, "公式アニメ 第1話").findViewById(R.id.infoview).performClick();
		popupItem(repo, s(R.string.popupmenuBackgroundPlay));
		// Background play starts a service, not an activity, carrying the video id and the entry's
		// line as ticker text.
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("so100", play.getStringExtra("url"));
		assertEquals("動画工房 さんが 動画を投稿しました。", play.getStringExtra("tickerText"));

		// Menu item 2 filters to upload entries: six remain, none of them by the logged-in user.
		repo.onOptionsItemSelected(new RoboMenuItem(2));
		waitFor(() -> rows(l, R.id.main).size() == 6);
		for (String t : rows(l, R.id.title)) assertTrue(t, t.endsWith("さんが 動画を投稿しました。") && !t.startsWith("たろう"));
		// the home button (drawer) is no tab: the shown tab stays the disabled one
		repo.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Menu menu = new RoboMenu();
		repo.onCreateOptionsMenu(menu);
		repo.onPrepareOptionsMenu(menu);
		// After the home item the menu still disables tab 2, the one on show, and keeps tab 0
		// enabled.
		assertFalse(menu.findItem(2).isEnabled());
		assertTrue(menu.findItem(0).isEnabled());
	}

	@Test
	public void withoutASessionTheScreensShowTheirFailure() throws Exception {
		// With nologin set no session is made, and each screen shows its own failure text.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("nologin", true).commit();
		Activity groups = start(NicoidMylistGroupActivity.class, intent(NicoidMylistGroupActivity.class, null));
		waitFor(() -> s(R.string.videolistapiGetFail).equals(status(groups)));
		Activity favs = start(NicoidFavUserActivity.class, intent(NicoidFavUserActivity.class, null));
		waitFor(() -> s(R.string.loadvideolistListLoadFail).equals(status(favs)));
		Activity repo = start(NicoidNicorepoActivity.class, intent(NicoidNicorepoActivity.class, null));
		waitFor(() -> s(R.string.nicorepoNotFound).equals(status(repo)));
	}
}
