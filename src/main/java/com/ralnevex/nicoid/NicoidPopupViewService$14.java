package com.ralnevex.nicoid;

import android.view.View;

final class NicoidPopupViewService$14 implements View.OnClickListener {
    final NicoidPopupViewService service;

    NicoidPopupViewService$14(NicoidPopupViewService service) {
        this.service = service;
    }

    /**
     * Toggles comment display. The returned value picks the icon: true shows commenton.
     */
    @Override
    public final void onClick(View arg0) {
        if (NicoidPopupViewService.commentManager.setPlaying(false)) {
            this.service.commentButton.setBackgroundResource(R.drawable.commenton);
        } else {
            this.service.commentButton.setBackgroundResource(R.drawable.commentoff);
        }
    }
}
