package com.ralnevex.nicoid.callback;

import java.util.EventListener;

/**
 * Player actions that the pages, lists and links around the player ask it for.
 */
public interface PlayerEventListener2 extends EventListener {
	public void openTab(String url, String title, int kind);
}
