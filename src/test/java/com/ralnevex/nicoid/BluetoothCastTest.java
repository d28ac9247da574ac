/*
 * Exercises both cast sides end to end through Robolectric's Bluetooth shadows. For a shadow
 * socket, getInputStreamFeeder feeds what the app will read and getOutputStreamSink gives back
 * what the app wrote, so send and line play the far device. Sender tests go from the device picker
 * to a connected NicoidCastClientService. Receiver tests open NicoidCastServerActivity, connect a
 * device to its server socket and check replies, playback and listening again. await idles the
 * main looper between polls because the app's link threads post their work there.
 */
package com.ralnevex.nicoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue 12: the Bluetooth sender and receiver (nicoidcast); Robolectric's Bluetooth shadows play the radio. */
@RunWith(NicoidTestRunner.class)
public class BluetoothCastTest {
	/** A video as a sender sends it: its stream wants the nicohistory cookie that viewing sm9 gave the sender. */
	static final String FLV = "http://smile-video.nicovideo.jp/smile?m=sm9";
	/**
	 * Carries no mode or seekTo key, so the receiver treats it as a video; the cookie value is
	 * URL-encoded.
	 */
	static final String VIDEO = "{\"title\":\"Cat\",\"flvurl\":\"" + FLV + "\",\"cookie\":\"nicohistory=sm9%3A1; \","
			+ "\"url\":\"http://www.nicovideo.jp/watch/sm9\"}";
	final Application app = RuntimeEnvironment.getApplication();
	BluetoothAdapter adapter;
	ServiceController<NicoidCastClientService> sender;
	ActivityController<NicoidCastServerActivity> receiver;

	@Before
	public void radio() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		adapter = BluetoothAdapter.getDefaultAdapter();
		// An enabled adapter lets both screens scan, listen and connect.
		shadowOf(adapter).setEnabled(true);
	}

	@After
	public void close() {
		if (sender != null) sender.destroy();
		// Destroying both sides ends their link threads and sockets so the next test starts
		// without them; the activity goes through pause and stop first, in lifecycle order.
		if (receiver != null) receiver.pause().stop().destroy();
	}

	BluetoothDevice device(String address, String name) {
		BluetoothDevice d = adapter.getRemoteDevice(address);
		// The name is set on the shadow so the app's getName returns it.
		shadowOf(d).setName(name);
		return d;
	}

	static void await(String what, Callable<Boolean> done) throws Exception {
		// Polls every 10 ms for up to 10 seconds and idles the main looper each round; a condition
		// already true returns at once, without idling.
		for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) fail("timed out: " + what);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The next line the other side wrote to this link. */
	static String line(BluetoothSocket link) throws Exception {
		InputStream in = shadowOf(link).getOutputStreamSink();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		await("a line", () -> {
			// Bytes read in earlier polls stay in the buffer. The newline ends the line and is not
			// kept, and decoding waits until the whole line is in, so multi-byte characters stay
			// intact.
			while (in.available() > 0) {
				int c = in.read();
				if (c == '\n') return true;
				b.write(c);
			}
			return false;
		});
		return b.toString("UTF-8");
	}

	static void send(BluetoothSocket link, String json) throws Exception {
		OutputStream out = shadowOf(link).getInputStreamFeeder();
		out.write((json + "\n").getBytes("UTF-8"));
		out.flush();
	}

	/** The sender's screen with a paired TV, the TV tapped: the started service, connected. */
	NicoidCastClientService connectedSender() throws Exception {
		// The paired TV comes from the bonded set and the Phone from the discovery broadcast; the
		// list shows Phone first, then TV.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(device("00:11:22:33:44:55", "TV"))));
		NicoidCastClientActivity screen = Robolectric.buildActivity(NicoidCastClientActivity.class).setup().get();
		screen.scanButton.performClick();
		assertTrue(adapter.isDiscovering());
		screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:77:88:99:AA:BB", "Phone")));
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		assertEquals(Arrays.asList("Phone", "TV"), HomeScreenTest.rows(list));
		// Tapping position 1 picks the TV, whose address goes to the started service.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals("00:11:22:33:44:55", start.getStringExtra("address"));
		// The service is built from that intent and its start command run, with start id 1.
		sender = Robolectric.buildService(NicoidCastClientService.class, start).create().startCommand(0, 1);
		// Waits on the service's static connected flag.
		await("connected", () -> NicoidCastClientService.connected);
		ShadowLooper.idleMainLooper();
		return sender.get();
	}

	void command(NicoidCastClientService svc, Intent intent) {
		// A later command gets start id 2 and is run directly, then the looper is idled so posted
		// work finishes.
		svc.onStartCommand(intent, 0, 2);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void senderConnectsToTappedDeviceSendsVideoAndRelaysStatus() throws Exception {
		NicoidCastClientService svc = connectedSender();
		command(svc, new Intent().putExtra("mode", 1).putExtra("sendjson", VIDEO).putExtra("videoid", "sm9").putExtra("videotitle", "Cat"));
		assertEquals(VIDEO, line(svc.socket));
		// The notification shows the device name in its title and the video title in its text.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(25253);
		assertEquals("nicoidcast TV", shadowOf(n).getContentTitle().toString());
		assertEquals("Cat", shadowOf(n).getContentText().toString());
		// A status line from the receiver lands in the service's static duration, position and
		// playing fields.
		send(svc.socket, "{\"mode\":2,\"duration\":60000,\"position\":1500,\"isplay\":true,\"iscomment\":false}");
		await("status relayed", () -> NicoidCastClientService.position == 1500 && NicoidCastClientService.playing);
		assertEquals(60000, NicoidCastClientService.duration);
	}

	@Test
	public void senderRefusesCommandsUntilReceiverAcceptsVideo() throws Exception {
		NicoidCastClientService svc = connectedSender();
		command(svc, new Intent().putExtra("mode", 1).putExtra("sendjson", VIDEO));
		assertEquals(VIDEO, line(svc.socket));
		// Until the receiver answers the video with mode 1, the service is still transmitting and
		// meets mode 3 with a toast instead of a line.
		command(svc, new Intent().putExtra("mode", 3));
		assertEquals(app.getString(R.string.nicoidcastTransmitting), ShadowToast.getTextOfLatestToast());
		send(svc.socket, "{\"mode\":1}");
		await("accepted", () -> !svc.transmitting);
		command(svc, new Intent().putExtra("mode", 3));
		assertEquals("{\"mode\":3}", line(svc.socket));
	}

	@Test
	public void senderStopsWhenLinkDrops() throws Exception {
		NicoidCastClientService svc = connectedSender();
		// Closing the feeder ends the stream the sender reads, so its readLine returns null and
		// the service shows the not-connected toast and stops.
		shadowOf(svc.socket).getInputStreamFeeder().close();
		String dropped = app.getString(R.string.nicoidcastNotConnected);
		await("stopped", () -> dropped.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(NicoidCastClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	/** The receiver's screen, a sender named Phone connected to it: the link. */
	BluetoothSocket connectedReceiver() throws Exception {
		receiver = Robolectric.buildActivity(NicoidCastServerActivity.class).setup();
		NicoidCastServerActivity tv = receiver.get();
		assertEquals(app.getString(R.string.nicoidcastserverWaitingConnection), text(R.id.status));
		// The receiver's thread creates its server socket in the background; deviceConnected makes
		// the pending accept return and gives back the test's end of the link.
		await("listening", () -> tv.connectThread.serverSocket != null);
		BluetoothSocket link = shadowOf(tv.connectThread.serverSocket).deviceConnected(device("66:77:88:99:AA:BB", "Phone"));
		await("connected", () -> "Phone".equals(text(R.id.device)));
		return link;
	}

	String text(int id) {
		return ((TextView) receiver.get().findViewById(id)).getText().toString();
	}

	@Test
	public void receiverLoadsPlaysSeeksAndReportsVideoFromSender() throws Exception {
		// The site server answers the proxied stream request checked later.
		site.SiteServer.start();
		BluetoothSocket link = connectedReceiver();
		NicoidCastServerActivity tv = receiver.get();
		// The receiver is expected to play the video's URL behind its local proxy; the shadow
		// media player gets a 60 second duration for that source.
		String proxied = "http://127.0.0.1:52862/" + FLV;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(proxied), new ShadowMediaPlayer.MediaInfo(60000, 0));
		send(link, VIDEO);
		assertEquals("{\"mode\":1}", line(link));
		await("playing", () -> tv.isConnected && tv.mediaPlayer.isPlaying());
		assertEquals("Cat", text(R.id.titlebartext));
		await("comments", () -> tv.commentPanel.isReady());
		HttpURLConnection c = (HttpURLConnection) new URL(proxied).openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentLength() > 0);
		c.disconnect();
		send(link, "{\"seekTo\":30000}");
		await("seeked", () -> tv.mediaPlayer.getCurrentPosition() >= 30000);
		// After the seek, the next line the receiver writes is a status report.
		JSONObject status = new JSONObject(line(link));
		assertEquals(2, status.getInt("mode"));
		assertEquals(60000, status.getInt("duration"));
		assertTrue(status.getBoolean("isplay"));
	}

	@Test
	public void receiverIgnoresIncompleteVideoAndListensAgainWhenLinkDrops() throws Exception {
		BluetoothSocket link = connectedReceiver();
		NicoidCastServerActivity tv = receiver.get();
		// A video without flvurl is still answered with mode 1, but no info loader starts.
		send(link, "{\"title\":\"Cat\",\"url\":\"http://www.nicovideo.jp/watch/sm9\"}");
		assertEquals("{\"mode\":1}", line(link));
		ShadowLooper.idleMainLooper();
		assertEquals(null, tv.infoLoader);
		Object first = tv.connectThread.serverSocket;
		shadowOf(link).getInputStreamFeeder().close();
		// Closing the link makes the receiver listen again with a new server socket, which then
		// takes a second sender.
		await("listening again", () -> tv.connectThread.serverSocket != first);
		assertEquals(app.getString(R.string.nicoidcastserverNotConnected), text(R.id.device));
		shadowOf(tv.connectThread.serverSocket).deviceConnected(device("66:77:88:99:AA:CC", "Tablet"));
		await("second sender", () -> "Tablet".equals(text(R.id.device)));
	}
}
