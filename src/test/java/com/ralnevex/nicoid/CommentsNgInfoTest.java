/*
 * Tests the player's comment posting, its NG list, the mylist, share, copy and open actions, and
 * the info screen's actions. Each test drives real activities through Robolectric and waits for
 * the app's background work with LoginTest.waitFor and waitForToast. The helpers find views by
 * label, row title or fragment type. Before each test a login is saved in preferences and the
 * cached session is cleared, so the app logs in afresh when a screen needs it. The single player
 * controller is closed by leave, which play also calls before opening another player, so only one
 * player activity lives at a time.
 */
package com.ralnevex.nicoid;

import static com.ralnevex.nicoid.LoginTest.waitFor;
import static com.ralnevex.nicoid.LoginTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 7: posting comments, the NG list, mylist and favourite actions, share/copy/open, the info screen. */
@RunWith(NicoidTestRunner.class)
public class CommentsNgInfoTest extends SiteTest {
	/** たろう (1001), logged in by the app when a screen asks for the session. */
	@Before
	public void login() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// cookieStore and pageHash are static and would otherwise carry the last test's session
		// over.
		NicoidUtils.cookieStore = null;
		NicoidUtils.pageHash = null;
		LoginTest.prefs().edit().putString("login_mail", "taro@example.com").putString("login_pass", "taropass").putBoolean("nologin", false).commit();
	}

	/**
	 * Kept so that leave can run the activity through pause, stop and destroy.
	 */
	private ActivityController<NicoidVideoActivity> player;

	@After
	public void leave() {
		if (player != null) player.pause().stop().destroy();
		player = null;
	}

	static String s(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	static Intent view(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	static Intent waitForStart() throws Exception {
		// A one-slot array lets the lambda keep the intent it polled. Each poll consumes one
		// recorded start, so the intent that ended the wait is the one returned.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	static void confirm() {
		// The looper is idled afterwards so that work the click handler queued has run before the
		// caller checks anything.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the player on the watch link of a video (the host is told the stream's length) and waits until it plays. */
	NicoidVideoFragment play(String id, int seconds) throws Exception {
		leave();
		// The shadow media player has no information for a data source unless it is registered, so
		// the stream URL is given a duration of seconds times 1000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:52862/http://smile-video.nicovideo.jp/smile?m=" + id),
				new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
		player = Robolectric.buildActivity(NicoidVideoActivity.class, view("http://www.nicovideo.jp/watch/" + id)).setup();
		NicoidVideoFragment f = (NicoidVideoFragment) player.get().getSupportFragmentManager().findFragmentById(R.id.videofragment);
		// Returns only once playState reaches 2 and the media player reports playing.
		waitFor(() -> f.playState == 2 && f.mediaPlayer.isPlaying());
		return f;
	}

	/** Taps the tab with this title; the view of its page. */
	View page(NicoidVideoFragment f, int title, Class<?> type) {
		// The tab is found by its label in the title strip, so a renamed string resource changes
		// which tab is hit.
		button(f.rootView.findViewById(R.id.pager_title_strip), s(title)).performClick();
		ShadowLooper.idleMainLooper();
		return page(type);
	}

	View page(Class<?> type) {
		// Null entries in the fragment list are skipped. If no fragment of the type exists, the
		// test fails with the type's name.
		for (Fragment x : player.get().getSupportFragmentManager().getFragments()) if (x != null && x.getClass() == type) return x.getView();
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** The title of each row of a list (its header left out). */
	static List<String> rows(ListView l) {
		List<String> t = new ArrayList<String>();
		// The adapter's count includes the header rows, so starting at the header count leaves
		// them out.
		for (int i = l.getHeaderViewsCount(); i < l.getAdapter().getCount(); i++) t.add(text(l.getAdapter().getView(i, null, l), R.id.title));
		return t;
	}

	static void longPress(ListView l, String title) {
		// The position in rows plus the header count gives the position in the adapter.
		int i = rows(l).indexOf(title) + l.getHeaderViewsCount();
		l.getOnItemLongClickListener().onItemLongClick(l, null, i, l.getAdapter().getItemId(i));
		ShadowLooper.idleMainLooper();
	}

	/** The button (or tab) with this label. */
	static TextView button(View root, String label) {
		List<View> all = new ArrayList<View>();
		LoginTest.collect(root, all);
		// The first TextView whose text equals the label wins; buttons are TextViews too, so
		// buttons and tab titles both match.
		for (View b : all) if (b instanceof TextView && ((TextView) b).getText().toString().equals(label)) return (TextView) b;
		throw new AssertionError("no button " + label);
	}

	static View dialogView() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	@Test
	public void commentPostedWithThePickedCommandComesBackInTheNextFetch() throws Exception {
		View menu = page(play("sm2400", 1475), R.string.playerMenu, NicoidVideoPlayerMenuFragment.class);
		EditText command = (EditText) menu.findViewById(R.id.command);
		// A touch that ends on the command field opens the command picker dialog.
		command.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		ViewGroup picker = (ViewGroup) ((ViewGroup) dialogView()).getChildAt(0);
		((SeekBar) picker.getChildAt(2)).setProgress(4); // colour: yellow
		((ViewGroup) ((ViewGroup) picker.getChildAt(3)).getChildAt(0)).getChildAt(0).performClick(); // size: big
		((ViewGroup) ((ViewGroup) picker.getChildAt(5)).getChildAt(2)).getChildAt(0).performClick(); // position: shita
		confirm();
		// The picked position, colour and size are written into the field in that order.
		assertEquals("shita yellow big", command.getText().toString());

		View post = button(menu, s(R.string.playremenuCommentPost));
		// With the comment field still empty, posting is refused with a toast.
		post.performClick();
		assertEquals(s(R.string.playremenuCommentPostNoInput), ShadowToast.getTextOfLatestToast());
		((EditText) menu.findViewById(R.id.comment)).setText("テスト投稿");
		post.performClick();
		waitForToast(s(R.string.videoapiCommentPostSuccess));

		Comment posted = null;
		// Opening the player again fetches the comments anew; the last comment with the posted
		// text is kept.
		for (Comment c : play("sm2400", 1475).commentPanel.getComments()) if ("テスト投稿".equals(c.text)) posted = c;
		assertEquals("184  shita yellow big", posted.mail);
		assertEquals("1001", posted.userId);
	}

	@Test
	public void commentPostWithoutLoginIsRefused() throws Exception {
		LoginTest.prefs().edit().putBoolean("nologin", true).commit();
		View menu = page(play("sm1500", 254), R.string.playerMenu, NicoidVideoPlayerMenuFragment.class);
		((EditText) menu.findViewById(R.id.comment)).setText("テスト投稿");
		button(menu, s(R.string.playremenuCommentPost)).performClick();
		assertEquals(s(R.string.playerNotLogin), ShadowToast.getTextOfLatestToast());
	}

	/** The comments the comment tab lists. */
	static List<String> feed(NicoidVideoFragment f) {
		List<String> l = new ArrayList<String>();
		for (Comment c : f.commentPanel.ngManager.feedAdapter.comments) l.add(c.text);
		return l;
	}

	@Test
	public void ngEntriesAddedFromACommentAndTheNgTabFilterTheCommentsAndOneIsDeleted() throws Exception {
		NicoidVideoFragment f = play("sm1500", 254);
		ListView comments = (ListView) page(f, R.string.comment, NicoidCommentListFragment.class).findViewById(R.id.listView1);
		// Comments are set again after the tab has opened, so the list fragment is filled.
		f.commentPanel.player.setcomm(f.commentPanel.getComments()); // the comments set once more, with the tab open
		ShadowLooper.idleMainLooper();
		// The list shows feedAdapter through a header wrapper; assertSame proves that NG edits
		// reach the adapter on screen.
		assertSame(f.commentPanel.ngManager.feedAdapter, ((HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter()); // NG edits reach the list shown
		assertEquals(Arrays.asList("朝に聞きたい"), feed(f)); // きれい: its poster is an NG id of the user
		longPress(comments, "朝に聞きたい");
		Spinner type = (Spinner) dialogView().findViewById(R.id.spinner1);
		// Spinner position 2 is the poster-id type, which fills the field with the poster's id,
		// 1002.
		type.getOnItemSelectedListener().onItemSelected(type, null, 2, 2); // the poster's id
		assertEquals("1002", ((EditText) dialogView().findViewById(R.id.editText1)).getText().toString());
		confirm();
		waitFor(() -> feed(f).isEmpty());

		// Row 0 is the header, whose button1 opens the NG tab.
		comments.getAdapter().getView(0, null, comments).findViewById(R.id.button1).performClick(); // the NG tab
		ShadowLooper.idleMainLooper();
		ListView ng = (ListView) page(NicoidNGListFragment.class).findViewById(R.id.listView1);
		assertEquals(Arrays.asList("きたー", "Xq9m2LpA0rT", "red", "1002"), rows(ng));
		longPress(ng, "Xq9m2LpA0rT");
		confirm();
		waitFor(() -> feed(f).equals(Arrays.asList("きれい")));
		assertEquals(Arrays.asList("きたー", "red", "1002"), rows(ng));

		// An entry of spaces is accepted and listed but filters nothing, while the "184" entry
		// added after it still empties the feed.
		addCommand(ng, " "); // spaces only: skipped, the entries after it still apply
		waitFor(() -> rows(ng).contains(" "));
		addCommand(ng, "184");
		waitFor(() -> feed(f).isEmpty());
		addCommand(ng, "184"); // the site refuses a second one
		waitForToast(s(R.string.ngapiAddFail));
		f.commentPanel.ngManager.loadNgList(); // the site keeps them
		List<String> kept = new ArrayList<String>();
		// Each kept entry is its kind number followed by its source, so "21002" is kind 2 with
		// source 1002.
		for (NgEntry e : NgManager.getNgList()) kept.add(e.kind + e.source);
		assertEquals(Arrays.asList("0きたー", "1red", "21002", "1 ", "1184"), kept);
	}

	/** The NG tab's add button, with the type command. */
	static void addCommand(ListView ng, String source) {
		// Row 0 of the NG list is its header, whose button opens the add dialog; spinner position
		// 1 is the command type.
		ng.getAdapter().getView(0, null, ng).findViewById(R.id.button1).performClick();
		Spinner type = (Spinner) dialogView().findViewById(R.id.spinner1);
		type.getOnItemSelectedListener().onItemSelected(type, null, 1, 1);
		((EditText) dialogView().findViewById(R.id.editText1)).setText(source);
		confirm();
	}

	@Test
	public void playerMenuSharesCopiesOpensAndAddsToMylists() throws Exception {
		View menu = page(play("sm2400", 1475), R.string.playerMenu, NicoidVideoPlayerMenuFragment.class);
		button(menu, s(R.string.playremenuShare)).performClick();
		Intent share = waitForStart();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("猫と一緒にゲーム実況 part1 http://nico.ms/sm2400 #nicoid #sm2400", share.getStringExtra(Intent.EXTRA_TEXT));
		button(menu, s(R.string.playremenuInfoCopy)).performClick();
		// The third item of the copy dialog copies the title with the short link.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("猫と一緒にゲーム実況 part1 http://nico.ms/sm2400", clip.getPrimaryClip().getItemAt(0).getText().toString());
		button(menu, s(R.string.playremenuOtherApp)).performClick();
		Intent chooser = waitForStart();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a view intent for the watch page.
		assertEquals("http://www.nicovideo.jp/watch/sm2400", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

		button(menu, s(R.string.playremenuToriMylist)).performClick();
		confirm();
		waitForToast(s(R.string.videoapiToriMyListAdded));
		// The mylist dialog appears only after the groups load, so the wait checks for a dialog
		// other than the one captured here.
		android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		button(menu, s(R.string.playremenuMyList)).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		confirm(); // the first group, お気に入り
		waitForToast(s(R.string.videoapiMyListAdded, "お気に入り"));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The info screen of sm4000 (uploader はなこ, 1002), once the loader has shown its fragment. */
	static NicoidVideoInfoActivity info() throws Exception {
		// setClass makes the view intent explicit for the info activity.
		NicoidVideoInfoActivity a = Robolectric.buildActivity(NicoidVideoInfoActivity.class,
				view("http://www.nicovideo.jp/watch/sm4000").setClass(RuntimeEnvironment.getApplication(), NicoidVideoInfoActivity.class)).setup().get();
		// The fragment is swapped in by a loader, so the wait needs both the fragment type and its
		// view.
		waitFor(() -> {
			Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.videofragment);
			return f instanceof NicoidVideoInfoFragment && f.getView() != null;
		});
		return a;
	}

	/**
	 * Opens the link to url in a text view as its touch handler does (the host's text layout maps no touch point
	 * to a character of a line that ends in a line break, so the point is not computed).
	 */
	static void tapLink(TextView tv, String url) {
		// The first span whose URL matches is opened through the movement method, as a touch would
		// open it.
		Spannable sp = (Spannable) tv.getText();
		for (URLSpan u : sp.getSpans(0, sp.length(), URLSpan.class)) if (u.getURL().equals(url)) {
			((UrlClickMovementMethod) tv.getMovementMethod()).openUrl(u.getURL());
			return;
		}
		throw new AssertionError(url + " not linked in " + tv.getText());
	}

	@Test
	public void infoScreenShowsTheVideoAndOpensTagUploaderAndLinks() throws Exception {
		// These saved search settings are what give the tag search below its view_counter desc
		// order, its start_time filter and its upper bound of 300.
		LoginTest.prefs().edit().putInt("search_Sort", 2).putInt("search_Date", 3).putInt("search_Time", 1).commit();
		NicoidVideoInfoActivity a = info();
		View v = a.findViewById(R.id.videofragment);
		assertEquals("雨の日の作業用BGM 1時間", text(v, R.id.title));
		assertEquals(s(R.string.videoinfoInfoStatusText, "45,300", "1,010", "6,021"), text(v, R.id.status));
		assertEquals(s(R.string.videoinfoInfoPostedTime, "2019/06/15 22:30"), text(v, R.id.time));
		assertTrue(text(v, R.id.description).startsWith("雨音とピアノを1時間。"));
		assertEquals("はなこ", text(v, R.id.username));
		ViewGroup tags = (ViewGroup) v.findViewById(R.id.taglist);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tags.getChildCount(); i++) names.add(((Button) tags.getChildAt(i)).getText().toString());
		assertEquals(Arrays.asList("作業用BGM", "雨", "環境音"), names);

		tags.getChildAt(1).performClick(); // a tag: the tag search with the saved sort, upload date and length
		Intent search = waitForStart();
		assertEquals(NicoidVideoListActivity.class.getName(), search.getComponent().getClassName());
		// The search's data is "search:" followed by the query as JSON.
		JSONObject q = new JSONObject(search.getDataString().substring("search:".length()));
		assertEquals("雨 tag view_counter desc", q.getString("query") + " " + q.getString("type") + " " + q.getString("sort_by") + " " + q.getString("order"));
		assertEquals("start_time", q.getJSONArray("filters").getJSONObject(0).getString("field"));
		assertEquals(300, q.getJSONArray("filters").getJSONObject(1).getInt("to"));

		v.findViewById(R.id.userinfo).performClick(); // the uploader: the user's videos
		// The negative button of the uploader dialog opens the user's videos.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent user = waitForStart();
		assertEquals(NicoidUserVideoListActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("http://www.nicovideo.jp/user/1002/video", user.getDataString());

		TextView d = (TextView) v.findViewById(R.id.description);
		// The second column is the activity each link must open; null means the started intent
		// carries no component.
		String[][] links = {{"http://www.nicovideo.jp/watch/sm1500", NicoidVideoInfoActivity.class.getName()},
				{"http://www.nicovideo.jp/mylist/201", NicoidVideoListActivity.class.getName()},
				{"http://www.nicovideo.jp/user/1002", NicoidUserVideoListActivity.class.getName()},
				{"http://www.nicovideo.jp/search/rain", null}};
		for (String[] link : links) {
			tapLink(d, link[0]);
			Intent i = waitForStart();
			assertEquals(link[0], i.getDataString());
			assertEquals(link[1], i.getComponent() == null ? null : i.getComponent().getClassName());
		}
	}

	@Test
	public void infoMenuPlaysHandsOverAndCaches() throws Exception {
		NicoidVideoInfoActivity a = info();
		button(a.findViewById(R.id.toolbar), s(R.string.videoinfoPlay)).performClick();
		Intent play = waitForStart();
		assertEquals(NicoidVideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://www.nicovideo.jp/watch/sm4000", play.getDataString());
		assertEquals("雨の日の作業用BGM 1時間", play.getBundleExtra("infodata").getString("videoTitle"));

		for (boolean background : new boolean[] {false, true}) {
			a.onOptionsItemSelected(new RoboMenuItem(background ? R.string.playremenuPlayBackground : R.string.popupmenuPopup));
			Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(NicoidPopupViewService.class.getName(), popup.getComponent().getClassName());
			assertEquals("sm4000", popup.getStringExtra("url"));
			// The default is the opposite of what is expected, so a missing extra fails for either
			// value.
			assertEquals(background, popup.getBooleanExtra("isBackgroundPlay", !background));
		}

		a.onOptionsItemSelected(new RoboMenuItem(R.string.popupmenuGetCache));
		// Caching asks for confirmation first, and only then starts the download service.
		confirm();
		Intent cache = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NicoidDownloadCache.class.getName(), cache.getComponent().getClassName());
		assertEquals("sm4000", cache.getStringExtra("id"));
	}

	@Test
	public void infoMenuAddsToMylistsAndFavouritesOnceEach() throws Exception {
		NicoidVideoInfoActivity a = info();
		// The first add succeeds and the second gets the site's already-registered message.
		// Waiting for busy to clear keeps the next action from running into the previous one.
		for (String toast : new String[] {s(R.string.videoapiToriMyListAdded), "既に登録されています。"}) {
			a.onOptionsItemSelected(new RoboMenuItem(R.string.playremenuToriMylist));
			confirm();
			waitForToast(toast);
			waitFor(() -> !a.videoActions.busy);
		}
		for (String toast : new String[] {s(R.string.videoapiMyListAdded, "あとで見る"), "既に登録されています。"}) {
			android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			a.onOptionsItemSelected(new RoboMenuItem(R.string.playremenuMyList));
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			View form = dialogView();
			Spinner groups = (Spinner) form.findViewById(R.id.spinner1);
			// Group 1 is picked, and the toast must name that group.
			assertEquals("あとで見る", groups.getAdapter().getItem(1));
			groups.getOnItemSelectedListener().onItemSelected(groups, null, 1, 1);
			((EditText) form.findViewById(R.id.editText1)).setText("雨の日に");
			confirm();
			waitForToast(toast);
			waitFor(() -> !a.videoActions.busy);
		}

		View fav = a.findViewById(R.id.userfavbutton);
		assertTrue(fav.isEnabled());
		fav.performClick();
		confirm();
		waitForToast(s(R.string.videoapiUserFavSuccess));
		// Once the favourite has been added, the button is disabled so it cannot be sent twice.
		assertFalse(fav.isEnabled());
	}
}
