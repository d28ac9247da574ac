package com.ralnevex.nicoid;

import android.widget.SeekBar;

final class NicoidPopupViewService$9 implements SeekBar.OnSeekBarChangeListener {
    final NicoidPopupViewService service;
    int seekTarget = 0;

    NicoidPopupViewService$9(NicoidPopupViewService service) {
        this.service = service;
    }

    /**
     * During a drag, only the target is recorded. The seeking flag pauses timer updates, and
     * resetting tickCount keeps the controls visible.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            this.seekTarget = progress;
            this.service.tickCount = 0;
            this.service.seeking = true;
        }
        this.service.positionText.setText(NicoidPopupViewService.formatTime(progress / 1000));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar arg0) {
    }

    /**
     * The seek happens on release. seeking is cleared even if the seek throws.
     */
    @Override
    public final void onStopTrackingTouch(SeekBar arg0) {
        try {
            NicoidPopupViewService.player.seekTo(this.seekTarget);
            this.service.loadingBar.setVisibility(0);
        } catch (Exception e) {
        }
        this.service.seeking = false;
    }
}
