/*
 * Receives the video info loader's results for an item that was started without a title.
 * onVideoInfo stores the unescaped title shown by the progress notification, and showMessage puts
 * loader messages into the notification. onDirectPlay repeats CacheWorker's save-and-download
 * sequence on a new thread, using the loader's bundle, comment XML and cookie. Sizes and result
 * codes go to the same static fields of the service, and that thread posts a NextCacheTask in its
 * finally block.
 */
package com.ralnevex.nicoid;

import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import com.ralnevex.nicoid.callback.LoaderListener;

final class LoaderCallback implements LoaderListener {
	final NicoidDownloadCache cache;
	LoaderCallback(NicoidDownloadCache cache) {
		this.cache=cache;
	}
	@Override
	public final void onDirectPlay(final String videoUrl, final Bundle bundle, final String xmldata, final String cookie) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// With no video URL nothing is saved, but the finally block still posts
					// NextCacheTask so the queue moves on.
					if (videoUrl != null) {
						// キャッシュディレクトリ確保
						VideoCache.ensureCacheDir(cache.context);
						// サムネイル保存
						VideoCache.downloadThumbnail((bundle.containsKey("thumbImage")?bundle.getString("thumbImage"):""), cache.videoId, cache.context);
						if (cache.cacheVideo) {
							try {
								// Removing the cookie changes the loader's own bundle object and
								// keeps the cookie out of the saved .json.
								if (bundle.containsKey("cookie")) bundle.remove("cookie");
								File file = new File(VideoCache.getCacheDir(cache.context) + "/nicoid/nicoid_cache/", cache.videoId + ".json");
								FileOutputStream fos = new FileOutputStream(file, false);
								OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
								BufferedWriter bw = new BufferedWriter(osw);
								bw.write(NicoidUtils.bundleToJson(bundle));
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
							
							try {
								if (videoUrl != null) {
									// These fields are static, so resetting them through the
									// instance resets the state the progress timer reads.
									cache.downloadedSize = 0;
									cache.totalSize = 0;
									String quality = "h";
									if (videoUrl.endsWith("low")) {
										quality = "l";
									} else if (videoUrl.endsWith("mid")) {
										quality = "m";
									}
									File tempfile = new File(VideoCache.getCacheDir(cache.context) + "/nicoid/nicoid_cache/" + cache.videoId + "_" + quality +".mp4");
									File cachefile = new File(VideoCache.getCacheDir(cache.context) + "/nicoid/nicoid_cache/" + cache.videoId + ".mp4");
									if (!cachefile.exists()) {
										// As in CacheWorker, a temp file of n bytes is appended to
										// and requested from byte n, expecting 206; an empty one
										// is rewritten and must answer 200.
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
										// The expected total is the bytes already kept plus the
										// body length, e.g. 0 + 5000000 for a fresh start; it
										// drives the notification percentage and the completion
										// check below.
										cache.totalSize = cache.downloadedSize + httpResponse.getEntity().getContentLength();
										BufferedInputStream bis = new BufferedInputStream(httpResponse.getEntity().getContent());
										boolean errorHappen = false;
										VideoCache.trimCache(cache.context, cache.totalSize);
										NicoidLogger.append("動画取得開始 : " + cache.downloadedSize + " / " + cache.totalSize);
										byte[] b = new byte[1024];
										int read = 0;
										// A stop request clears downloading, ending this loop with
										// fewer bytes than the total, so no rename happens.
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
										// -1 marks the video as already cached for showResult.
										cache.totalSize = -1;
									}
								}
							} catch (Exception e) {
								 e.printStackTrace();
							}
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
				}finally {
					cache.handler.post(new NextCacheTask(cache));
				}
			}
		}).start();
	}
	@Override
	public final void onVideoInfo(Bundle bundle) {
		// HTML entities in the title are unescaped, e.g. &amp; becomes &; a missing entry leaves
		// an empty title.
		cache.videoTitle = org.apache.commons.lang.StringEscapeUtils.unescapeHtml((bundle.containsKey("videoTitle")?bundle.getString("videoTitle"):""));
	}
	@Override
	public final void showMessage(String comments) {
		// Shows the message as notification text on the handler's thread, titled with the video
		// id.
		cache.handler.post(new NotificationUpdater(cache, cache.videoId, comments));
	}
	@Override
	public final void onLoadFailed(){
	}
	@Override
	public final void onVideoUrl(String loginCookie, CookieStore cookieStore) {
	}
	@Override
	public final void onVideoUrlWithComments(String loginCookie, CookieStore cookieStore, String ticket) {
	}
}
