/*
 * Dialog click listener whose onClick does nothing; it never reads the NgManager it stores.
 */
package com.ralnevex.nicoid;

import android.content.DialogInterface;

final class NgCancelClickListener implements DialogInterface.OnClickListener
{
	final NgManager manager;

	NgCancelClickListener(final NgManager manager) {
		this.manager = manager;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// do nothing
	}
}
