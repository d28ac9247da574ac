package com.ralnevex.nicoid.callback;

import android.os.Bundle;

import java.util.EventListener;

import org.apache.http.client.CookieStore;

/**
 * Loader outcomes: raw result, completion with proxy URL and headers, cookie stores, failure, then
 * finish.
 */
public interface LoaderListener extends EventListener {
	public void onVideoInfo(final Bundle result);
	public void onDirectPlay(String videoUrl, Bundle videoInfo, String commentXml, String cookie);
	public void onVideoUrl(String key, CookieStore cookieSet);
	public void onVideoUrlWithComments(String key, CookieStore cookieSet, String commentJson);
	public void showMessage(String message);
	public void onLoadFailed();
}
