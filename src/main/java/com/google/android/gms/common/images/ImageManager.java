/*
 * Declares per-instance fields for an Android context, handler, executor and several maps, plus a
 * static lock and set.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.internal.rj;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ImageManager {
    Context context;
    Handler handler;
    b imageLoader;
    ExecutorService executor;
    Map bitmapCache;
    rj diskCache;
    Map imageCallbacks;
    Map pendingLoads;
    final static Object sLock;
    static HashSet sPendingUris;
    static {
        sLock = new Object();
        sPendingUris = new HashSet();
    }
}
