package com.ralnevex.nicoid;

import android.media.MediaPlayer;

final class NicoidPopupViewService$6 implements MediaPlayer.OnBufferingUpdateListener {
    final NicoidPopupViewService service;

    NicoidPopupViewService$6(NicoidPopupViewService service) {
        this.service = service;
    }

    /**
     * Does nothing; the timer derives buffer progress from the local server's byte counts.
     */
    @Override
    public final void onBufferingUpdate(MediaPlayer arg0, int arg1) {
    }
}
