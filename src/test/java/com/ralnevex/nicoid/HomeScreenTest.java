/*
 * Checks the home screen: which menu rows show for a logged-out user, for a saved login and with
 * Play Services installed, and which screen or dialog each row opens, plus the video-id dialog,
 * the search and settings options, and a sub-screen's drawer. Its static helpers (home, menu,
 * rows, tap, s, grantStorage) are shared with ChromecastTest. tap clicks a row, idles the main
 * looper and returns the activity start Robolectric recorded. That start is null when the row only
 * opened a dialog.
 */
package com.ralnevex.nicoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 2: the home screen, its menu and dialogs, the drawer frame of sub-screens, settings. */
@RunWith(NicoidTestRunner.class)
public class HomeScreenTest {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static String s(int id) {
		return context().getString(id);
	}

	/** The titles of the menu's rows, as shown. */
	static List<String> rows(ListView menu) {
		List<String> titles = new ArrayList<String>();
		// Unlike CommentsNgInfoTest.rows, this counts every adapter row, because the home menu's
		// rows are read from position 0.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			titles.add(((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/** Taps the row with this title and returns the activity that it started, if any. */
	static Intent tap(ListView menu, String title) {
		int position = rows(menu).indexOf(title);
		// A missing title fails here, with the title as the message, rather than clicking row -1.
		assertTrue(title, position >= 0);
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, menu.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
		// Returns null when the row only opened a dialog.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Before
	public void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	static NicoidTopActivity home() {
		return Robolectric.buildActivity(NicoidTopActivity.class).setup().get();
	}

	static ListView menu(NicoidTopActivity home) {
		return (ListView) home.findViewById(R.id.listView1);
	}

	@Test
	public void loggedOutMenuRowsStartTheirScreens() {
		ListView menu = menu(home());
		List<String> rows = rows(menu);
		assertTrue(rows.contains(s(R.string.topmenuVideoSearch)));
		assertTrue(rows.contains(s(R.string.topmenuDeviceHistory)));
		assertFalse(rows.contains(s(R.string.topmenuAccountMyList)));
		assertFalse(rows.contains(s(R.string.topmenuChromecastConnect)));

		Intent ranking = tap(menu, s(R.string.topmenuRanking));
		assertEquals(NicoidRankingActivity.class.getName(), ranking.getComponent().getClassName());
		Intent history = tap(menu, s(R.string.topmenuDeviceHistory));
		assertEquals(NicoidVideoListActivity.class.getName(), history.getComponent().getClassName());
		// The device-history row reuses the video list screen, told apart by type 8.
		assertEquals(8, history.getIntExtra("type", 0));
		assertEquals(NicoidCacheManagerActivity.class.getName(), tap(menu, s(R.string.topmenuCacheList)).getComponent().getClassName());
		Intent login = tap(menu, s(R.string.settingLogin));
		assertEquals(NicoidSetting.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("login", false));
	}

	@Test
	public void accountRowsWithSavedLoginAndCastRowsWithPlayServices() {
		// A saved mail and password with nologin false is what makes the menu show the account
		// rows in place of the login row.
		PreferenceManager.getDefaultSharedPreferences(context()).edit()
				.putString("login_mail", "a@example.com").putString("login_pass", "pw").putBoolean("nologin", false).commit();
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(context().getPackageManager()).installPackage(gms);

		ListView menu = menu(home());
		assertFalse(rows(menu).contains(s(R.string.settingLogin)));
		Intent tori = tap(menu, s(R.string.topmenuAccountToriMyList));
		assertEquals(9, tori.getIntExtra("type", 0));
		assertEquals("torimylist", tori.getDataString());
		assertEquals(NicoidMylistGroupActivity.class.getName(), tap(menu, s(R.string.topmenuAccountMyList)).getComponent().getClassName());
		assertEquals(NicoidChromecastReceiverSelect.class.getName(), tap(menu, s(R.string.topmenuChromecastConnect)).getComponent().getClassName());
	}

	@Test
	public void videoIdDialogChecksInputAndOpensPlayerOrInfo() {
		ListView menu = menu(home());
		// The video-id row opens a dialog, not an activity, so tap returns null.
		assertEquals(null, tap(menu, s(R.string.topmenuInputVideoID)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming with an empty field is refused with a toast.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(s(R.string.topmenuInputVideoNoID), ShadowToast.getTextOfLatestToast());

		tap(menu, s(R.string.topmenuInputVideoID));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("sm9");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NicoidVideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://www.nicovideo.jp/watch/sm9", play.getDataString());

		tap(menu, s(R.string.topmenuInputVideoID));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("sm9");
		// The negative button opens the same id in the info screen instead of the player.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(NicoidVideoInfoActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchRowAndOptionOpenTheSearchDialogAndSettingsOpens() {
		NicoidTopActivity home = home();
		tap(menu(home), s(R.string.topmenuVideoSearch));
		Dialog search = ShadowDialog.getLatestDialog();
		assertTrue(search.isShowing());
		assertNotNull(search.findViewById(R.id.editText1));
		search.dismiss();

		// Menu item 1 opens a new search dialog, separate from the one the row opened.
		shadowOf(home).clickMenuItem(1);
		assertTrue(ShadowDialog.getLatestDialog() != search && ShadowDialog.getLatestDialog().isShowing());

		shadowOf(home).clickMenuItem(2);
		Intent setting = shadowOf(home).getNextStartedActivity();
		assertEquals(NicoidSetting.class.getName(), setting.getComponent().getClassName());
		NicoidSetting settings = Robolectric.buildActivity(NicoidSetting.class, setting).setup().get();
		assertNotNull(settings.findPreference("intent_type"));
		assertNotNull(settings.findPreference("login"));
	}

	/** Runs the drawer's slide to its end, as the frames of a screen would. */
	static void settle(DrawerLayout drawer) {
		// Fifty frames of 20 ms advance one second of looper time. computeScroll moves the
		// drawer's slide on each frame; without it the drawer never reaches its open or closed
		// state.
		for (int frame = 0; frame < 50; frame++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
	}

	@Test
	public void subScreenOpensInsideTheDrawerWithTheMenu() {
		NicoidRankingActivity ranking = Robolectric.buildActivity(NicoidRankingActivity.class).setup().get();
		DrawerLayout drawer = (DrawerLayout) ranking.findViewById(R.id.drawer_layout);
		List<String> drawerRows = rows((ListView) ranking.findViewById(R.id.menu_listview));
		assertTrue(drawerRows.contains(s(R.string.topmenuRanking)));
		assertTrue(drawerRows.contains(s(R.string.topmenuAccountMyList)));

		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		// The home item toggles the drawer, so the second press closes it again.
		ranking.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		ranking.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
	}
}
