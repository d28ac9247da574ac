package com.ralnevex.nicoid;

import com.ralnevex.nicoid.callback.PlayerEventListener;

final class NicoidPopupViewService$21 implements PlayerEventListener {
    final NicoidPopupViewService service;

    NicoidPopupViewService$21(NicoidPopupViewService service) {
        this.service = service;
    }

    /**
     * State 0 shows the pause icon and state 1 the play icon. The remote client's playback state
     * is updated to match. Background mode has no button, so only the remote state changes.
     */
    @Override
    public final void onPlayStateChanged(int state) {
        switch (state) {
            case 0:
                if (!NicoidPopupViewService.isBackgroundPlay) {
                    this.service.playButton.setBackgroundResource(R.drawable.pause);
                }
                if (this.service.remoteControlSupported && NicoidUtils.getSdkVersion() >= 14 && this.service.remoteClient != null) {
                    this.service.remoteClient.setPlaybackState(3);
                }
                break;
            case 1:
                if (!NicoidPopupViewService.isBackgroundPlay) {
                    this.service.playButton.setBackgroundResource(R.drawable.play);
                }
                if (this.service.remoteControlSupported && NicoidUtils.getSdkVersion() >= 14 && this.service.remoteClient != null) {
                    this.service.remoteClient.setPlaybackState(2);
                }
                break;
            default:
                break;
        }
    }
}
