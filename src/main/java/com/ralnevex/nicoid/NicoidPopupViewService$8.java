package com.ralnevex.nicoid;

import java.util.ArrayList;

import com.ralnevex.nicoid.callback.CommentListener;

final class NicoidPopupViewService$8 implements CommentListener {
    final NicoidPopupViewService service;

    NicoidPopupViewService$8(NicoidPopupViewService service) {
        this.service = service;
    }

    @Override
    public final void onCommentListLoaded(ArrayList<Comment> arrayList) {
    }

    /**
     * onPlayerReady touches views, so it is posted to the handler rather than run inside this
     * callback.
     */
    @Override
    public final void onPlaybackStart() {
        this.service.handler.post(new Runnable() {
            @Override
            public final void run() {
                NicoidPopupViewService$8.this.service.onPlayerReady();
            }
        });
    }
}
