package com.ralnevex.nicoid;

import android.view.View;

// toggleOrientation
final class NicoidVideoFragment$14 implements View.OnClickListener {
	/**
	 * Button that toggles the fragment's orientation.
	 */
	final NicoidVideoFragment fragment;
	
	NicoidVideoFragment$14(final NicoidVideoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(final View view) {
        fragment.toggleOrientation();
	}
}
