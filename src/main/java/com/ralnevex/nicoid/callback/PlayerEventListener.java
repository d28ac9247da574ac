package com.ralnevex.nicoid.callback;

import java.util.EventListener;

/**
 * Receives the player's state: 0 started, 1 paused.
 */
public interface PlayerEventListener extends EventListener {
	public void onPlayStateChanged(int state);
}
