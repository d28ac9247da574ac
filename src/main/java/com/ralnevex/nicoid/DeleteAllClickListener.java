/*
 * Dialog button handler that asks the fragment's mylist manager to delete entries using the key
 * "all" and position -1.
 */
package com.ralnevex.nicoid;

import android.content.DialogInterface;

final class DeleteAllClickListener implements
		DialogInterface.OnClickListener {
	final NicoidVideoListFragment fragment;

	DeleteAllClickListener(NicoidVideoListFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.fragment.mylistManager.deleteVideo("all", -1);
	}
}
