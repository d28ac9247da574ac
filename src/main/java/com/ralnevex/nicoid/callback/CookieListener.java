package com.ralnevex.nicoid.callback;

import java.util.EventListener;

/**
 * Reports each cookie key with a boxed flag, then a separate ready signal.
 */
public interface CookieListener extends EventListener {
	public void onCookie(String key, Boolean value);
	public void onCookieReady();
}
