/*
 * Dialog click handler whose onClick ignores its dialog and button arguments and performs no
 * action.
 */
package com.ralnevex.nicoid;

import android.content.DialogInterface;

final class NoopClickListener implements DialogInterface.OnClickListener {
	final NicoidVideoListFragment fragment;

	NoopClickListener(NicoidVideoListFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
	}
}
