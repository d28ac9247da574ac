package com.ralnevex.nicoid;

import android.content.DialogInterface;

final class NicoidVideoFragment$37 implements DialogInterface.OnDismissListener {
	final NicoidVideoFragment fragment;
	/**
	 * Read at dismiss time, so a flag set after this listener was created still counts.
	 */
	final boolean[] resumeAfterDismiss;
	
	NicoidVideoFragment$37(final NicoidVideoFragment fragment,final boolean[] resumeAfterDismiss) {
		this.fragment = fragment;
		this.resumeAfterDismiss = resumeAfterDismiss;
	}
	
	@Override
	public final void onDismiss(final DialogInterface dialog) {
		// Resumes only when flagged and a player exists. isUserSeeking is cleared in every case.
		if(resumeAfterDismiss[0]&&fragment.mediaPlayer!=null) {
			fragment.mediaPlayer.start();
			fragment.playPauseButton.setBackgroundResource(R.drawable.pause);
		}
		fragment.isUserSeeking = false;
	}
}
