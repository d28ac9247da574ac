package com.ralnevex.nicoid.callback;

import java.util.EventListener;

/**
 * Receives player events as int codes defined by the sender.
 */
public interface PlayerEventListener extends EventListener {
	public void onPlayStateChanged(int state);
}
