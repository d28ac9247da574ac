package com.ralnevex.nicoid;

import android.view.View;

// onPlayPauseExec
final class NicoidVideoFragment$2 implements View.OnClickListener  {
	/**
	 * Button that toggles play and pause on the fragment.
	 */
	final NicoidVideoFragment fragment;
	
	NicoidVideoFragment$2(final NicoidVideoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(View v) {
		fragment.togglePlayPause();
	}
}
