/*
 * Logs in through the settings screen's login dialog against the site served to the tests, then
 * checks what default preferences keep (save_cookie, login_mail, nologin) and how a saved session
 * is reused or renewed. It extends SiteTest, whose waitFor and waitForToast poll until background
 * login work has finished. collect and loginForm walk the latest dialog's view tree, and
 * typeAndLogin fills and submits it. OfflineCacheTest reuses collect and waitFor.
 */
package com.ralnevex.nicoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Issue 3: logging in through the settings' dialog against the site stand-in, and reusing the session. */
@RunWith(NicoidTestRunner.class)
public class LoginTest extends SiteTest {
	@Before
	public void grantStorage() {
		// Reuses the home screen test's storage grant so these activities start with the same
		// permissions.
		new HomeScreenTest().grantStorage();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Depth first, parent before children, so views come out in layout order.
	 */
	static void collect(View view, List<View> views) {
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
		}
	}

	/** The login dialog's views: mail field, password field, close and login buttons. */
	static List<View> loginForm() {
		List<View> all = new ArrayList<View>(), form = new ArrayList<View>();
		collect(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), all);
		// Keeps only edit fields and buttons in tree order; the indices typeAndLogin uses depend
		// on that order.
		for (View v : all) if (v instanceof EditText || v instanceof Button) form.add(v);
		return form;
	}

	static List<View> typeAndLogin(String mail, String pass) {
		List<View> form = loginForm();
		((EditText) form.get(0)).setText(mail);
		((EditText) form.get(1)).setText(pass);
		// Index 3 is the login button; the login runs off the main thread, so callers wait for its
		// toast.
		form.get(3).performClick();
		return form;
	}

	@Test
	public void loginFromTheHomeRowSavesTheSessionAndShowsTheAccountRows() throws Exception {
		ActivityController<NicoidTopActivity> home = Robolectric.buildActivity(NicoidTopActivity.class).setup();
		// tap returns the intent the home row started; home is paused here and resumed after
		// login, so it rebuilds its menu with the account rows.
		Intent login = HomeScreenTest.tap(HomeScreenTest.menu(home.get()), HomeScreenTest.s(R.string.settingLogin));
		home.pause();
		Robolectric.buildActivity(NicoidSetting.class, login).setup();
		typeAndLogin("taro@example.com", "taropass");
		waitForToast(HomeScreenTest.s(R.string.settingSave));

		// The saved cookie holds a session for this account, marked by user_session_1001_, and
		// nologin is cleared.
		assertTrue(prefs().getString("save_cookie", "").contains("user_session=user_session_1001_"));
		assertFalse(prefs().getBoolean("nologin", true));
		home.resume();
		ListView menu = HomeScreenTest.menu(home.get());
		assertTrue(HomeScreenTest.rows(menu).contains(HomeScreenTest.s(R.string.topmenuAccountMyList)));
	}

	@Test
	public void wrongPasswordShowsTheFailureAndSavesNothing() throws Exception {
		// Starting settings with login=true opens the login dialog directly.
		Robolectric.buildActivity(NicoidSetting.class, new Intent().putExtra("login", true)).setup();
		typeAndLogin("taro@example.com", "wrong");
		waitForToast(HomeScreenTest.s(R.string.settingLoginFail));
		// A failed login stores neither the cookie nor the mail.
		assertNull(prefs().getString("save_cookie", null));
		assertNull(prefs().getString("login_mail", null));
	}

	@Test
	public void twoStepUserIsAskedForTheCodeAndGetsInWithIt() throws Exception {
		Robolectric.buildActivity(NicoidSetting.class, new Intent().putExtra("login", true)).setup();
		final List<View> form = typeAndLogin("hanako@example.com", "hanako-pass");
		// A second step resets the form: the login button is enabled again and the mail field is
		// emptied for the code, while nothing is stored yet.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return form.get(3).isEnabled() && ((EditText) form.get(0)).getText().length() == 0;
			}
		});
		assertNull(prefs().getString("login_mail", null));
		((EditText) form.get(0)).setText("246810");
		form.get(3).performClick();
		waitForToast(HomeScreenTest.s(R.string.settingSave));
		assertEquals("hanako@example.com", prefs().getString("login_mail", null));
		assertTrue(prefs().getString("save_cookie", "").contains("user_session=user_session_1002_"));
	}

	@Test
	public void savedSessionIsReusedWhileAcceptedAndRenewedWhenNot() throws Exception {
		// A stale cookie together with stored credentials: getCookieStore must see that the site
		// no longer accepts it and log in again.
		prefs().edit().putString("login_mail", "jiro@example.com").putString("login_pass", "じろう2007")
				.putBoolean("nologin", false).putString("save_cookie", "user_session=forgotten; ").commit();
		NicoidUtils.getCookieStore(RuntimeEnvironment.getApplication());
		String renewed = prefs().getString("save_cookie", "");
		assertTrue(renewed.contains("user_session=user_session_1003_"));
		String hash = NicoidUtils.getPageHash(RuntimeEnvironment.getApplication());
		// The page hash starts with the user number of the renewed session.
		assertTrue(hash.startsWith("1003-"));

		NicoidUtils.getCookieStore(RuntimeEnvironment.getApplication());
		// A second call with the accepted cookie leaves it unchanged, so no new login happens.
		assertEquals(renewed, prefs().getString("save_cookie", ""));
		assertNotEquals("user_session=forgotten; ", renewed);
	}

	@Test
	public void anExpiredSessionIsRenewedThoughTheSiteKeepsTheConnectionOpen() throws Exception {
		prefs().edit().putString("login_mail", "jiro@example.com").putString("login_pass", "じろう2007")
				.putBoolean("nologin", false).putString("save_cookie", "user_session=forgotten; ").commit();
		// Runs on its own thread with a ten second join, so a hang fails the assertion instead of
		// blocking the test run.
		Thread check = new Thread(() -> NicoidUtils.getCookieStore(RuntimeEnvironment.getApplication()));
		check.start();
		check.join(10000);
		assertFalse(check.isAlive());
		assertTrue(prefs().getString("save_cookie", "").contains("user_session=user_session_1003_"));
	}
}
