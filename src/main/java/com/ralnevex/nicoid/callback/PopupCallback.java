package com.ralnevex.nicoid.callback;

import android.content.Intent;

import com.ralnevex.nicoid.NicoidPopupViewService;

import java.util.EventListener;

/**
 * Popup player lifecycle: open, progress, intents, attach with size and orientation, messages,
 * close.
 */
public interface PopupCallback extends EventListener {
	public void onPlaybackReady();
	public void onBufferProgress(int progress);
	public void onBackgroundStart(Intent intent);
	public void onProgress(NicoidPopupViewService service, String speedMeasure, String orientatin, int width, int height);
	public void onVideoChanged(String message);
	public void onServiceStopped();
}
