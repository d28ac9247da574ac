package com.ralnevex.nicoid;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Tests on the site stand-in: it runs for the test class; loader threads are waited for. */
public abstract class SiteTest {
	@BeforeClass
	public static void startSite() throws Exception {
		site.SiteServer.start();
	}

	@AfterClass
	public static void stopSite() {
		site.SiteServer.stop();
	}

	/** Runs the main looper until the condition holds, for at most 10 s of loader work. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Each round checks the 10 s deadline, idles the main looper so that posted results are
		// delivered, then sleeps 20 ms. A timeout fails with the latest toast quoted.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out, last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	static void waitForToast(final String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
