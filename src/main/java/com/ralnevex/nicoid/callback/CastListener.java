package com.ralnevex.nicoid.callback;

import android.content.Intent;

import java.util.EventListener;

/**
 * Receives cast session events: connection changes, messages, intents, errors and stop.
 */
public interface CastListener extends EventListener {
	public void onCastConnected();

	public void onCastDisconnected();

	public void onCastMessage(String message);

	public void onCastError();

	public void onCastIntent(Intent intent);

	public void onCastStopped();
}
