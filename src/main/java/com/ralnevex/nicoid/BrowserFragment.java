/*
 * Shows a web page inside a WebView, taking its address from the fragment arguments under "url".
 * JavaScript, wide viewport, overview mode and zoom are switched on. The built-in zoom controls
 * are then switched off again, so pinch zoom stays available. A new view is inflated and the load
 * is started on every onCreateView call.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;

public class BrowserFragment extends Fragment
{
	private View view;
	private String url;
	private WebView webView;
	private Activity activity;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.browser, null);
		activity = getActivity();
		// getArguments() has to be non-null here, or this line throws before the WebView is set
		// up.
		url = getArguments().getString("url");
		webView = (WebView)view.findViewById(R.id.webview);
		webView.setVerticalScrollbarOverlay(true);
		webView.setInitialScale(1);
		final WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setBuiltInZoomControls(true);
		setting.setUseWideViewPort(true);
		setting.setLoadWithOverviewMode(true);
		setting.setSupportZoom(true);
		try
		{
			// Clear the built-in zoom controls flag directly on the settings object
			final Class<?> webSettings = setting.getClass();
			// Reads a private field by name; if the runtime settings class has no such field,
			// getDeclaredField throws and the catch below turns the controls off through the
			// public setter instead.
			final Field field = webSettings.getDeclaredField("mBuiltInZoomControls");
			field.setAccessible(true);
			field.set(setting, false);
		}
		catch (final Exception e)
		{
			// Fallback path, so the zoom buttons end up disabled whether or not the reflection
			// succeeded.
			setting.setBuiltInZoomControls(false);
		}
		webView.setBackgroundColor(Color.parseColor("#FFFFFF"));
		// A plain WebViewClient makes link navigation load inside this WebView instead of being
		// handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		return view;
	}
}
