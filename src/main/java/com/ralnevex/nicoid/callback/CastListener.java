/*
 * Callbacks for a cast session: the video changed (passed as an Intent), playback started, a text
 * message, duration or position updated, and another device playing.
 */
package com.ralnevex.nicoid.callback;

import android.content.Intent;

import java.util.EventListener;

public interface CastListener extends EventListener {
	public void onVideoChanged(Intent intent);

	public void onPlaybackStarted();

	public void onMessage(String message);

	public void onDurationUpdated();

	public void onPositionUpdated();

	public void onOtherDevicePlaying();
}
