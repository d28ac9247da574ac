package com.ralnevex.nicoid;

import android.media.MediaPlayer;

final class NicoidPopupViewService$7 implements MediaPlayer.OnPreparedListener {
    final NicoidPopupViewService service;

    NicoidPopupViewService$7(NicoidPopupViewService service) {
        this.service = service;
    }

    /**
     * Calls onPlayerReady at once when commentManager.load returns false or in background mode.
     * Otherwise the comment panel's onReady callback calls it later.
     */
    @Override
    public final void onPrepared(MediaPlayer arg0) {
        NicoidPopupViewService.player.prepared = true;
        this.service.videoHeight = NicoidPopupViewService.player.getVideoHeight();
        this.service.videoWidth = NicoidPopupViewService.player.getVideoWidth();
        if (NicoidPopupViewService.commentManager != null && (!NicoidPopupViewService.commentManager.load(NicoidPopupViewService.player, true) || NicoidPopupViewService.isBackgroundPlay)) {
            this.service.onPlayerReady();
        }
    }
}
