/*
 * A Volley image cache backed by the LruCache utility, storing bitmaps under their request keys.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.LruCache;
import com.android.volley.toolbox.ImageLoader;

public class PFXBitmapCache implements ImageLoader.ImageCache {
    private LruCache<String, Bitmap> lruCache;     // LRU

    public PFXBitmapCache() {
        this.lruCache = new LruCache<String, Bitmap>() {
            @Override
            public final int sizeOf(Bitmap bitmap) {
                // The unit is KiB of pixel rows: 400 rows of 1600 bytes gives 640000/1024 = 625.
                // Bitmaps under 1 KiB count as 0.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    @Override
    public final Bitmap getBitmap(String key) {
        return this.lruCache.get(key);
    }

    @Override
    public final void putBitmap(String key, Bitmap bitmap) {
        this.lruCache.put(key, bitmap);
    }
}
