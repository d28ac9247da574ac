package com.ralnevex.nicoid;

import android.view.View;

// reload
final class NicoidVideoFragment$9  implements View.OnClickListener {
	/**
	 * Button that reloads the player through startWaiting on the fragment.
	 */
	final NicoidVideoFragment fragment;
	
	NicoidVideoFragment$9(final NicoidVideoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(final View v) {
		fragment.startWaiting();
	}
}
