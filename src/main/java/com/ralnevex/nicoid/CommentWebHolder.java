/*
 * Holds one WebView reference in a public field for callers to set and read.
 */
package com.ralnevex.nicoid;

import android.webkit.WebView;

public final class CommentWebHolder {
	public WebView webView;
}
