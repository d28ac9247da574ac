/*
 * Downloads one queued cache item on a background thread. It saves the thumbnail and, when video
 * caching is on, writes the info bundle as .json and the comment data as .xml. It then streams the
 * video into a quality-tagged temporary .mp4, which is renamed once complete. Progress and result
 * codes go into the service's static totalSize and downloadedSize, which its notification timer
 * and showResult read.
 */
package com.ralnevex.nicoid;

import android.content.Intent;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class CacheWorker implements Runnable {
	final NicoidDownloadCache cache;
	final Intent intent;
	CacheWorker(NicoidDownloadCache cache, Intent intent) {
		this.cache=cache;
		this.intent=intent;
	}
	@Override
	public final void run() {
		try {
			// キャッシュディレクトリ確保
			VideoCache.ensureCacheDir(cache.context);
			// サムネイル保存
			VideoCache.downloadThumbnail(intent.getStringExtra("thumbnail"), intent.getStringExtra("id"), cache.context);
			if (cache.cacheVideo) {
				Bundle info = intent.getBundleExtra("infodata");
				String xmldata = new String(intent.getByteArrayExtra("commentdata"), "UTF-8");
				try {
					// The cookie entry is removed so it is not written into the .json; a missing
					// infodata bundle throws here and skips only the .json write.
					if (info.containsKey("cookie")) info.remove("cookie");
					File file = new File(VideoCache.getCacheDir(cache.context) + "/nicoid/nicoid_cache/", cache.videoId + ".json");
					FileOutputStream fos = new FileOutputStream(file, false);
					OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
					BufferedWriter bw = new BufferedWriter(osw);
					bw.write(NicoidUtils.bundleToJson(info));
					bw.flush();
					bw.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					File file = new File(VideoCache.getCacheDir(cache.context) + "/nicoid/nicoid_cache/", cache.videoId + ".xml");
					FileOutputStream fos = new FileOutputStream(file, false);
					OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
					BufferedWriter bw = new BufferedWriter(osw);
					bw.write(xmldata);
					bw.flush();
					bw.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				String videoUrl = intent.getStringExtra("url");
				String cookie = intent.getStringExtra("cookie");
				try {
					if (videoUrl != null) {
						NicoidDownloadCache.downloadedSize = 0;
						NicoidDownloadCache.totalSize = 0;
						String quality = "h";
						// The URL suffix picks the temp tag: low gives l, mid gives m, anything
						// else h; e.g. id abc with a low URL writes abc_l.mp4, which becomes
						// abc.mp4 only when complete.
						if (videoUrl.endsWith("low")) {
							quality = "l";
						} else if (videoUrl.endsWith("mid")) {
							quality = "m";
						}
						File tempfile = new File(VideoCache.getCacheDir(cache.context) + "/nicoid/nicoid_cache/" + cache.videoId + "_" + quality +".mp4");
						File cachefile = new File(VideoCache.getCacheDir(cache.context) + "/nicoid/nicoid_cache/" + cache.videoId + ".mp4");
						if (!cachefile.exists()) {
							// An existing temp file is the resume point: e.g. 300000 bytes opens
							// it in append mode and requests bytes=300000-, while 0 overwrites it
							// and sends no Range.
							cache.downloadedSize = tempfile.length();
							FileOutputStream fos = new FileOutputStream(tempfile, (cache.downloadedSize > 0));
							BufferedOutputStream bos = new BufferedOutputStream(fos);
							NicoidLogger.append("動画取得開始 : " + cache.downloadedSize);
							DefaultHttpClient client = new DefaultHttpClient();
							HttpGet getHttp = new HttpGet(videoUrl);
							getHttp.setHeader("Cookie", cookie);
							getHttp.setHeader("Connection","keep-alive");
							getHttp.setHeader("Accept-Encoding", "gzip,deflate");
							getHttp.setHeader("Accept", "*/*");
							if (cache.downloadedSize > 0) { 
								getHttp.setHeader("Range", "bytes=" + cache.downloadedSize + "-");
							}
							HttpResponse httpResponse = client.execute(getHttp);
							// A resume needs 206 with the rest and a fresh start 200. An error page, or
							// the whole file again, is not appended; the partial file stays, as an error.
							if (httpResponse.getStatusLine().getStatusCode() != (cache.downloadedSize > 0 ? 206 : 200)) {
								cache.totalSize = -2;
								bos.close();
								client.getConnectionManager().shutdown();
								return;
							}
							// The expected full size is the bytes on disk plus the body length,
							// e.g. 300000 + 700000 = 1000000; it is handed to trimCache before any
							// byte is written.
							cache.totalSize = cache.downloadedSize + httpResponse.getEntity().getContentLength();
							BufferedInputStream bis = new BufferedInputStream(httpResponse.getEntity().getContent());
							boolean errorHappen = false;
							VideoCache.trimCache(cache.context, cache.totalSize);
							NicoidLogger.append("動画取得開始 : " + cache.downloadedSize + " / " + cache.totalSize);
							byte[] b = new byte[1024];
							int read = 0;
							// Clearing the service's downloading flag ends the loop early; the
							// sizes then differ, and the partial temp file stays for a later
							// resume.
							while((read = bis.read(b)) != -1 && cache.downloading) {
								try {
									cache.downloadedSize += read;
									bos.write(b, 0, read);
								} catch (Exception e) {
									e.printStackTrace();
									errorHappen = true;
									cache.totalSize = -2;
									break;
								}
							}
							bos.close();
							if (!errorHappen) fos.close();
							client.getConnectionManager().shutdown();
							if (cache.totalSize != 0 && cache.downloadedSize == cache.totalSize) {
								tempfile.renameTo(cachefile);
							}
							return;
						} else {
							// -1 tells showResult the video was already cached.
							cache.totalSize = -1;
						}
					}
				} catch (Exception e) {
					 e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			// Runs after the early returns too, so every item hands control back to the queue on
			// the service handler's thread.
			cache.handler.post(new NextCacheTask(cache));
		}
	}
}
