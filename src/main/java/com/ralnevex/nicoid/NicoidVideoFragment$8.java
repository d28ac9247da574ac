package com.ralnevex.nicoid;

import android.view.View;

/**
 * Button that opens the popup player through the fragment.
 */
final class NicoidVideoFragment$8 implements View.OnClickListener {
	final NicoidVideoFragment fragment;
	
	NicoidVideoFragment$8(final NicoidVideoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(final View v) {
		fragment.playPopup();
	}
}
