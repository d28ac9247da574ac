/*
 * Dialog button handler that finishes the activity hosting the given fragment, which closes the
 * whole screen and not just the dialog.
 */
package com.ralnevex.nicoid;

import android.content.DialogInterface;

final class FinishActivityClickListener implements
		DialogInterface.OnClickListener {
	final NicoidVideoListFragment fragment;

	FinishActivityClickListener(NicoidVideoListFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.fragment.activity.finish();
	}
}
