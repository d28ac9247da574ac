package com.ralnevex.nicoid;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class NicoidPopupViewService$11 implements View.OnClickListener {
    final NicoidPopupViewService service;

    NicoidPopupViewService$11(NicoidPopupViewService service) {
        this.service = service;
    }

    /**
     * Stores the current position in resumePosition, then opens the full-screen activity in a new
     * task with the loaded info data.
     */
    @Override
    public final void onClick(View arg0) {
        if (NicoidPopupViewService.player != null) {
            NicoidPopupViewService.resumePosition = NicoidPopupViewService.player.getCurrentPosition();
        }
        Intent videoIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.nicovideo.jp/watch/" + this.service.videoId));
        videoIntent.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoActivity");
        videoIntent.putExtra("infodata", NicoidPopupViewService.infoData);
        videoIntent.setFlags(268435456);
        this.service.startActivity(videoIntent);
    }
}
