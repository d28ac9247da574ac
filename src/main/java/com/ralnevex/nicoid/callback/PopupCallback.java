package com.ralnevex.nicoid.callback;

import android.content.Intent;

import com.ralnevex.nicoid.NicoidPopupViewService;

import java.util.EventListener;

/**
 * Popup player lifecycle: open, progress, intents, attach with size and orientation, messages,
 * close.
 */
public interface PopupCallback extends EventListener {
	public void onOpen();
	public void onProgress(int progress);
	public void onIntent(Intent intent);
	public void onAttach(NicoidPopupViewService service, String speedMeasure, String orientatin, int width, int height);
	public void onMessage(String message);
	public void onClose();
}
