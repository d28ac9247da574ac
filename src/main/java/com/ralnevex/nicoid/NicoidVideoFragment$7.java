package com.ralnevex.nicoid;

import android.view.View;

/**
 * Comment toggle. The result of setPlaying(false) picks the icon, as the controller keys do.
 */
final class NicoidVideoFragment$7 implements View.OnClickListener {
	final NicoidVideoFragment fragment;
	
	NicoidVideoFragment$7(final NicoidVideoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(final View v) {
		if(fragment.commentPanel.setPlaying(false)){
			fragment.commentButton.setBackgroundResource(R.drawable.commenton);
		}else {
			fragment.commentButton.setBackgroundResource(R.drawable.commentoff);
		}
	}
}
