/*
 * Declares the calls by which surrounding screens ask the player for tabs, comment posting,
 * caching, background or popup playback, mylist adds, sharing and favourite users; getCacheState
 * returns Boolean objects, so an entry may be null.
 */
package com.ralnevex.nicoid.callback;

import java.util.EventListener;

/**
 * Player actions that the pages, lists and links around the player ask it for.
 */
public interface PlayerEventListener2 extends EventListener {
	public void openTab(String url, String title, int kind);
	public void postComment(String comment, String command);
	public Boolean[] getCacheState();
	public void startCache();
	public void playBackground();
	public void playPopup();
	public void addToMyList();
	public void addToToriMylist();
	public void share();
	public void copyInfo();
	public void openInOtherApp();
	public void addFavoriteUser(String userUrl);
}
