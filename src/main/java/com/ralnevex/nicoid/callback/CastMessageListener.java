package com.ralnevex.nicoid.callback;

import java.util.EventListener;

/**
 * Receives media-button codes: 1 stop, 2 play, 3 pause, 4 next, 5 previous, 6 play/pause.
 */
public interface CastMessageListener extends EventListener {
	public void onMediaButton(int code);
}
