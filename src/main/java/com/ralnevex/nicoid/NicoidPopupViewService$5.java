package com.ralnevex.nicoid;

import android.media.MediaPlayer;
import android.widget.TextView;

final class NicoidPopupViewService$5 implements MediaPlayer.OnErrorListener {
    final NicoidPopupViewService service;

    NicoidPopupViewService$5(NicoidPopupViewService service) {
        this.service = service;
    }

    /**
     * Shows a red error message chosen from the error codes and stops the comments. Returning true
     * marks the error as handled, so MediaPlayer does not also call the completion listener.
     */
    @Override
    public final boolean onError(MediaPlayer arg0, int what, int extra) {
        ((TextView) this.service.popupView.findViewById(R.id.logtext)).setVisibility(0);
        ((TextView) this.service.popupView.findViewById(R.id.logtext)).setTextColor(-65536);
        ((TextView) this.service.popupView.findViewById(R.id.logtext)).setText(extra == -1004 ? this.service.getString(R.string.playerNotGetVideo) : what == -38 ? this.service.getString(R.string.playerErrorRetry) : this.service.getString(R.string.playerError));
        if (NicoidPopupViewService.commentManager != null) {
            NicoidPopupViewService.commentManager.stop();
        }
        return true;
    }
}
