package com.ralnevex.nicoid;

import android.content.DialogInterface;

/**
 * Empty handler, so the button only closes the dialog.
 */
final class NicoidVideoFragment$36 implements DialogInterface.OnClickListener {
	final NicoidVideoFragment fragment;
	
	NicoidVideoFragment$36(final NicoidVideoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
	}
}
