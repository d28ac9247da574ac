package com.ralnevex.nicoid;

import android.view.View;

/**
 * Repeat button. The new value is the opposite of the player's current looping state, not of
 * repeatEnabled, and is saved under "player_isloop".
 */
final class NicoidVideoFragment$11 implements View.OnClickListener  {
	final NicoidVideoFragment fragment;
	
	NicoidVideoFragment$11(final NicoidVideoFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(View v) {
		// Without a player the click does nothing and the preference stays untouched.
		if(fragment.mediaPlayer != null) {
			if(fragment.mediaPlayer.isLooping()) {
				fragment.repeatEnabled = false;
				fragment.repeatButton.setBackgroundResource(R.drawable.repeatoff);
			}else {
				fragment.repeatEnabled = true;
				fragment.repeatButton.setBackgroundResource(R.drawable.repeaton);
			}
			fragment.mediaPlayer.setLooping(fragment.repeatEnabled);
			fragment.prefsEditor.putBoolean("player_isloop", fragment.repeatEnabled);
			fragment.prefsEditor.commit();
		}
	}
}
