package com.ralnevex.nicoid;

import android.view.View;

// seekForward
final class  NicoidVideoFragment$4 implements View.OnClickListener  {
	/**
	 * Seeks with playAdjacent(identity(true)), the same call cast state 4 makes.
	 */
	final NicoidVideoFragment fragment;
	
	NicoidVideoFragment$4(final NicoidVideoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(View v) {
		fragment.playAdjacent(NicoidUtils.identity(true));
	}
}
