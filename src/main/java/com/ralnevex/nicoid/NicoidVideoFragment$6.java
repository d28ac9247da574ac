package com.ralnevex.nicoid;

import android.view.View;

/**
 * Button that toggles the fragment's orientation, the same as NicoidVideoFragment$14.
 */
final class NicoidVideoFragment$6 implements View.OnClickListener {
	final NicoidVideoFragment fragment;
	
	NicoidVideoFragment$6(final NicoidVideoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(final View v) {
		fragment.toggleOrientation();
	}
}
