/*
 * Runnable that reports state 0 to the player's listener after NicoPlayer.start succeeds.
 */
package com.ralnevex.nicoid;

final class PlayStartNotifier implements Runnable
{
	final NicoPlayer player;
	
    PlayStartNotifier(NicoPlayer player)
    {
		this.player = player;
    }

    @Override public void run() {
        player.listener.onPlayStateChanged(0);
    }
}
