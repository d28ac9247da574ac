/*
 * Separates the receiver link's thread from its screen: the thread calls these for each
 * connection, message and retry, posting most of the view-changing ones to the main thread itself.
 */
package com.ralnevex.nicoid.cast;

import org.json.JSONObject;

/** What the nicoidcast receiver's Bluetooth thread (BluetoothConnectThread) tells its screen. */
public interface CastListener {
	void onVideoInfoReceived(JSONObject obj);
	void onDeviceConnected(String deviceName);
	void onSeekRequested(JSONObject json);
	void showToast(String str);
	void setStatusText(String str);
	/** Called off the main thread: it sleeps before the thread listens again. */
	void pauseBeforeRetry();
	void resumePlayback();
	void toggleComments();
	boolean isCommentVisible();
}
