/*
 * Drives the app's screens under Robolectric to check how watch links from other apps are routed,
 * how the link-handling, language, licence and ad-removal settings behave, how the purchase screen
 * reports and records the ad-removal purchase, and what the logger and finish screens do.
 * hostParts grants storage, registers a binder for the billing bind intent and clears the cached
 * ad flag. unpaid empties the purchased SKUs, clears the flag again and restores the default
 * locale, so every test starts unpaid and in the original language. The static helpers handlers,
 * settings, tap and choose are also called from OfflineCacheTest. next idles the main looper
 * before reading the next started activity.
 */
package com.ralnevex.nicoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevex.nicoid.intent.NicoidIntentSelect;
import com.ralnevex.nicoid.intent.NicoidPopupViewActivityIntent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Issue 10: watch links from other apps, the remaining settings, the ad-removal purchase, logger and finish screens. */
@RunWith(NicoidTestRunner.class)
public class LinksSettingsBillingTest {
	/**
	 * The query after the id must not change routing; the first test expects this long form and
	 * the short nico.ms form to resolve to the same handlers.
	 */
	static final String LINK = "https://www.nicovideo.jp/watch/sm9?from=1";
	final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	/**
	 * Default preferences that the settings screen writes; tests read intent_type, app_lang and
	 * rma from here.
	 */
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	/**
	 * Captured when the instance is created, so unpaid() can undo the locale change that choosing
	 * app_lang makes.
	 */
	final Locale locale = Locale.getDefault();

	@Before
	public void hostParts() {
		// Granted up front so activities that check write access find it already held.
		app.grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the host's part: the Play Store's billing service answers the app's bind with the stand-in
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Any bindService with an intent matching bind now connects to this component and binder;
		// purchaseScreen depends on this to see a non-null billingService.
		app.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), new Binder());
		// Null drops the cached ad-removal answer, so banner code asks again instead of reusing a
		// value left by an earlier test.
		NicoidUtils.setAdRemoved(null);
	}

	@After
	public void unpaid() {
		// The purchased SKU set is static, so a purchase added by one test would otherwise make
		// later tests look paid.
		IInAppBillingService.Stub.testPurchasedSkus.clear();
		NicoidUtils.setAdRemoved(null);
		Locale.setDefault(locale);
	}

	static Intent view(String url) {
		// The BROWSABLE category matches what a browser sends, so only activities whose filters
		// accept browsable links resolve.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
	}

	/** The app's activities that the system would offer for this link. */
	static List<String> handlers(String url) {
		List<String> names = new ArrayList<String>();
		// Collects class names of the activities that resolve; enabling or disabling components
		// from settings shows up directly in this list, and an empty list means none accepts the
		// link.
		for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view(url), 0)) names.add(r.activityInfo.name);
		return names;
	}

	Intent next() {
		// Posted work runs first; an activity start that the code posts to the looper would
		// otherwise not be recorded yet.
		ShadowLooper.idleMainLooper();
		return app.getNextStartedActivity();
	}

	static NicoidSetting settings() {
		// setup() takes the activity through create, start and resume, so its preference list
		// exists when tap reads it.
		return Robolectric.buildActivity(NicoidSetting.class).setup().get();
	}

	/** Taps the settings row of this preference, as a user would. */
	static void tap(NicoidSetting s, String key) {
		// Idling first lets the preference list finish binding, so the adapter holds every row.
		ShadowLooper.idleMainLooper();
		ListView list = s.getListView();
		Preference p = s.findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by identity with the Preference object, so header rows or other
			// items never match by accident.
			if (list.getAdapter().getItem(i) == p) {
				// performItemClick goes through the list's own click handling, so the screen's
				// preference logic runs, such as opening a list dialog or starting an intent.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// A key that never appears among the rows fails the test with the key as the message.
		throw new AssertionError(key);
	}

	/** Picks entry `index` in the list preference's dialog. */
	static void choose(NicoidSetting s, String key, int index) {
		tap(s, key);
		// The index is the entry position in the dialog; the tests below expect the stored value
		// to be that index as a string, so index 2 stores "2".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void watchLinkOpensChooserWhoseButtonsOpenTheirTargets() {
		// By default only the chooser accepts the long link, and the short nico.ms link resolves
		// to exactly the same list.
		assertEquals(Collections.singletonList(NicoidIntentSelect.class.getName()), handlers(LINK));
		assertEquals(handlers(LINK), handlers("http://nico.ms/sm9"));

		Activity chooser = Robolectric.buildActivity(NicoidIntentSelect.class, view("http://nico.ms/sm9")).setup().get();
		// The content root holds a box: child 0 is the id label, child 1 a row of buttons.
		ViewGroup box = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup row = (ViewGroup) box.getChildAt(1);
		// The id sm9 is taken from the short link's path.
		assertEquals("sm9", ((TextView) box.getChildAt(0)).getText().toString());

		// Tapping the id label hands the link to other apps: a system chooser wrapping a view
		// intent whose link is rewritten to the canonical watch URL, and the chooser screen
		// finishes.
		box.getChildAt(0).performClick();
		Intent other = next();
		assertEquals(Intent.ACTION_CHOOSER, other.getAction());
		assertEquals("http://www.nicovideo.jp/watch/sm9", ((Intent) other.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		assertTrue(chooser.isFinishing());
		// The row's buttons in order are play, info and popup; play carries the canonical URL and
		// the intentselect flag.
		row.getChildAt(0).performClick();
		Intent play = next();
		assertEquals(NicoidVideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("http://www.nicovideo.jp/watch/sm9", play.getDataString());
		assertTrue(play.getBooleanExtra("intentselect", false));
		row.getChildAt(1).performClick();
		assertEquals(NicoidVideoInfoActivity.class.getName(), next().getComponent().getClassName());
		row.getChildAt(2).performClick();
		// Popup is started as a service, not an activity, and receives only the bare id in its url
		// extra.
		Intent popup = app.getNextStartedService();
		assertEquals(NicoidPopupViewService.class.getName(), popup.getComponent().getClassName());
		assertEquals("sm9", popup.getStringExtra("url"));
	}

	@Test
	public void linkWithoutVideoIdIsRejectedAndMissingLinkFallsBack() {
		// A watch path whose id is abc gets the invalidURL toast and the screen finishes.
		Activity bad = Robolectric.buildActivity(NicoidIntentSelect.class, view("http://www.nicovideo.jp/watch/abc")).setup().get();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalidURL), ShadowToast.getTextOfLatestToast());
		assertTrue(bad.isFinishing());
		// an explicit start without a link: the code's own fallback id
		Activity none = Robolectric.buildActivity(NicoidIntentSelect.class, new Intent()).setup().get();
		// Unlike a bad link, a missing link leaves the chooser open.
		assertFalse(none.isFinishing());
	}

	@Test
	public void intentTypeEnablesExactlyTheNamedHandler() {
		NicoidSetting s = settings();
		String[] named = {NicoidIntentSelect.class.getName(), "com.ralnevex.nicoid.intent.NicoidVideoActivityIntent",
				"com.ralnevex.nicoid.intent.NicoidVideoInfoActivityIntent", NicoidPopupViewActivityIntent.class.getName()};
		// The order 1, 2, 3, 0, 3 visits every value, returns to 0 and repeats 3, so each choice
		// must also disable the handler chosen before; named[type] is then the only handler, e.g.
		// type 0 leaves only NicoidIntentSelect.
		for (int type : new int[] {1, 2, 3, 0, 3}) {
			choose(s, "intent_type", type);
			assertEquals(String.valueOf(type), prefs.getString("intent_type", null));
			assertEquals(Collections.singletonList(named[type]), handlers(LINK));
		}
		// the popup alias takes the link: it hands the id to the popup service and closes
		Activity alias = Robolectric.buildActivity(NicoidPopupViewActivityIntent.class, view("http://nico.ms/so12?x")).setup().get();
		// From nico.ms/so12?x the query is dropped and only so12 is passed on.
		assertEquals("so12", app.getNextStartedService().getStringExtra("url"));
		assertTrue(alias.isFinishing());
	}

	@Test
	public void languageAppliesAndRestartsHomeInIt() {
		Locale[] locales = {Locale.JAPAN, Locale.US, Locale.TAIWAN};
		String[][] words = {{"ランキング", "表示言語"}, {"Ranking", "Display language"}, {"排行榜", "顯示語言"}};
		// The order 1, 2, 0 ends back on index 0, so switching back is checked too; locales[lang]
		// and words[lang] hold the expected locale, first home row and setting title for that
		// choice.
		for (int lang : new int[] {1, 2, 0}) {
			choose(settings(), "app_lang", lang);
			assertEquals(String.valueOf(lang), prefs.getString("app_lang", null));
			// The default locale changes as soon as the entry is chosen, before any screen is
			// rebuilt.
			assertEquals(locales[lang], Locale.getDefault());
			Intent home = next();
			assertEquals(NicoidTopActivity.class.getName(), home.getComponent().getClassName());
			// Home is restarted with CLEAR_TOP; building it from that intent checks that its
			// resources now use the new locale.
			assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			NicoidTopActivity top = Robolectric.buildActivity(NicoidTopActivity.class, home).setup().get();
			assertEquals(locales[lang], top.getResources().getConfiguration().locale);
			assertEquals(words[lang][0], HomeScreenTest.rows(HomeScreenTest.menu(top)).get(0));
			// A freshly built settings screen shows its own row title in the chosen language.
			assertEquals(words[lang][1], settings().findPreference("app_lang").getTitle().toString());
		}
	}

	@Test
	public void licenceAndVersionShowAndRemoveAdsOpensPurchase() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// A package with this name is installed before the settings screen is built; the
		// remove_ad_option tap below is then expected to start the purchase screen.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		NicoidSetting s = settings();
		assertEquals("Version.1.0", s.findPreference("info").getTitle().toString());
		tap(s, "license");
		// The licence row opens a dialog that is showing and titled with the licence string.
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(licence.isShowing());
		assertEquals(s.getString(R.string.settingLicense), shadowOf(licence).getTitle().toString());
		tap(s, "remove_ad_option");
		assertEquals(NicoidInAppBillingActivity.class.getName(), next().getComponent().getClassName());
	}

	NicoidInAppBillingActivity purchaseScreen() {
		NicoidInAppBillingActivity bill = Robolectric.buildActivity(NicoidInAppBillingActivity.class).setup().get();
		// Idling lets the service connection callback run; billingService is set only then, and
		// the buttons used by the tests need it.
		ShadowLooper.idleMainLooper();
		assertNotNull(bill.billingService);
		return bill;
	}

	static int banners(Activity home) {
		// Counts children of the ad container: 1 means one banner is shown, 0 none.
		return ((LinearLayout) home.findViewById(R.id.adLayout)).getChildCount();
	}

	@Test
	public void unpaidServiceReportsBuyErrorAndFindsNoPurchase() {
		NicoidInAppBillingActivity bill = purchaseScreen();
		// With no SKU bought, both the buy button and the restore button end in an error toast.
		bill.findViewById(R.id.button1).performClick();
		assertEquals("購入処理開始時にエラーが発生しました", ShadowToast.getTextOfLatestToast());
		bill.findViewById(R.id.button2).performClick();
		assertEquals("購入情報を確認できませんでした", ShadowToast.getTextOfLatestToast());
		// the buy screen coming back without data (e.g. cancelled) counts as unpaid
		bill.onActivityResult(25252, Activity.RESULT_CANCELED, null);
		assertEquals("購入をキャンセルしました", ShadowToast.getTextOfLatestToast());
		// Nothing is recorded: the rma preference and the ad flag stay false and the home screen
		// keeps its one banner.
		assertFalse(prefs.getBoolean("rma", false));
		assertFalse(NicoidUtils.isAdRemoved());
		assertEquals(1, banners(HomeScreenTest.home()));
	}

	@Test
	public void restoredPurchaseRemovesBannersAndIsKept() {
		// With the ad-removal SKU listed as bought, the restore tap below succeeds.
		IInAppBillingService.Stub.testPurchasedSkus.add("nicoid_remove_ad");
		purchaseScreen().findViewById(R.id.button2).performClick();
		assertEquals("復元しました", ShadowToast.getTextOfLatestToast());
		// Restore stores rma, returns to the home screen and that screen shows no banner.
		assertTrue(prefs.getBoolean("rma", false));
		assertEquals(NicoidTopActivity.class.getName(), next().getComponent().getClassName());
		assertEquals(0, banners(HomeScreenTest.home()));
		// a new start: the banner code's own check asks the billing service again and finds the purchase
		NicoidUtils.setAdRemoved(null);
		// While the asynchronous check is running no banner is shown; after idling the check has
		// set the flag to true and still none appears.
		assertEquals(0, banners(HomeScreenTest.home()));
		ShadowLooper.idleMainLooper();
		assertTrue(NicoidUtils.isAdRemoved());
		assertEquals(0, banners(HomeScreenTest.home()));
	}

	@Test
	public void keptSettingAloneDoesNotPassTheCheck() {
		// rma is stored as true while no SKU is bought.
		prefs.edit().putBoolean("rma", true).commit();
		assertEquals(0, banners(HomeScreenTest.home())); // no banner while the service is asked
		ShadowLooper.idleMainLooper();
		// The billing service's answer wins over the stored flag: ads are not removed and the
		// banner comes back.
		assertFalse(NicoidUtils.isAdRemoved());
		assertEquals(1, banners(HomeScreenTest.home()));
	}

	@Test
	public void loggerShowsAppendedLinesAndFinishClosesAtOnce() {
		// Lines appended before the screen opens are what it shows.
		NicoidLogger.append("first line");
		NicoidLogger.append("second line");
		Activity log = Robolectric.buildActivity(NicoidLogger.class, new Intent(RuntimeEnvironment.getApplication(), NicoidLogger.class)).setup().get();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) log.findViewById(android.R.id.content)).getChildAt(0);
		TextView text = (TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
		// The newest line comes first and every line ends with a newline.
		assertTrue(text.getText().toString().startsWith("second line\nfirst line\n"));
		// Only create() runs: the finish screen finishes inside onCreate and starts no other
		// activity.
		Activity finish = Robolectric.buildActivity(NicoidActivityFinish.class, new Intent(RuntimeEnvironment.getApplication(), NicoidActivityFinish.class)).create().get();
		assertTrue(finish.isFinishing());
		assertNull(app.getNextStartedActivity());
	}
}
