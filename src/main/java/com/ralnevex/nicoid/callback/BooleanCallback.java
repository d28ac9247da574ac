package com.ralnevex.nicoid.callback;

import java.util.EventListener;

/**
 * Plays the next (forward true) or previous playlist item and reports whether one was started.
 */
public interface BooleanCallback extends EventListener {
	public boolean playAdjacent(boolean forward);
}
