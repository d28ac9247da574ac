package com.ralnevex.nicoid.callback;

import java.util.EventListener;

/**
 * Shows a status message with a boxed progress flag while an NG request runs, then hides it.
 */
public interface CookieListener extends EventListener {
	public void showProgress(String message, Boolean progress);
	public void hideProgress();
}
