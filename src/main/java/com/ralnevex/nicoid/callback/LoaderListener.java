package com.ralnevex.nicoid.callback;

import android.os.Bundle;

import java.util.EventListener;

import org.apache.http.client.CookieStore;

/**
 * Video info loader outcomes: the info bundle, a direct-play result, the stream URL with its
 * cookies, status messages, and failure.
 */
public interface LoaderListener extends EventListener {
	public void onVideoInfo(final Bundle result);
	public void onDirectPlay(String videoUrl, Bundle videoInfo, String commentXml, String cookie);
	public void onVideoUrl(String key, CookieStore cookieSet);
	public void onVideoUrlWithComments(String key, CookieStore cookieSet, String commentJson);
	public void showMessage(String message);
	public void onLoadFailed();
}
