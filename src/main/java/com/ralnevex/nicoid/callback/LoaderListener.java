package com.ralnevex.nicoid.callback;

import android.os.Bundle;

import java.util.EventListener;

import org.apache.http.client.CookieStore;

/**
 * Loader outcomes: raw result, completion with proxy URL and headers, cookie stores, failure, then
 * finish.
 */
public interface LoaderListener extends EventListener {
	public void onLoadResult(final Bundle result);
	public void onLoadComplete(String proxyUrl, Bundle responseHeaders, String mimeType, String comment);
	public void onLoadCookies(String key, CookieStore cookieSet);
	public void onLoadCookiesWith(String key, CookieStore cookieSet, String cookieString);
	public void onLoadFailed(String errorMessage);
	public void onLoadFinished();
}
