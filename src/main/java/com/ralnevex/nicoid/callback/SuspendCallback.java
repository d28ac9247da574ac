package com.ralnevex.nicoid.callback;

import com.ralnevex.nicoid.VideoItem;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;

/**
 * Receives a suspend signal, error text, a video list or an info map.
 */
public interface SuspendCallback extends EventListener {
	public void onSuspend();
	public void onError(String message);
	public void onVideoList(ArrayList<VideoItem> videoList);
	public void onInfoMap(HashMap<String, String> videoInfoMap);
}
