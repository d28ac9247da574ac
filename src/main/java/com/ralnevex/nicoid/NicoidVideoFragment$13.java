package com.ralnevex.nicoid;

import com.ralnevex.nicoid.callback.CastMessageListener;

// onMediaButton
final class NicoidVideoFragment$13 implements CastMessageListener {
	final NicoidVideoFragment fragment;

	NicoidVideoFragment$13(final NicoidVideoFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Cast states: 2 resumes, 3 pauses, 4 seeks forward, 5 restarts or seeks back, and 6 toggles
	 * play and pause. Other states are ignored, and every state needs a player.
	 */
	@Override
	public final void onMediaButton(final int state) {
		switch (state) {
		case 2:
			if (fragment.mediaPlayer != null) {
				break;
			}
			return;
		case 3:
			if (fragment.mediaPlayer == null) {
				return;
			}
			fragment.mediaPlayer.pause();
			fragment.playPauseButton.setBackgroundResource(R.drawable.play);
			return;
		case 4:
			if (fragment.mediaPlayer == null) {
				return;
			}
			fragment.playAdjacent(NicoidUtils.identity(true));
			return;
		case 5:
			if (fragment.mediaPlayer == null) {
				return;
			}
			// For example, at 3001 ms the video restarts at 0, while at 3000 ms or less playAdjacent is
			// used.
			if (fragment.mediaPlayer.getCurrentPosition() > 3000) {
				fragment.mediaPlayer.seekTo(0);
				return;
			}
			fragment.playAdjacent(NicoidUtils.identity(false));
			return;
		case 6:
			if (fragment.mediaPlayer != null) {
				if (fragment.mediaPlayer.isPlaying()) {
					fragment.mediaPlayer.pause();
					fragment.playPauseButton.setBackgroundResource(R.drawable.play);
					return;
				}
				// The break falls through to the shared start block below.
				break;
			}
			return;
		default:
			return;
		}
		fragment.mediaPlayer.start();
		fragment.playPauseButton.setBackgroundResource(R.drawable.pause);
		return;
	}
}
