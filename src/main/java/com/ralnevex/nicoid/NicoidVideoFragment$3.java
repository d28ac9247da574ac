package com.ralnevex.nicoid;

import android.view.View;

// seekBackWard
final class NicoidVideoFragment$3 implements View.OnClickListener  {
	/**
	 * Seeks with playAdjacent(identity(false)), the same call cast state 5 makes.
	 */
	final NicoidVideoFragment fragment;
	
	NicoidVideoFragment$3(final NicoidVideoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(View v) {
		fragment.playAdjacent(NicoidUtils.identity(false));
	}
}
