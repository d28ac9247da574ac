/*
 * Loads thumbnails for list rows into ImageViews, using an in-memory LRU cache, a thumbnail file
 * cache or an HTTP download. A row calls loadImage with its position, and a LoadTask on a single
 * background thread takes the URL from the view's tag. That task either shows a cached bitmap or
 * hands the fetch to a pool of ten threads. Each fetcher stores its result in the cache and queues
 * a new LoadTask carrying the bitmap, which posts an ImageSetter through the Handler to set the
 * view. The static maps and cache are shared by every instance, while the pools and load mode
 * belong to one.
 */
package com.ralnevex.nicoid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader2 {
	static BitmapCache bitmapCache = new BitmapCache();
	/**
	 * Marks each URL whose fetch is in progress. A URL with a null or absent entry may be fetched
	 * again, so fetchers write null when they finish.
	 */
	static Map<String, Boolean> loadingFlags = Collections.synchronizedMap(new HashMap<String, Boolean>());
	/**
	 * Holds the latest view registered for each list position. LoadTask looks the view up here
	 * when it carries none of its own.
	 */
	static Map<Integer, ImageView> imageViewsByPosition = Collections.synchronizedMap(new HashMap<Integer, ImageView>());
	static Map<String, ImageView> imageViewsByUrl = Collections.synchronizedMap(new HashMap<String, ImageView>());
	private ExecutorService fixedPool=null;
	private ExecutorService singlePool=null;
	/**
	 * Created on the thread that constructs the loader, so ImageSetter runs on that thread's
	 * looper.
	 */
	private Handler handler=new Handler();
	private Context context;
	/**
	 * Starts at 9, which is above 1, so LoadTask starts no fetch until preloadRange sets a mode of
	 * 0 or 1. Cached bitmaps are still shown.
	 */
	private int preloadMode=9;
	boolean enabled=false;
	public ImageLoader2(Context context) {
		this.context=context;

	}
	/**
	 * Each pool is nulled after shutdown so the next executeFixed or executeSingle builds a fresh
	 * one.
	 */
	public final void shutdownPools(){
		if(fixedPool!=null && !fixedPool.isShutdown()){
			fixedPool.shutdown();
			fixedPool=null;
		}
		if(singlePool!=null && !singlePool.isShutdown()){
			singlePool.shutdown();
			singlePool=null;
		}
	}
	/**
	 * Acts only when the mode changes. Switching to 0 queues a LoadTask for each position from
	 * firstVisibleItem up to but not including last, so 3 and 8 give positions 3 to 7. These tasks
	 * carry no view and do nothing for positions that loadImage never registered.
	 */
	public final void preloadRange(int firstVisibleItem,int last,int preloadMode){
		if(this.preloadMode!=preloadMode){
			this.preloadMode=preloadMode;
			if(preloadMode==0){
				for (int i=firstVisibleItem;i<last;i++) {
					executeSingle(new LoadTask(null,null,i,null));
				}
			}
		}
	}
	public final void showBitmap(Bitmap bitmap,ImageView iv,String url){
		handler.post(new ImageSetter(bitmap,iv,url));
	}
	public final void loadImage(ImageView view, int position) {
		imageViewsByPosition.put(position, view);
		executeSingle(new LoadTask(null,view,position,null));
	}
	public final void executeFixed(Runnable runnable) {
		// Created lazily, so up to ten downloads or file reads can run at once.
		if(fixedPool==null || fixedPool.isShutdown())fixedPool=Executors.newFixedThreadPool(10);
		fixedPool.execute(runnable);
	}
	public final void executeSingle(Runnable runnable) {
		// One thread runs every LoadTask in submission order, so their cache checks and flag
		// updates don't interleave.
		if(singlePool==null || singlePool.isShutdown())singlePool=Executors.newSingleThreadExecutor();
		singlePool.execute(runnable);
	}
	final class LoadTask implements Runnable {
		Integer position;
		Bitmap bitmap;
		ImageView view;
		String url;
		LoadTask(String url,ImageView view,Integer position,Bitmap bitmap) {
			this.position = position;
			this.bitmap=bitmap;
			this.view=view;
			this.url=url;
		}
		public final void run() {
			ImageView iv=imageViewsByPosition.get(position);
			if (iv != null || this.view!=null) {
				// A view carried by the task replaces the one registered for the position.
				if(this.view!=null)iv=this.view;
				// The view's tag holds the URL or cache key of the image the view should show.
				if(url==null)url = iv.getTag().toString();
				if(bitmap==null){
					bitmap = bitmapCache.get(url);
					if (bitmap== null && loadingFlags.get(url)==null) {
						// Returns before the flag is set, so the same URL can be requested again
						// once the mode is 0 or 1.
						if(preloadMode>1)return;
						loadingFlags.put(url,true);
						if(url!=null && url.length()==0)return;
						// URLs starting with "http" are downloaded; anything else is treated as a
						// key for a thumbnail file.
						if(url.startsWith("http"))
							executeFixed(new ThumbnailDownloader(url, position));
						else
							executeFixed(new CacheFileLoader(url,position));
					} else if(bitmap!=null){
						showBitmap(bitmap, iv,url);
					}
				}else{
					// A task queued by a fetcher already carries its bitmap, so it skips the cache
					// and the flags.
					showBitmap(bitmap, iv,url);
				}

			}
		}
	}
	final class ImageSetter implements Runnable {
		ImageView view;
		String url;
		Bitmap bitmap;
		ImageSetter(Bitmap bitmap,ImageView view,String url) {
			this.bitmap=bitmap;
			this.view=view;
			this.url=url;
		}
		public final void run() {
			// Comparing the tag with the URL keeps a recycled view that now shows another row from
			// getting this image. Emptying the tag afterwards makes later setters for the same URL
			// leave the view alone.
			if((view.getTag() instanceof String) && url.equals((String) view.getTag())){
                if(bitmap!=null) {
					view.setImageBitmap(bitmap);
					imageViewsByUrl.put(url, view);
                }else{
                	view.setImageResource(R.drawable.comue);
                }
				view.setVisibility(View.VISIBLE);
				//表示済みとしてタグを空にする
				view.setTag("");
			}
		}
	}
	final class CacheFileLoader implements Runnable{
		private Integer position;
		private String key;
		public CacheFileLoader(String key,Integer position){
			this.position=position;
			this.key=key;
		}
		public final void run(){
			Bitmap bitmap = bitmapCache.get(key);
			try {
				if (bitmap == null || bitmap.isRecycled()) {
					// Thumbnail files live at nicoid/nicoid_cache/<key>.thm under the video cache
					// directory. A missing file or a failed read leaves bitmap null.
					File tmbFile = new File(VideoCache.getCacheDir(context) + "/nicoid/nicoid_cache/" + key + ".thm");
					if (tmbFile.exists()) {
						FileInputStream fis = new FileInputStream(tmbFile);
						bitmap = BitmapFactory.decodeStream(fis);
						fis.close();
					}
				}

			} catch (Exception e) {}
			if (bitmap != null) {
				executeSingle(new LoadTask(key,null,position,bitmap));
				bitmapCache.put(key, bitmap);
			}
			// Cleared even on failure, so the key can be tried again.
			loadingFlags.put(key,null);
		}
	}
	final class ThumbnailDownloader implements Runnable {
		private Integer position;
		private String url;
	
		public ThumbnailDownloader(String url,Integer position) {
			this.position = position;
			this.url = url;
		}
	
		public final void run() {
			int retry=0;
			Bitmap bitmap = bitmapCache.get(url);
			// Makes at most three attempts; for example, two timeouts followed by a success stop
			// after the third. Any exception or non-200 response counts as a failed attempt.
			while (bitmap == null || bitmap.isRecycled()) {
				if(retry>=3)break;
				retry++;
				try {
					URL url2 = new URL(url);
					HttpURLConnection urlcon = (HttpURLConnection) url2
							.openConnection();
					urlcon.setRequestMethod("GET");
					urlcon.setInstanceFollowRedirects(true);
					urlcon.setRequestProperty("Accept-Language", "jp");
					urlcon.setConnectTimeout(5000);
					urlcon.connect();
					BufferedInputStream bis = new BufferedInputStream(
							urlcon.getInputStream());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try {
						if (urlcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
							byte[] buf = new byte[4096];
							int size = 0;
							while ((size = bis.read(buf)) != -1) {
								try {
									baos.write(buf, 0, size);
								} catch (Exception e) {
									e.printStackTrace();
									break;
								}
							}
							byte[] imageBytes = baos.toByteArray();
							final BitmapFactory.Options opts = new BitmapFactory.Options();
							// RGB_565 uses two bytes per pixel and drops alpha, which halves
							// memory compared with ARGB_8888.
							opts.inPreferredConfig = Bitmap.Config.RGB_565;
							bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length,opts);
						} else {
							bitmap = null;
						}
					} finally {
						baos.close();
						bis.close();
					}
				} catch (SocketTimeoutException e) {
					bitmap = null;
				} catch (Exception e) {
					e.printStackTrace();
					bitmap = null;
				}
			}
			if (bitmap != null) {
				executeSingle(new LoadTask(url,null,position,bitmap));
				bitmapCache.put(url, bitmap);
			}
			loadingFlags.put(url,null);
		}
	}
	static final class BitmapCache extends android.support.v4.util.LruCache<String, Bitmap> {
		public BitmapCache(){
			super(80);
		}
		@Override
		protected void entryRemoved(boolean evicted, String key, Bitmap bmp, Bitmap newValue) {
			// The bitmap is neither recycled nor taken off a view: a row may still draw it, and the
			// view mapped to its key may show another item by now. The GC frees it once no view
			// holds it.
			imageViewsByUrl.remove(key);
		}

		/**
		 * LruCache's default size for an entry is 1, so the limit of 80 counts bitmaps, not bytes.
		 */
		@Override
		protected int sizeOf(String str, Bitmap bmp) {
			return super.sizeOf(str, bmp);
		}

	}
}
