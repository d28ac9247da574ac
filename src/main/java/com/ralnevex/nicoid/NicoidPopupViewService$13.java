package com.ralnevex.nicoid;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class NicoidPopupViewService$13 implements View.OnClickListener {
    final NicoidPopupViewService service;

    NicoidPopupViewService$13(NicoidPopupViewService service) {
        this.service = service;
    }

    /**
     * Opens the video info screen in a new task. Unlike the intent built in onPlayerReady, it
     * attaches no info data extra.
     */
    @Override
    public final void onClick(View arg0) {
        Intent videoInfoIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.nicovideo.jp/watch/" + this.service.videoId));
        videoInfoIntent.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoInfoActivity");
        videoInfoIntent.setFlags(268435456);
        this.service.startActivity(videoInfoIntent);
    }
}
