/*
 * Serves one cast sender at a time over Bluetooth RFCOMM: each pass of run opens a server socket,
 * accepts a link and closes the server socket. It then reads JSON lines on this thread and hands
 * them to the CastListener, mostly through a main-looper Handler. Each link gets its own status
 * thread running reportStatus; that thread and the reply to a video both go through write, which
 * locks the shared stream so whole lines never interleave. The socket field marks the live link,
 * and cancel closes both sockets so a blocked accept or readLine returns and the loop ends.
 */
package com.ralnevex.nicoid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONObject;

import com.ralnevex.nicoid.cast.CastListener;

/**
 * The nicoidcast receiver's link. It listens on the service record that ConnectThread connects to,
 * reads the sender's newline-ended JSON ({"seekTo"}, {"mode":3} resume, {"mode":4} comments, else a
 * video), answers a video with {"mode":1}, reports {"mode":2,...} every second, and listens again
 * when the link drops. Listener calls that touch views run on the main thread.
 */
final class BluetoothConnectThread extends Thread {
	private final Context context;
	private final BluetoothAdapter adapter;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CastListener listener;
	private volatile NicoPlayer player;
	private volatile boolean cancelled = false;
	volatile BluetoothServerSocket serverSocket;
	private volatile BluetoothSocket socket;

	BluetoothConnectThread(Context context, BluetoothAdapter adapter) {
		this.context = context;
		this.adapter = adapter;
	}

	void setListener(CastListener listener) {
		this.listener = listener;
	}

	void setPlayer(NicoPlayer player) {
		this.player = player;
	}

	@Override
	public void run() {
		while (!cancelled) {
			try {
				serverSocket = adapter.listenUsingRfcommWithServiceRecord("nicoidcast", ConnectThread.SERVICE_UUID);
				// The same socket goes into a final local for the lambdas and into the field, so
				// reportStatus can later tell whether its link is still the current one.
				final BluetoothSocket s = socket = serverSocket.accept();
				// Closing the server socket right after accept means a second sender cannot
				// connect while this link lasts.
				serverSocket.close();
				final String name = s.getRemoteDevice().getName();
				handler.post(() -> listener.onDeviceConnected(name));
				final OutputStream out = s.getOutputStream();
				new Thread(() -> reportStatus(s, out)).start();
				BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					try {
						final JSONObject obj = new JSONObject(line);
						// A line with seekTo wins over any other key. A line with mode but not 3
						// or 4 is dropped, and any other object counts as a video.
						if (obj.has("seekTo")) {
							handler.post(() -> listener.onSeekRequested(obj));
						} else if (obj.has("mode")) {
							if (obj.optInt("mode") == 3) listener.resumePlayback();
							if (obj.optInt("mode") == 4) handler.post(() -> listener.toggleComments());
						} else {
							handler.post(() -> listener.onVideoInfoReceived(obj));
							// The reply is written on this thread at once, while the listener call
							// is only queued on the main thread.
							write(out, "{\"mode\":1}");
						}
					} catch (org.json.JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try { socket.close(); } catch (Exception e) {}
			// Clearing the field ends the status thread of the link just closed, at its next
			// wakeup.
			socket = null;
			if (!cancelled) {
				listener.pauseBeforeRetry();
				handler.post(() -> listener.setStatusText(context.getString(R.string.nicoidcastserverWaitingConnection)));
			}
		}
	}

	/** Every second while this link lasts: the player's duration, position, play state and comment state. */
	private void reportStatus(BluetoothSocket s, OutputStream out) {
		while (socket == s && !cancelled) {
			try {
				Thread.sleep(1000);
				NicoPlayer p = player;
				if (p != null && p.prepared) {
					write(out, new JSONObject().put("mode", 2).put("duration", p.getDuration()).put("position", p.getCurrentPosition())
							.put("isplay", p.isPlaying()).put("iscomment", listener.isCommentVisible()).toString());
				}
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				// A released player or a closed link: the loop ends when the link changes.
			}
		}
	}

	private static void write(OutputStream out, String json) throws java.io.IOException {
		synchronized (out) {
			out.write((json + "\n").getBytes("UTF-8"));
			out.flush();
		}
	}

	void cancel() {
		cancelled = true;
		try { serverSocket.close(); } catch (Exception e) {}
		try { socket.close(); } catch (Exception e) {}
		interrupt();
	}
}
