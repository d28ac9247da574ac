package com.ralnevex.nicoid.callback;

import java.util.EventListener;

/**
 * Receives cast message statuses as int codes defined by the sender.
 */
public interface CastMessageListener extends EventListener {
	public void onMediaButton(int code);
}
