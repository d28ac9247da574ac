/*
 * Process-wide holder for the Volley RequestQueue and ImageLoader, both built lazily the first
 * time a Context is supplied. The queue sends requests through PFXHurlStack with a User-Agent
 * fixed on first use. It keeps a disk cache in the app's cache directory, and that cache is
 * cleared once when the queue is created.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.network;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.PFXBitmapCache;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXDeviceUtil;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ClearCacheRequest;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

public class PFXNetworking {
    private String userAgent;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    public static PFXNetworking getInstance() {
        return PFXNetworking.InstanceHolder.instance;
    }

    private static File getCacheFile(Context context) {
        return new File(context.getCacheDir().getPath() + File.separator + "pfx-volley-cache");
    }

    /**
     * The first call fixes the value for the life of the process. On the main thread it takes the
     * WebView's user agent string; on any other thread it takes the http.agent system property.
     */
    private String getUserAgent(Context context) {
        if(this.userAgent == null) {
            synchronized(PFXNetworking.class) {
                if(this.userAgent == null) {
                    if(Looper.myLooper() == Looper.getMainLooper()) {
                        this.userAgent = (new WebView(context)).getSettings().getUserAgentString();
                    } else {
                        this.userAgent = System.getProperty("http.agent");
                    }
                }
            }
        }
        return this.userAgent;
    }

    /**
     * Double-checked creation under the class lock means only one queue and one loader are built
     * even when threads race. The context is used only on the call that builds them.
     */
    public final RequestQueue getRequestQueue(Context context) {
        RequestQueue queue = this.requestQueue;
        if(queue == null) {
            synchronized(PFXNetworking.class) {
                queue = this.requestQueue;
                if(queue == null) {

                    PFXHurlStack stack = new PFXHurlStack(this.getUserAgent(context));
                    BasicNetwork network = new BasicNetwork(stack);

                    File cacheFile = getCacheFile(context);
                    // The cache size comes from PFXDeviceUtil for this directory and is cast to
                    // int.
                    DiskBasedCache cache = new DiskBasedCache(cacheFile, (int) PFXDeviceUtil.calculateDiskCacheSize(cacheFile));
                    this.requestQueue = new RequestQueue(cache, network);

                    this.imageLoader = new ImageLoader(this.requestQueue, new PFXBitmapCache());

                    // Stop any running dispatchers, then start fresh ones
                    this.requestQueue.start();

                    // Runs only when the queue is built, so the disk cache is cleared once and
                    // later requests can use it.
                    DiskBasedCache clearedCache = new DiskBasedCache(getCacheFile(context));
                    this.requestQueue.add(new ClearCacheRequest(clearedCache, null));
                }
            }
        }

        return this.requestQueue;
    }

    public final ImageLoader getImageLoader(Context context) {
        // When the queue is missing, getRequestQueue also creates the loader. Otherwise a loader
        // is created only if none exists yet.
        if(this.requestQueue == null) {
            this.getRequestQueue(context);
        } else if(this.imageLoader == null) {
            this.imageLoader = new ImageLoader(this.requestQueue, new PFXBitmapCache());
        }
        return this.imageLoader;
    }

    private static final class InstanceHolder {
        private static final PFXNetworking instance = new PFXNetworking();

    }
}
