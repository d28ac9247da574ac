package com.ralnevex.nicoid.callback;

import android.content.Intent;

import com.ralnevex.nicoid.NicoidPopupViewService;

import java.util.EventListener;

/**
 * Popup player events: ready, buffered and played progress, background start with an intent,
 * change of video, and stop.
 */
public interface PopupCallback extends EventListener {
	public void onPlaybackReady();
	public void onBufferProgress(int progress);
	public void onBackgroundStart(Intent intent);
	public void onProgress(NicoidPopupViewService service, String positionText, String durationText, int position, int duration);
	public void onVideoChanged(String message);
	public void onServiceStopped();
}
