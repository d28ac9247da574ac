package com.ralnevex.nicoid;

import android.widget.SeekBar;

//SeekBar
final class NicoidVideoFragment$30  implements SeekBar.OnSeekBarChangeListener {
	final NicoidVideoFragment fragment;
	/**
	 * Last position chosen by the user, in ms. It is applied only when the touch is released.
	 */
	int seekPosition;
	
	NicoidVideoFragment$30(final NicoidVideoFragment fragment) {
		this.fragment = fragment;
		this.seekPosition = 0;
	}
	
	@Override
	public final void onProgressChanged(final SeekBar seekBar, final int progress,final boolean fromUser) {
		// Only user drags count; setProgress calls from the timer are ignored. isUserSeeking stops
		// the timer overwriting the bar while dragging.
		if(fromUser) {
			this.seekPosition = progress;
			fragment.controlIdleCount = 0;
			fragment.isUserSeeking = true;
			fragment.positionText.setText(NicoidVideoFragment.formatTime(progress/1000, false));
		}
	}

	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {
	}
	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar) {
		// Exceptions from seekTo are dropped, and isUserSeeking is always cleared afterwards.
		try{
			if(fragment.mediaPlayer != null) fragment.mediaPlayer.seekTo(this.seekPosition);
		}catch(final Exception e) {

		}
		fragment.isUserSeeking = false;
	}
}
