/*
 * Dialog button handler that deletes history.json in the nicoid folder under the cache directory.
 * Only when that file existed and was deleted does it empty the fragment's list and refresh the
 * adapter.
 */
package com.ralnevex.nicoid;

import android.content.DialogInterface;

import java.io.File;

final class DeleteHistoryClickListener implements
		DialogInterface.OnClickListener {
	final NicoidVideoListFragment fragment;

	DeleteHistoryClickListener(NicoidVideoListFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		File historyFile = new File(VideoCache.getCacheDir(fragment.activity) + "/nicoid/", "history.json");
		if(historyFile.exists()) {
			if(historyFile.delete()) {
				fragment.videoItems.clear();
				fragment.adapter.notifyDataSetChanged();
			}
		}
	}
}
