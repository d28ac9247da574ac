package com.ralnevex.nicoid.callback;

import com.ralnevex.nicoid.VideoItem;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;

/**
 * Receives a video list loader's results: the last page reached, a message, a page of items or the
 * list's info map.
 */
public interface SuspendCallback extends EventListener {
	public void onLastPage();
	public void showMessage(String message);
	public void onItemsLoaded(ArrayList<VideoItem> videoList);
	public void onListInfoLoaded(HashMap<String, String> videoInfoMap);
}
