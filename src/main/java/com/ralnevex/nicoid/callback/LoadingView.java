/*
 * A loading overlay that shows a status with an optional progress flag, shows a list of group
 * maps, or hides.
 */
package com.ralnevex.nicoid.callback;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;

public interface LoadingView extends EventListener {
	public void show(String status, Boolean progress);
	public void showGroupList(ArrayList<HashMap<String, Object>> items);
	public void hide();
}
