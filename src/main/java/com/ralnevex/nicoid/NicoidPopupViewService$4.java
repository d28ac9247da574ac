package com.ralnevex.nicoid;

import android.media.MediaPlayer;

final class NicoidPopupViewService$4 implements MediaPlayer.OnInfoListener {
    final NicoidPopupViewService service;

    NicoidPopupViewService$4(NicoidPopupViewService service) {
        this.service = service;
    }

    /**
     * Info code 701 locks seeking and shows the spinner. Every other code unlocks seeking and
     * hides it. Returning true marks the info as handled.
     */
    @Override
    public final boolean onInfo(MediaPlayer arg0, int arg1, int arg2) {
        try {
            NicoidLogger.append("メディアプレイヤーINFO:" + arg1 + " / " + arg2);
            if (arg1 == 701) {
                if (NicoidPopupViewService.player != null) {
                    NicoidPopupViewService.player.setSeekLocked(true);
                }
                this.service.loadingBar.setVisibility(0);
            } else {
                if (NicoidPopupViewService.player != null) {
                    NicoidPopupViewService.player.setSeekLocked(false);
                }
                this.service.loadingBar.setVisibility(8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
