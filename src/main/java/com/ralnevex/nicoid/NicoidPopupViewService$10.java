package com.ralnevex.nicoid;

import java.util.TimerTask;

/**
 * Runs once a second on the timer thread. The player position is read here; view updates are
 * posted to the handler's thread.
 */
final class NicoidPopupViewService$10 extends TimerTask {
    final NicoidPopupViewService service;
    int lastPosition = -1;

    NicoidPopupViewService$10(NicoidPopupViewService service) {
        super();
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            // The whole tick is skipped while the seek bar is being dragged, so the drag position
            // is not overwritten.
            if (!service.seeking) {
                long bufferProgressL = 0;
                // Position is sampled only while the controls are visible. -1 tells the posted
                // update to leave the seek bar alone.
                if (this.service.setControlsState(3)) {
                    this.lastPosition = NicoidPopupViewService.player.getCurrentPosition();
                } else {
                    this.lastPosition = -1;
                }
                if (this.service.isCached) {
                    bufferProgressL = (long) this.service.duration;
                } else if (this.service.apiLoader != null) {
                    long writtenBytes = this.service.apiLoader.getWrittenBytes();
                    long totalBytes = this.service.apiLoader.getTotalBytes();
                    // Buffered share of the duration, e.g. 5,000,000 of 20,000,000 bytes of a
                    // 120000 ms video gives 30000.
                    if (!(writtenBytes == 0 || totalBytes == 0)) {
                        bufferProgressL = (long) ((int) ((((long) this.service.duration) * this.service.apiLoader.getWrittenBytes()) / this.service.apiLoader.getTotalBytes()));
                    }
                }
                // Background mode keeps resumePosition current and shows "mm:ss / mm:ss" in the
                // notification.
                if (NicoidPopupViewService.isBackgroundPlay) {
                    NicoidPopupViewService.resumePosition = NicoidPopupViewService.player.getCurrentPosition();
                    final CharSequence now = NicoidPopupViewService.formatTime(NicoidPopupViewService.resumePosition == 0 ? 0 : NicoidPopupViewService.resumePosition / 1000);
                    final CharSequence total = NicoidPopupViewService.formatTime(this.service.duration == 0 ? 0 : this.service.duration / 1000);
                    if (this.service.notificationBuilder != null) {
                        this.service.notificationBuilder.setContentTitle(this.service.videoTitle);
                        this.service.notificationBuilder.setContentText(now + " / " + total);
                        this.service.notificationManager.notify(this.service.notificationId, this.service.notificationBuilder.build());
                    }
                    final int bufferProgress = (int) bufferProgressL;
                    this.service.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (NicoidPopupViewService.listener != null) {
                                NicoidPopupViewService.listener.onProgress(NicoidPopupViewService$10.this.service, (String) now, (String) total, NicoidPopupViewService.resumePosition, NicoidPopupViewService$10.this.service.duration);
                                NicoidPopupViewService.listener.onBufferProgress(bufferProgress);
                            }
                        }
                    });
                }
                if (this.service.handler != null) {
                    final int finalBufferProgressL = (int) bufferProgressL;
                    this.service.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                NicoidPopupViewService$10.this.service.tickCount = NicoidPopupViewService$10.this.service.tickCount + 1;
                                if (NicoidPopupViewService$10.this.service.apiLoader != null) {
                                    NicoidPopupViewService$10.this.service.seekBar.setSecondaryProgress(finalBufferProgressL);
                                }
                                if (NicoidPopupViewService$10.this.lastPosition != -1) {
                                    NicoidPopupViewService$10.this.service.positionText.setText(NicoidPopupViewService.formatTime(NicoidPopupViewService$10.this.lastPosition == 0 ? 0 : NicoidPopupViewService$10.this.lastPosition / 1000));
                                    NicoidPopupViewService$10.this.service.seekBar.setProgress(NicoidPopupViewService$10.this.lastPosition);
                                    // The controls hide on the tick where tickCount passes 3,
                                    // about four seconds after they were shown.
                                    if (NicoidPopupViewService$10.this.service.tickCount > 3) {
                                        NicoidPopupViewService$10.this.service.setControlsState(1);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
