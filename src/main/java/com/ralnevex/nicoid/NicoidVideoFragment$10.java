package com.ralnevex.nicoid;

import android.view.View;

/**
 * Button that toggles fullscreen on the owning fragment.
 */
final class NicoidVideoFragment$10 implements View.OnClickListener  {
	final NicoidVideoFragment fragment;
	
	NicoidVideoFragment$10(final NicoidVideoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(View v) {
		fragment.toggleFullscreen();
	}
}
