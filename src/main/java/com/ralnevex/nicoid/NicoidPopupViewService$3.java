package com.ralnevex.nicoid;

import android.media.MediaPlayer;

final class NicoidPopupViewService$3 implements MediaPlayer.OnSeekCompleteListener {
    final NicoidPopupViewService service;

    NicoidPopupViewService$3(NicoidPopupViewService service) {
        this.service = service;
    }

    /**
     * A finished seek unlocks seeking and hides the spinner shown when the seek bar was released
     * or buffering began.
     */
    @Override
    public final void onSeekComplete(MediaPlayer mp) {
        try {
            if (NicoidPopupViewService.player != null) {
                NicoidPopupViewService.player.setSeekLocked(false);
            }
            this.service.loadingBar.setVisibility(8);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
