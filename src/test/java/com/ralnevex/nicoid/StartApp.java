package com.ralnevex.nicoid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example (README): starts the site stand-in, launches the manifest's launcher activity under Robolectric, the
 * host, prints the rows of its menu and saves a screenshot of its window to target/start.png.
 */
@RunWith(NicoidTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * The host's part: Robolectric's media player reads no bytes, so every stream that the stand-in hands out, as the
	 * player asks for it through the app's local proxy, is registered with the video's length.
	 */
	static void registerStreams() throws Exception {
		// Every videos row gets three stream URLs behind the proxy prefix: its id with no suffix,
		// with "mid" and with "low". For example, a row with id sm9 and length 319 gives m=sm9,
		// m=sm9mid and m=sm9low, each 319000 ms long with no preparation delay.
		for (site.SiteData.Row v : site.SiteData.load(new File("stubs/site-data.txt")).rows("videos"))
			for (String quality : new String[] {"", "mid", "low"})
				org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
						"http://127.0.0.1:52862/http://smile-video.nicovideo.jp/smile?m=" + v.get("id") + quality),
						new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(v.num("length") * 1000, 0));
	}

	@Test
	public void start() throws Exception {
		site.SiteServer.start();
		registerStreams();
		Context context = RuntimeEnvironment.getApplication();
		// The launcher activity is looked up through the package manager, so the test names no
		// activity class.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible, so its views exist
		// and are laid out before they are read.
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		System.out.println("Started " + main.getName() + ", its menu:");
		ListView menu = (ListView) activity.findViewById(R.id.listView1);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter rather than taken from the list's child
			// views.
			View row = menu.getAdapter().getView(i, null, menu);
			System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText()
					+ "  " + ((TextView) row.findViewById(R.id.subtitle)).getText());
		}
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode on the
		// class makes draw() produce real pixels.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		site.SiteServer.stop();
	}
}
