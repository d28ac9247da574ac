package com.ralnevex.nicoid.callback;

import java.util.EventListener;

/**
 * Receives status text, numeric progress, completion and a final finish event.
 */
public interface LoadStatusListener extends EventListener {
	public void showProgress(String message, Boolean progress);
	public void hideProgress();
	public void removeItem(int position);
	public void onCommentPosted();
}
