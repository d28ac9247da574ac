package com.ralnevex.nicoid;

import android.media.MediaPlayer;

final class NicoidPopupViewService$22 implements MediaPlayer.OnVideoSizeChangedListener {
    final NicoidPopupViewService service;

    NicoidPopupViewService$22(NicoidPopupViewService service) {
        this.service = service;
    }

    /**
     * Sizes come from the player. updateLayoutSize and resizing use them to keep the aspect ratio;
     * until they are set, 16:9 is assumed.
     */
    @Override
    public final void onVideoSizeChanged(MediaPlayer mp, int arg1, int arg2) {
        this.service.videoHeight = mp.getVideoHeight();
        this.service.videoWidth = mp.getVideoWidth();
    }
}
