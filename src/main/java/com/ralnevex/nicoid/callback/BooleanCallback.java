package com.ralnevex.nicoid.callback;

import java.util.EventListener;

/**
 * Maps one boolean to another, and the caller acts on the result.
 */
public interface BooleanCallback extends EventListener {
	public boolean playAdjacent(boolean forward);
}
