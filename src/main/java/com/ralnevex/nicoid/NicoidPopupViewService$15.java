package com.ralnevex.nicoid;

import android.graphics.Bitmap;
import android.media.RemoteControlClient;

final class NicoidPopupViewService$15 implements Runnable {
    final NicoidPopupViewService service;
    final Bitmap bitmap;

    NicoidPopupViewService$15(NicoidPopupViewService service, Bitmap bitmap) {
        this.service = service;
        this.bitmap = bitmap;
    }

    /**
     * Runs on the handler's thread with the copy made by loadThumbnail and stores it in the remote
     * client's metadata.
     */
    @Override
    public final void run() {
        RemoteControlClient.MetadataEditor metadataEditor = this.service.remoteClient.editMetadata(false);
        metadataEditor.putBitmap(100, this.bitmap);
        metadataEditor.apply();
    }
}
