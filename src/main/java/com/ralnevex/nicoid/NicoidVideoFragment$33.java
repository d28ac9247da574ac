package com.ralnevex.nicoid;

import android.view.View;

// visPlayPauseButton
final class NicoidVideoFragment$33 implements Runnable  {
	/**
	 * Replaces the progress spinner with the play button and hides the popup and repeat buttons.
	 */
	final NicoidVideoFragment fragment;
	
	NicoidVideoFragment$33(final NicoidVideoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void run() {
		// While casting, the play icon is left as it is.
		if(!fragment.isCasting) {
			fragment.playPauseButton.setBackgroundResource(R.drawable.play);
		}
		fragment.videoProgressBar.setVisibility(View.GONE);
		fragment.playPauseButton.setVisibility(View.VISIBLE);
		// Next and previous buttons appear only when there is a playlist.
		if(fragment.playlistItems!=null) {
			fragment.nextButton.setVisibility(View.VISIBLE);
			fragment.prevButton.setVisibility(View.VISIBLE);
		}
		fragment.popupButton.setVisibility(View.GONE);
		fragment.repeatButton.setVisibility(View.GONE);
		fragment.setControlsState(5);
	}
}
