package com.ralnevex.nicoid;

import android.media.MediaPlayer;

final class NicoidPopupViewService$2 implements MediaPlayer.OnCompletionListener {
    final NicoidPopupViewService service;

    NicoidPopupViewService$2(NicoidPopupViewService service) {
        this.service = service;
    }

    /**
     * At the end of a video, the next playlist entry plays. Without one, the video restarts when
     * looping is on; otherwise it pauses with the controls shown.
     */
    @Override
    public final void onCompletion(MediaPlayer arg0) {
        if (!this.service.playAdjacent(NicoidUtils.identity(true))) {
            if (!this.service.loopPlayback) {
                this.service.setControlsState(2);
                if (NicoidPopupViewService.player != null) {
                    NicoidPopupViewService.player.pause();
                    NicoPlayer currentPlayer = NicoidPopupViewService.player;
                    // NicoPlayer's own flags are set to match the pause.
                    currentPlayer.playing = false;
                }
            } else if (NicoidPopupViewService.player != null) {
                NicoidPopupViewService.player.seekTo(0);
                NicoidPopupViewService.player.start();
            }
        }
    }
}
