/*
 * Runnable that reports state 1 to the player's listener; NicoPlayer.pause posts it.
 */
package com.ralnevex.nicoid;

final class PlayPauseNotifier implements Runnable
{

	final NicoPlayer player;
	
    PlayPauseNotifier(NicoPlayer player)
    {
		this.player = player;
    }

    public void run()
    {
        player.listener.onPlayStateChanged(1);
    }
}
