/*
 * Manages a per-video file cache under "<root>/nicoid/nicoid_cache/", where each video id owns up
 * to seven files: a complete .mp4, _l/_m/_h .mp4 variants, and .thm, .xml and .json. getCacheDir
 * resolves the root from the "cache_dir" preference and memoizes it per setting, and every other
 * method builds its paths from it. listCachedVideos turns the .json files into list entries, and
 * getCacheInfo sums an id's file sizes and reports its download state. trimCache uses those sizes
 * to delete entries through deleteVideoFiles when the "cache_size" limit would be exceeded.
 * downloadThumbnail writes the .thm file.
 */
package com.ralnevex.nicoid;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

public final class VideoCache {

	// 設定番号ごとに決定済みのキャッシュ保存先を保持する
	private static String[] cachedDirs = { null, null };

	/** 関連するキャッシュファイルをすべて削除 */
	public static long deleteVideoFiles(String vid, Context context) {

		// Each existing file's length is added before delete is called. Every suffix sits in its
		// own try, so an error on one file does not stop the others.
		long ret = 0;

		try {
			File f = new File(getCacheDir(context)+"/nicoid/nicoid_cache/" + vid + ".mp4");
			if (f.exists()) {
				ret += f.length();
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File f = new File(getCacheDir(context)+"/nicoid/nicoid_cache/" + vid + "_l.mp4");
			if (f.exists()) {
				ret += f.length();
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File f = new File(getCacheDir(context)+"/nicoid/nicoid_cache/" + vid + "_m.mp4");
			if (f.exists()) {
				ret += f.length();
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File f = new File(getCacheDir(context)+"/nicoid/nicoid_cache/" + vid + "_h.mp4");
			if (f.exists()) {
				ret += f.length();
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File f = new File(getCacheDir(context)+"/nicoid/nicoid_cache/" + vid + ".thm");
			if (f.exists()) {
				ret += f.length();
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File f = new File(getCacheDir(context)+"/nicoid/nicoid_cache/" + vid + ".xml");
			if (f.exists()) {
				ret += f.length();
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File f = new File(getCacheDir(context)+"/nicoid/nicoid_cache/" + vid + ".json");
			if (f.exists()) {
				ret += f.length();
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/** 保存されているビデオ情報をリストアップ */
	public static long listCachedVideos(ArrayList<VideoItem> items, Context context) {

		long total = 0;

		// Only .json files create entries; the video id is the file name without that suffix, e.g.
		// "abc.json" gives "abc".
		File dir = new File(getCacheDir(context)+"/nicoid/nicoid_cache/");
		if (!dir.exists()) {
			return total;
		}
		File[] files = dir.listFiles();

		if (files == null) {
			return total;
		}

		// Entries are listed in the order FileDateComparator gives.
		Arrays.sort(files, new FileDateComparator());

		for (File file : files) {
			String filename = file.getName();
			if (!filename.endsWith(".json")) {
				continue;
			}
			filename = filename.replaceAll("\\.json$", "");

			String videoTitle = filename;
			String videoNumber = filename;
			String videoInfo = "";
			String videoLength = "";
			int viewCount = 0;
			int commentCount = 0;
			int mylistCount = 0;
			String title;
			String info;

			// Counts are stored as JSON strings and parsed with Integer.parseInt. Any read, JSON
			// or number failure falls to the catch, which titles the entry with the video id;
			// counts assigned before the failing step keep their values.
			try {
				FileInputStream fis = new FileInputStream(file);
				BufferedReader r = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
				StringBuffer sb = new StringBuffer();
				String line;
				while ((line = r.readLine()) != null) {
					sb.append(line);
				}
				r.close();
				String json = sb.toString();
				JSONObject videoInfoObj = new JSONObject(json);
				videoTitle = org.apache.commons.lang.StringEscapeUtils.unescapeHtml(videoInfoObj.has("videoTitle") ? videoInfoObj.getString("videoTitle") : "");
				viewCount = Integer.parseInt(videoInfoObj.has("viewCount") ? videoInfoObj.getString("viewCount") : "0");
				commentCount = Integer.parseInt(videoInfoObj.has("commentCount") ? videoInfoObj.getString("commentCount") : "0");
				mylistCount = Integer.parseInt(videoInfoObj.has("mylistCount") ? videoInfoObj.getString("mylistCount") : "0");
				String vp = NumberFormat.getNumberInstance().format(viewCount);
				String vr = NumberFormat.getNumberInstance().format(commentCount);
				String vm = NumberFormat.getNumberInstance().format(mylistCount);
				videoInfo = String.format(context.getString(R.string.videolistStatusText), vp, vr, vm);
				int len = Integer.parseInt(videoInfoObj.has("length") ? videoInfoObj.getString("length") : "0");
				// length is in seconds, e.g. 125 prints as "02:05"; 6000 seconds prints as
				// "100:00".
				videoLength = String.format("%1$02d:%2$02d", len / 60, len % 60);
				title = videoTitle;
				info = videoInfo;
			}
			catch (Exception e) {
				title = videoNumber;
				info = videoInfo;
			}

			VideoItem item = new VideoItem();

			item.setValue("videourl", "http://www.nicovideo.jp/watch/"+videoNumber);
			item.setValue("videoid", videoNumber);
			item.setValue("thumbnail", videoNumber);
			item.setValue("length", Html.fromHtml(videoLength));
			item.setValue("rawplay", viewCount);
			item.setValue("rawres", commentCount);
			item.setValue("rawmylis", mylistCount);

			// total sums every cached file of each listed id, as measured by getCacheInfo.
			long[] cacheInfo = getCacheInfo(videoNumber, context);
			total += cacheInfo[0];
			item.setValue("cachesize", cacheInfo[0]);
			item.setValue("cached", cacheInfo[1]);
			// Size is shown in whole KB by integer division, e.g. 1536000 bytes becomes 1,500KB.
			// "(100%)" is added only when status is 0, meaning the complete .mp4 exists.
			item.setValue("videoinfo", Html.fromHtml(info+"<br>"+("<b>"+NumberFormat.getNumberInstance().format((cacheInfo[0]/1024))+"KB"+(cacheInfo[1] == 0 ? " (100%)" : "")+"</b>")));
			SimpleDateFormat f = new SimpleDateFormat(context.getString(R.string.dateFormat));
			// The shown cache time is the .json file's last-modified time.
			Date d = new Date(Long.valueOf(file.lastModified()));
			item.setValue("posttime", Html.fromHtml(String.format(context.getString(R.string.videolistCachedTime), f.format(d))));
			item.setValue("title", title);

			items.add(item);

		}

		return total;
	}

	/**
	 * Determines the sd card mount path
	 * @return sd card mount path or null if no sd card was found
	 */
	private static String findSdCardPath() {

		// read the mount paths
		HashSet<String> pathSet = new HashSet<String>();
		Scanner scanner = null;
		try {
			File f = new File("/system/etc/vold.fstab");
			scanner = new Scanner(new FileInputStream(f));
			while (scanner.hasNextLine()) {
				String nextLine = scanner.nextLine();
				// The third space-separated field of each dev_mount or fuse_mount line is taken as
				// a mount point; tabs are turned into spaces first so split sees them as
				// separators.
				if (nextLine.startsWith("dev_mount") || nextLine.startsWith("fuse_mount")) {
					nextLine = nextLine.replaceAll("\t", " ");
					String[] lineElements = nextLine.split(" ");
					String element = lineElements[2];
					pathSet.add(element);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (scanner != null)
				scanner.close();
		}

		// exclude the built-in storage path
		if (!Environment.isExternalStorageRemovable()) {
			// A non-removable primary storage is dropped so it is not chosen as the secondary
			// card.
			pathSet.remove(Environment.getExternalStorageDirectory().getPath());
		}

		// test which mount point is mounted
		List<String> mountedPaths = new ArrayList<String>();
		// HashSet iteration order is unspecified, so when several candidates are mounted, which
		// one is returned is not fixed.
		for (String mountPoint : pathSet) {
			if (isMountedPath(mountPoint)) {
				mountedPaths.add(mountPoint);
			}
		}
		return mountedPaths.size() > 0 ? mountedPaths.get(0) : null;
	}

	/** キャッシュ保存先のディレクトリ名を取得 */
	public static String getCacheDir(Context context) {
		
		// 拡張領域のルートパス
		String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// その他の候補
		String sdPath = null;
		// 選択されているキャッシュ保存先ディレクトリ番号
		int cacheDir = 0;

		//SharedPreferenceから優先キャッシュの設定を取得
		if (context != null) {
			// The preference is stored as a string; it also indexes cachedDirs, which has only
			// slots 0 and 1.
			cacheDir = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("cache_dir", "0"));
		}
		
		//候補がすでにチェックされていれば候補として返す
		if (cachedDirs[cacheDir] != null) {
			return cachedDirs[cacheDir];
		}
		
		//選択されたディレクトリを判定
		switch (cacheDir) {
		case 0:
			//通常ディレクトリを選択した場合
			sdPath = externalPath;
			break;
			
		case 1:
			//KitKat以上の場合
			if (NicoidUtils.getSdkVersion() >= 19) {
				// getExternalCacheDirs can hold null entries for unavailable volumes. Paths under
				// the primary root are skipped, and the last remaining path containing "nicoid"
				// wins.
				File[] dirs = android.support.v4.content.ContextCompat.getExternalCacheDirs(context);
				//ディレクトリをチェック
				for (File dir : dirs) {
					if (dir == null) {
						continue;
					}
					String path = dir.getAbsolutePath();
					//通常のディレクトリを除外し、アプリ名を含むものだけを候補にする
					if (path.indexOf(externalPath) == -1 && path.indexOf("nicoid") != -1) {
						sdPath = path;
					}
				}
				//Gingerbread以上KitKat未満の場合
			} else if (NicoidUtils.getSdkVersion() >= 9) {
				sdPath = findSdCardPath();
			} else {
				// Below API 9 these environment variables are tried in this order, then ext_sd under
				// primary storage.
				sdPath = System.getenv("EXTERNAL_ALT_STORAGE");
				if (sdPath == null) {
					sdPath = System.getenv("EXTERNAL_STORAGE2");
					if (sdPath == null) {
						sdPath = System.getenv("EXTERNAL_STORAGE");
						if (sdPath == null) {
							File sdDownload = new File(externalPath + "/ext_sd");
							if (sdDownload.exists()) {
								sdPath = sdDownload.getPath();
							}
						}
					}
				}
			}
		}

		// Any non-zero setting that found no secondary storage falls back to the primary root.
		if (cacheDir != 0 && sdPath == null) {
			sdPath = externalPath;
		}

		// Only non-null results are memoized, and the cache subdirectory is created for them.
		if (sdPath != null) {
			//有効なパスの場合は、キャッシュディレクトリのパスを保存
			cachedDirs[cacheDir] = sdPath;
			//ディレクトリがなければ作成
			File nicoidCache = new File(sdPath + "/nicoid/nicoid_cache/");
			if (!nicoidCache.exists()) {
				nicoidCache.mkdirs();
			}
		}

		return sdPath;
	}

	private static boolean isMountedPath(String path) {
		// used by findSdCardPath()
		boolean ret = false;
		Scanner scanner = null;
		try {
			File f = new File("/proc/mounts");
			scanner = new Scanner(new FileInputStream(f));
			while (scanner.hasNextLine()) {
				String nextLine = scanner.nextLine();
				// Any line of /proc/mounts containing path as a substring counts as mounted.
				if (nextLine.contains(path)) {
					ret = true;
					break;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (scanner != null)
				scanner.close();
		}
		return ret;
	}

	/** キャッシュ容量を適正化する。
	 * @param requiredSize 今から必要な容量 */ 
	public static void trimCache(Context context, long requiredSize) {

		// キャッシュフォルダを調べる
		File dir = new File(getCacheDir(context)+"/nicoid/nicoid_cache/");
		if (!dir.exists()) {
			return;
		}
		// The limit is in MB, defaulting to 2048; zero or less means no limit.
		int cacheMbyte = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("cache_size", "2048"));
		if (cacheMbyte <= 0) {
			// 無制限にキャッシュする
			return;
		}
		// The long cast must come before multiplying: 2048*1024*1024 is 2^31, which overflows int.
		long cacheSize = (long)cacheMbyte * 1024 * 1024;

		File[] files = dir.listFiles();

		if (files == null) {
			return;
		}

		// フォルダの合計サイズを調べる
		long totalSize = 0;
		// The total covers every entry in the directory, not only files of ids that have a .json.
		for (File file : files) {
			totalSize += file.length();
		}

		if (totalSize+requiredSize <= cacheSize) {
			// キャッシュを消す必要なし
			return;
		}

		Arrays.sort(files, new FileDateComparator());

		// 適正な範囲シークする
		long seekPosition = 0;
		// Sizes are accumulated into requiredSize in sort order until one entry would cross the
		// limit. From then on seekPosition stops updating, so that entry and every later one is
		// deleted. E.g. limit 100 with 10 required: A (30) is kept and the running size becomes
		// 40; B (70) gives 110, so B is deleted; C (20) is also deleted.
		for (File file : files) {
			String filename = file.getName();
			if (!filename.endsWith(".json")) {
				continue;
			}
			filename = filename.replaceAll("\\.json$", "");

			// 空きにこんだけ必要
			if (cacheSize > requiredSize+seekPosition) {
				seekPosition = VideoCache.getCacheInfo(filename, context)[0]; // このファイルのサイズ
			}
			if (cacheSize > requiredSize+seekPosition) {
				// まだ大丈夫
				requiredSize += seekPosition;
			}
			else {
				// そろそろヤバい
				// 1つ古いキャッシュを消す
				VideoCache.deleteVideoFiles(filename, context);
			}
		}
	}

	/** サムネイル画像をキャッシュディレクトリにダウンロード */
	public static void downloadThumbnail(String thumbUrl, String videoId, Context context) {

		HttpURLConnection con = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		int retryCount = 0;
		boolean success = false;

		try {

			// The file is opened and truncated before thumbUrl is checked, so a null URL leaves an
			// empty .thm.
			File file = new File(getCacheDir(context)+"/nicoid/nicoid_cache/" + videoId + ".thm");
			bos = new BufferedOutputStream(new FileOutputStream(file, false));

			if (thumbUrl == null) {
				bos.close();
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		try {
			try {
				// Each of up to five attempts opens a new connection. A non-200 response, a
				// timeout or another exception leaves success false and the loop tries again.
				while (!success && retryCount < 5) { // リトライは5回

					con = null;
					try {
						URL url = new URL(thumbUrl);

						con = (HttpURLConnection)url.openConnection();
						con.setRequestMethod("GET");
						con.setInstanceFollowRedirects(true);
						con.setRequestProperty("Accept-Language", "jp");
						con.setConnectTimeout(5000);
						con.connect();

						bis = new BufferedInputStream(con.getInputStream());

						try {
							if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
								byte[] buff = new byte[4096];
								// 受信したデータをファイルへ書き出す
								try {
									int len;
									while (-1 != (len = bis.read(buff))) {
										try {
											bos.write(buff, 0, len);
										} catch (Exception e) {
											e.printStackTrace();
											break;
										}
									}
								} finally {
									// success is set once a 200 response body has been read, even
									// if a write error ended the copy early, so no further attempt
									// follows.
									success = true;
								}
							}
						} finally {
							bis.close();
						}
					}
					catch (SocketTimeoutException e) {
						// no action
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally {
						if (con != null) {
							con.disconnect();
						}
					}

					retryCount++;
				}
			} finally {
				// bis may be closed a second time here. bos is flushed and closed once whatever
				// the outcome.
				if (bis != null) {
					bis.close();
				}
				bos.flush();
				bos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 関連キャッシュファイルのサイズを取得。第2要素は.mp4があれば0、なければ途中ファイルに応じて_lなら1、_mなら2、_hなら3、どれもなければ-1 */
	public static long[] getCacheInfo(String vid, Context context) {

		long size = 0;
		// status stays -1 when no video file exists. The checks run in the order _l, _m, _h, then
		// .mp4, so later matches overwrite earlier ones: _l plus _h gives 3, and a complete .mp4
		// always gives 0.
		long status = -1;

		File f;
		f = new File(getCacheDir(context)+"/nicoid/nicoid_cache/" + vid + "_l.mp4");
		if (f.exists()) {
			status = 1;
			size += f.length();
		}

		f = new File(getCacheDir(context)+"/nicoid/nicoid_cache/" + vid + "_m.mp4");
		if (f.exists()) {
			status = 2;
			size += f.length();
		}

		f = new File(getCacheDir(context)+"/nicoid/nicoid_cache/" + vid + "_h.mp4");
		if (f.exists()) {
			status = 3;
			size += f.length();
		}

		f = new File(getCacheDir(context)+"/nicoid/nicoid_cache/" + vid + ".mp4");
		if (f.exists()) {
			status = 0;
			size += f.length();
		}

		f = new File(getCacheDir(context)+"/nicoid/nicoid_cache/" + vid + ".thm");
		if (f.exists()) {
			size += f.length();
		}

		f = new File(getCacheDir(context)+"/nicoid/nicoid_cache/" + vid + ".xml");
		if (f.exists()) {
			size += f.length();
		}

		f = new File(getCacheDir(context)+"/nicoid/nicoid_cache/" + vid + ".json");
		if (f.exists()) {
			size += f.length();
		}

		return new long[] { size, status };
	}

	/**
	 *  キャッシュディレクトリがない場合は作成する 
	 */
	public static void ensureCacheDir(Context context)
	{
		try {
			// Exceptions while resolving or creating the directory are printed and not rethrown.
			String sdDir = getCacheDir(context);
			File nicoidCache = new File(sdDir + "/nicoid/nicoid_cache/");
			if(!(nicoidCache.exists())) {
				nicoidCache.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ファイルを削除する。
	 */
	public static void clearCache(Context context) {
		File dir = new File(getCacheDir(context)+"/nicoid/nicoid_cache/");
		// listFiles returns null when the directory is missing. Every direct entry is deleted, not
		// only files of known ids.
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File file : files) {
			file.delete();
		}
	}
}
