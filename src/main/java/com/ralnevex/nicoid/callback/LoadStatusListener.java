package com.ralnevex.nicoid.callback;

import java.util.EventListener;

/**
 * Shows and hides a status message, removes a list item, and hears of a posted comment.
 */
public interface LoadStatusListener extends EventListener {
	public void showProgress(String message, Boolean progress);
	public void hideProgress();
	public void removeItem(int position);
	public void onCommentPosted();
}
