package com.ralnevex.nicoid.callback;

import java.util.EventListener;

/**
 * Receives status text, numeric progress, completion and a final finish event.
 */
public interface LoadStatusListener extends EventListener {
	public void onStatus(String message, Boolean progress);
	public void onProgress(int progress);
	public void onComplete();
	public void onFinish();
}
