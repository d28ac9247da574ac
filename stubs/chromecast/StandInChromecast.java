/*
 * Stand-in for a Chromecast on the network and the app's receiver application on it (neither can be had here).
 * publish() makes the device known: MediaRouter gets a route in the cast category of the application id, carrying the
 * CastDevice in its extras, and Cast.receiver gets this device, which takes the sender's messages on the app's
 * namespace: -1 a video is being prepared, 0 load (it fetches loadurl and commenturl, over 127.0.0.1 only), 1 play/pause,
 * 3 seek to posi, 4 comments on/off. It answers as a receiver does: 0 {mpduration} once loaded, 1 {mpposition, mpisplay,
 * iscomment} after each change, 2 when a video of a playlist has ended, 3 to a sender whose video another sender replaced.
 * Like Robolectric's MediaPlayer it decodes nothing: the duration of a stream is registered by the host (addMedia, the
 * URL as given in loadurl); a stream without one fails to load. Its clock does not run by itself: playToEnd() ends the video.
 */
package chromecast;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

public final class StandInChromecast implements Cast.StandInReceiver {
	public static final String NAMESPACE = "urn:x-cast:com.ralnevex.nicoid";
	private static final Map<String, Integer> media = new ConcurrentHashMap<String, Integer>();

	private final String appId;
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "stand-in chromecast");
			t.setDaemon(true);
			return t;
		}
	});
	/** Every message the senders sent, in order. */
	public final List<String> messages = new CopyOnWriteArrayList<String>();
	/** The sender whose video plays: the first to launch, then the last to start a video. */
	public volatile GoogleApiClient sender;
	public volatile boolean running, playing, comments, playlistMode;
	public volatile String title, videoId, commentJson;
	public volatile byte[] stream;
	public volatile int duration, position;

	private StandInChromecast(String appId) {
		this.appId = appId;
	}

	/** Registers the duration (ms) of the stream at url, as a media file of that length would report it. */
	public static void addMedia(String url, int durationMs) {
		media.put(url, durationMs);
	}

	/** Puts a device named name, running the receiver application appId, on the network. */
	public static StandInChromecast publish(String id, String name, String appId) {
		StandInChromecast device = new StandInChromecast(appId);
		Bundle extras = new Bundle();
		new CastDevice(id, name).putInBundle(extras);
		Cast.receiver = device;
		MediaRouter.publishRoute(new MediaRouter.RouteInfo(id, name, "Chromecast", extras,
				"com.google.android.gms.cast.CATEGORY_CAST/" + appId));
		return device;
	}

	@Override
	public String applicationId() {
		return appId;
	}

	@Override
	public void onLaunched(GoogleApiClient client) {
		if (sender == null) sender = client;
		running = true;
	}

	@Override
	public void onStopped(GoogleApiClient client) {
		if (client != sender) return;
		sender = null;
		running = playing = false;
	}

	@Override
	public void onMessage(final GoogleApiClient client, String namespace, final String message) {
		if (!NAMESPACE.equals(namespace)) return;
		messages.add(message);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					handle(client, new JSONObject(message));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void handle(GoogleApiClient client, JSONObject m) throws Exception {
		switch (m.getInt("type")) {
		case -1:
			if (sender != null && sender != client) send(sender, new JSONObject().put("type", 3));
			sender = client;
			title = m.optString("title");
			videoId = m.optString("videoid");
			playlistMode = m.optBoolean("isPlaylistMode");
			playing = false;
			stream = null;
			commentJson = null;
			duration = position = 0;
			break;
		case 0:
			title = m.optString("title");
			videoId = m.optString("videoid");
			Integer length = media.get(m.getString("loadurl"));
			stream = fetch(m.getString("loadurl"));
			commentJson = new String(fetch(m.getString("commenturl")), "UTF-8");
			if (length == null) throw new IOException("no media info for " + m.getString("loadurl"));
			duration = length;
			position = 0;
			comments = !m.optBoolean("comhide");
			playing = true;
			send(client, new JSONObject().put("type", 0).put("mpduration", duration));
			status();
			break;
		case 1:
			if (duration == 0) return;
			playing = !playing;
			status();
			break;
		case 3:
			if (duration == 0) return;
			position = Math.max(0, Math.min(duration, m.getInt("posi")));
			status();
			break;
		case 4:
			comments = !comments;
			status();
			break;
		}
	}

	/** The video plays to its end; in a playlist the receiver then asks for the next one (type 2). */
	public void playToEnd() {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					position = duration;
					playing = false;
					status();
					if (playlistMode) send(sender, new JSONObject().put("type", 2));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void status() throws Exception {
		send(sender, new JSONObject().put("type", 1).put("mpposition", position).put("mpisplay", playing).put("iscomment", comments));
	}

	private static void send(GoogleApiClient client, JSONObject m) {
		Cast.deliverMessage(client, NAMESPACE, m.toString());
	}

	private static byte[] fetch(String url) throws IOException {
		URL u = new URL(url);
		if (!"127.0.0.1".equals(u.getHost())) throw new IOException("the stand-in fetches over 127.0.0.1 only: " + url);
		HttpURLConnection c = (HttpURLConnection) u.openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		try {
			if (c.getResponseCode() / 100 != 2) throw new IOException(c.getResponseCode() + " for " + url);
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			c.disconnect();
		}
	}
}
