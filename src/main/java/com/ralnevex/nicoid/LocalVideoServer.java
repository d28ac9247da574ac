/*
 * Runs a small HTTP server for a local video player on port 52862, bound to loopback unless
 * bindHost is set, and serves one connection at a time. handleConnection parses the request and
 * serves a video URL in one of three ways: from a finished cache file through streamCachedFile, by
 * downloading into a per-quality partial file through downloadAndCache, or by relaying through
 * proxyRequest; the path comment.json returns commentJson instead. The three serving methods share
 * writtenBytes and totalBytes, which getWrittenBytes and getTotalBytes report as progress. The
 * static stopRequested flag ends every copy loop and the accept loop, and stopServer sets it. Each
 * constructor clears stopRequested, and cacheController must be set before start().
 */
package com.ralnevex.nicoid;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import com.ralnevex.nicoid.callback.CacheController;

/**
 * Extends Thread so that start() runs the accept loop in run() on its own thread, and each
 * instance owns one ServerSocket.
 */
public final class LocalVideoServer extends Thread {
  String userAgent;
  String cookieHeader;
  // 待ち受けるアドレス（null: ループバック）
  String bindHost = null;

  // キャッシュキー
  String cacheKey = null;
  // キャッシュ使用フラグ
  private boolean servingCache = false;
  // コメントJSON
  public String commentJson = null;
/** キャッシュ再生中か否かのフラグ */
  private boolean servedFromCache = false;

  /**
   * Set when the request matches a video that NicoidDownloadCache is already downloading, so the
   * progress getters read that download's counters instead of this instance's own.
   */
  private boolean cacheHit = false;
  /** キャッシュ取得時の出力抑制フラグ */
  private boolean suppressOutput = false;
  /** キャッシュ再生が有効か否か */
  private boolean cacheEnabled = false;
  /** 接続処理の多重実行を抑止するためのフラグ */
  private boolean accepting = false;

  private boolean isPaused = false;
  /** 何回接続されたか */
  private int connectionCount = 0;
  /** サーバー */
  private ServerSocket serverSocket = null;
  /** キャッシュ管理用コントローラ */
  public CacheController cacheController = null;
  /** キャッシュ時の引数。[2]はサムネイル取得に使う */
  String[] cacheArgs = null;
  /** 現在処理しているキャッシュID */
  static String currentCacheKey = null;

  /** 停止要求用フラグ */
  static boolean stopRequested = false;
  /** コンテキスト */
  private Context context;
  /** リクエストに付けるクッキー文字列 */
  private String cookie;



  /** キャッシュをさせないためのコンストラクタ */
  public LocalVideoServer(Context context, CookieStore cookieStore) {
    this.context = context;
    cacheEnabled = false;
    this.cookie = NicoidUtils.cookiesToString(cookieStore);
    // stopRequested is static, so building any new server also clears a stop issued to an earlier
    // one.
    stopRequested = false;
  }

  /** キャッシュさせるためのコンストラクタ */
  public LocalVideoServer(Context context, CookieStore cookieStore, boolean enableCache) {
    this.cacheEnabled = enableCache;
    this.context = context;
    this.cookie = NicoidUtils.cookiesToString(cookieStore);
    stopRequested = false;
  }

  /**
   * Handles every connection on the accepting thread; it holds the same instance lock as
   * streamCachedFile and proxyRequest, and downloadAndCache runs under it because it is only
   * called from here.
   */
  private synchronized void handleConnection(Socket socket) {
    try {
      OutputStream outputStream;
      InputStream inputStream;
      BufferedReader reader;

      outputStream = socket.getOutputStream();
      inputStream = socket.getInputStream();
      BufferedOutputStream bos = new BufferedOutputStream(outputStream);
      reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
      String readStr;
      String path = "";
      String method = "";
      String headers = "";
      // リクエストヘッダはここから流れてくるので全部取っちゃう
      Long rangeBegin = 0l;
      // Header lines are read until the blank line that ends them, or until the stream ends.
      while ((readStr = reader.readLine()) != null) {
        // 空行は改行のみなのでブレイク
        if (readStr.length() == 0) break;
        if (readStr.startsWith("GET") || readStr.startsWith("HEAD") || readStr.startsWith("POST")) {
          // 最初の1行はリクエスト行なので保持
          // 半角スペースで分割、最初の要素はメソッド、2つ目はパス
          // 余計な文字を削除
          String[] method_host = readStr.split("\\s");
          method = method_host[0];
          path = method_host[1].replaceAll("^\\/", "");
        } else if (!(readStr.startsWith("Host") | readStr.startsWith("Cookie"))) {
          // ヘッダー情報も後から流用するので連結 cookieはカスタム
          headers = headers + readStr + "\r\n";
        }
        // レンジがあれば開始位置を抜き出す（3番目の要素が開始位置なので要注意）
        // Range: bytes=52930560-
        if (readStr.startsWith("Range")) {
          // The split treats any run of colons, spaces, commas, hyphens or equals signs as one
          // separator, so "Range: bytes=52930560-" gives ["Range", "bytes", "52930560"] and index
          // 2 is the start offset.
          String[] range = readStr.split("[:\\s,\\-=]+");
          if (range.length > 2) {
            if (range[2].length() > 0) {
              // A value that is not a number throws here and the outer catch ends handling of this
              // connection.
              rangeBegin = Long.parseLong(range[2]);
            }
          }
        }
      }

      // プロキシ経由で取得するか否か
      boolean useProxy = false;
      // 動画の要求。ダウンロード中だったらキャッシュに切り替え
      // The session cookie goes only to the site's own hosts; any other URL gets no answer.
      if (path.matches("http://[\\w.-]+\\.nicovideo\\.jp(:\\d+)?[/?].*") && this.cookie != null) {
        // キャッシュが有効 かつ、一度もキャッシュを再生しておらず、現在ダウンロード中である。
        if (cacheEnabled && !servingCache && NicoidDownloadCache.downloading) {
          // 同じ動画をダウンロードしようとしているのなら途中から再生。
          if (NicoidDownloadCache.videoId.equals(cacheKey)) {
            // The player joins a download already running for the same cacheKey, and progress
            // starts from its current counts; because servingCache is now true, no new caching
            // starts below and the request is relayed unless a finished file exists.
            servingCache = true;
            cacheHit = true;
            writtenBytes = NicoidDownloadCache.downloadedSize;
            totalBytes = NicoidDownloadCache.totalSize;
          }
        }
        if (cacheKey != null) {
          // The name without a quality suffix is the one downloadAndCache gives a partial file
          // once it is complete, so its presence means the whole video is on disk.
          File cache = new File(VideoCache.getCacheDir(context) + "/nicoid/nicoid_cache/" + cacheKey + ".mp4");
          if (cache.exists()) {
            cacheController.onCacheReady();
            servingCache = true;
            servedFromCache = true;
            // servedFromCache stays true for the rest of this instance's life and skips both the
            // caching and the relaying branches below.
            streamCachedFile(bos, path, cache, rangeBegin);
          }
        }
        // キャッシュを開始させる。既に他のデータをキャッシュしていればパス。
        if (!servedFromCache && cacheEnabled && !servingCache && cacheArgs != null && cacheKey != null) {
          servingCache = true;
          // 画質ごとのキャッシュファイル名のサフィックス
          String cacheSfx = "h";
          // Must match the suffix rule in downloadAndCache so that both refer to the same partial
          // file; e.g. a path ending in "mid" names cacheKey_m.mp4, and any other ending names
          // cacheKey_h.mp4.
          if (path.endsWith("low")) {
            cacheSfx = "l";
          } else if (path.endsWith("mid")) {
            cacheSfx = "m";
          }
          File cache = new File(VideoCache.getCacheDir(context) + "/nicoid/nicoid_cache/" + cacheKey + "_" + cacheSfx + ".mp4");
          if (cache.exists()) {
            // キャッシュ済みの範囲より先が要求されたらプロキシで返す
            if (rangeBegin > cache.length()) {
              useProxy = true;
            } else {
              useProxy = false;
            }
          }
          // キャッシュしながら再生
          if (!useProxy) {
            downloadAndCache(bos, path, rangeBegin);
          }
        } else {
          // Every video request that does not start caching here is relayed, including joins of a
          // running download.
          useProxy = true;
        }
        // キャッシュ再生が無効の場合と、キャッシュ再生を行わなかった場合
        if (!servedFromCache && useProxy) {
          // The flag is never cleared, so any later downloadAndCache on this instance writes only
          // the file and sends the player only the headers.
          suppressOutput = true;
          // rangeBegin only offsets the progress count here; the player's own Range header is
          // forwarded within headers, because only Host and Cookie were left out of them.
          proxyRequest(bos, path, headers, method, rangeBegin);
        }

      } else if (path.startsWith("comment.json")) {
        try {
          if (commentJson == null) {
            bos.write("HTTP/1.1 404 Not Found\r\n\r\n".getBytes());
            bos.flush();
          } else {
            bos.write("HTTP/1.1 200 OK\r\n".getBytes());
            bos.write("Content-Type: text/json\r\n".getBytes());
            bos.write("Accept-Ranges: bytes\r\n".getBytes());
            // The length is counted with the same default-charset encoding that writes the body,
            // so it matches the bytes actually sent.
            bos.write(("Content-Length: " + commentJson.getBytes().length + "\r\n").getBytes());
            bos.write("Connection: close\r\n".getBytes());
            // Lets a page loaded from another origin read the JSON.
            bos.write("Access-Control-Allow-Origin: *\r\n".getBytes());
            bos.write("\r\n".getBytes());
            bos.write(commentJson.getBytes());

            bos.flush();
            bos.close();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      reader.close();
      inputStream.close();
      outputStream.close();
      socket.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Cleared even after an exception, because run accepts the next connection only while this
    // flag is false.
    accepting = false;
  }

  // キャッシュデータ返答用
  private synchronized boolean streamCachedFile(BufferedOutputStream bos, String url, File file, Long rangeBegin) {
    boolean errorSocket = false;
    if (url != null) {
      try {
        BufferedInputStream bis;
        FileInputStream fis;
        bis = null;
        fis = null;
        long totalSize = 0;
        totalSize = file.length();
        totalBytes = totalSize;
        fis = new FileInputStream(file);
        bis = new BufferedInputStream(fis);
        bis.skip(rangeBegin);

        // 有効レスポンス処理
        int bufSize = 8 * 1024;
        byte buf[] = new byte[bufSize];
        int len;
        if (rangeBegin > 0) {
          bos.write(("HTTP/1.1 206 Partial Content\r\n").getBytes());
        } else {
          bos.write(("HTTP/1.1 200 OK\r\n").getBytes());
        }
        bos.write("Content-Type: video/mp4\r\n".getBytes());
        bos.write("Accept-Ranges: bytes\r\n".getBytes());
        if (rangeBegin > 0) {
          bos.write(("Content-Range: bytes " + rangeBegin + "-" + (totalSize - 1) + "/" + totalSize + "\r\n").getBytes());
        }
        bos.write(("Content-Length:" + (totalSize - rangeBegin) + "\r\n").getBytes());
        bos.write("Connection: close\r\n".getBytes());
        bos.write("\r\n".getBytes());

        long loadedByte = rangeBegin;
        try {
          while ((len = bis.read(buf)) != -1) {
            // Checked once per 8 KiB chunk, so stopServer ends the stream within one buffer.
            if (stopRequested) break;
            loadedByte += len;
            // ソケット例外が出たら出力を停止する。
            try {
              // Progress is counted as the position in the file, so a stream that starts at 400
              // reports 400 plus each chunk.
              writtenBytes = loadedByte;
              bos.write(buf, 0, len);
            } catch (Exception e) {
              errorSocket = true;
              break;
            }
          }
        } finally {
          if (!errorSocket && !stopRequested) {
            bos.flush();
          }
          bis.close();
          fis.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return errorSocket;
  }

  // ここからキャッシュスレッド用の処理
  private long writtenBytes = 0;
  private long totalBytes = 0;
  /**
   * Sends the upstream response to the player while appending its new bytes to the partial file,
   * and renames that file once its size equals the expected total. currentCacheKey names the video
   * for as long as the download runs. Returns true on a write failure toward the player.
   */
  private boolean downloadAndCache(BufferedOutputStream bos, String url, Long rangeBegin) {
    boolean errorSocket = false;
    currentCacheKey = cacheKey;
    if (url != null) {
      DefaultHttpClient httpClient;
      BufferedInputStream bis;
      BufferedOutputStream bufStream;
      FileOutputStream fos;
      bis = null;
      fos = null;
      bufStream = null;
      try {
        // キャッシュディレクトリを用意してサムネイルをキャッシュ
        VideoCache.ensureCacheDir(context);
        // cacheArgs must hold at least three elements; index 2 is passed on for the thumbnail.
        VideoCache.downloadThumbnail(cacheArgs[2], cacheKey, context);
        String cacheSfx = "h";
        if (url.endsWith("low")) {
          cacheSfx = "l";
        } else if (url.endsWith("mid")) {
          cacheSfx = "m";
        }
        File cache = new File(VideoCache.getCacheDir(context) + "/nicoid/nicoid_cache/" + cacheKey + "_" + cacheSfx + ".mp4");
        File finished = new File(VideoCache.getCacheDir(context) + "/nicoid/nicoid_cache/" + cacheKey + ".mp4");
        // ファイルがキャッシュ終了したファイル名と重複したら除外
        if (finished.exists()) {
          // Returns without writing anything to the player.
          return false;
        }
        writtenBytes = cache.length();
        // Requests past the cached end are pulled back to it so the file grows without gaps; e.g.
        // with 4,000 bytes cached, a range from 9,000 is fetched as "bytes=4000-".
        if (rangeBegin > writtenBytes) {
          // キャッシュ済みの位置から取得する
          rangeBegin = writtenBytes;
        }
        // An existing partial file is opened for append so that new bytes extend it.
        boolean appendFlag = writtenBytes > 0;
        fos = new FileOutputStream(cache, appendFlag);
        bufStream = new BufferedOutputStream(fos);

        httpClient = new DefaultHttpClient();
        HttpGet req = new HttpGet(url);
        req.setHeader("Cookie", cookie);
        req.setHeader("Connection", "keep-alive");
        req.setHeader("Accept-Encoding", "gzip,deflate");
        req.setHeader("Accept", "*/*");
        // 開始位置がある場合のみRangeヘッダを追記
        if (rangeBegin > 0) {
          req.setHeader("Range", "bytes=" + rangeBegin + "-");
        }
        HttpResponse response = httpClient.execute(req);
        // A resume is cached only from 206 with the rest and a fresh start from 200; an error page,
        // or the whole file again, is relayed but not written to the partial file.
        boolean cacheable = response.getStatusLine().getStatusCode() == (rangeBegin > 0 ? 206 : 200);
        // E.g. resuming at 4,000 with 6,000 bytes left gives a total of 10,000, the size the
        // completion check below expects.
        totalBytes = response.getEntity().getContentLength() + rangeBegin;
        bis = new BufferedInputStream(response.getEntity().getContent());
        // The upstream status line and all headers are passed to the player unchanged.
        bos.write((response.getStatusLine().toString() + "\r\n").getBytes());
        for (Header header: response.getAllHeaders()) {
          bos.write((header.getName() + ": " + header.getValue() + "\r\n").getBytes());
        }
        bos.write("\r\n".getBytes());

        // 動画キャッシュの容量を調整
        VideoCache.trimCache(context, totalBytes);

        // キャッシュ保存
        int bufSize = 8 * 1024;
        byte buf[] = new byte[bufSize];
        int len;
        long loadedByte = rangeBegin;
        // 取得開始時点のキャッシュ済みサイズ
        long startBytes = writtenBytes;
        try {
          // ダウンロードしながらキャッシュ着手
          while ((len = bis.read(buf)) != -1) {
            if (stopRequested) break;
            // 書き込みで例外が出たら取得を中断する。
            try {
              // キャッシュ済みの範囲を超えた分だけファイルに書き込む
              if (cacheable && loadedByte + len > startBytes) {
              		int readStart = 0;
                  if (loadedByte <= startBytes) {
                    readStart = (int)(startBytes - loadedByte);
                  }
                  int readSize = len - readStart;
                  writtenBytes += readSize;
                  bufStream.write(buf, readStart, readSize);
              }
              // Advances by the whole chunk, including bytes that were already on disk.
              loadedByte += len;

              if (!suppressOutput) {
                bos.write(buf, 0, len);
              }
            } catch (Exception e) {
              errorSocket = true;
              break;
            }
          }
        } finally {
          if (!errorSocket && !stopRequested) {
            bos.flush();
          }
          // Closing the buffered stream pushes its last bytes into the file before the size
          // comparison below.
          bufStream.close();
          currentCacheKey = null;
          if (!errorSocket) {
            fos.close();
            bis.close();
          }
          // Releases the upstream connection whether or not the copy completed.
          httpClient.getConnectionManager().shutdown();
          // 全て取得できたらファイル名を変更
          if (totalBytes != 0 && writtenBytes == totalBytes) {
            cache.renameTo(finished);
            if (cacheController != null) {
              cacheController.onCacheReady();
            }
          } else {
            if (!stopRequested) {
              // Lets a later request on this instance start caching again, unless the server is
              // stopping.
              servingCache = false;
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return errorSocket;
  }
  //  ここまでキャッシュスレッド用の処理

  // コンテンツ応答用
  private synchronized boolean proxyRequest(BufferedOutputStream bos, String url, String headers, String method, long cachedSize) {
    boolean errorSocket = false;
    if (url != null) {
      HttpURLConnection conn;
      Map<String, List<String>> headerMap;
      BufferedInputStream bis;
      try {
        URL url_l;
        url_l = new URL(url);
        conn = (HttpURLConnection) url_l.openConnection();
        conn.setRequestMethod(method);
        conn.setInstanceFollowRedirects(true);
        String[] headerRaw = headers.split("\r\n");
        String[] headerFields;
        conn.setRequestProperty("Cookie", cookie);
        for (int i = 0; i < headerRaw.length; i++) {
          headerFields = headerRaw[i].split(":");
          String headerValue = "";
          for (int j = 1; j < headerFields.length; j++) {
            if (j > 1) headerValue += ":";
            headerValue += headerFields[j].trim();
          }
          conn.setRequestProperty(headerFields[0], headerValue);
        }

        // Only the connect phase is limited, to 5 seconds; no read timeout is set.
        conn.setConnectTimeout(5000);
        conn.connect();
        // For error statuses HttpURLConnection throws here, the catch below logs it, and the
        // player gets no response before the socket closes.
        bis = new BufferedInputStream(conn.getInputStream());
        headerMap = conn.getHeaderFields();
        Iterator<?> keys = headerMap.keySet().iterator();
        String headerResponse = "";
        while (keys.hasNext()) {
          String key = (String) keys.next();
          // Each value list prints as "[a, b]", so stripping the brackets leaves "a, b"; the null
          // key holds the status line, e.g. "HTTP/1.1 206 Partial Content", which is written
          // without a name.
          String corrected = headerMap.get(key).toString();
          corrected = corrected.substring(1, corrected.length() - 1);
          if (key == null) {
            headerResponse += corrected + "\r\n";
          } else {
            headerResponse += key + ": " + corrected  + "\r\n";
          }
        }
        headerResponse+="\r\n";
        int bufSize = 8 * 1024;
        byte buf[] = new byte[bufSize];
        int len;
        long loadedByte = cachedSize;
        long origLength = conn.getContentLength();
        // E.g. a 6,000-byte body relayed from offset 4,000 reports a total of 10,000.
        totalBytes = origLength + cachedSize;
        bos.write(headerResponse.getBytes());
        try {
          while ((len = bis.read(buf)) != -1) {
            if (stopRequested) break;
            // ソケット例外が出ているようなら出力を停止する。
            try {
              bos.write(buf, 0, len);
            } catch (Exception e) {
              errorSocket = true;
              break;
            }
            loadedByte += len;
            // Updated only after a successful write, so progress counts bytes actually sent.
            writtenBytes = loadedByte;
          }
        } finally {
          if (!errorSocket && !stopRequested) {
            bos.flush();
          }
          bis.close();
          conn.disconnect();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return errorSocket;
  }

  /**
   * While joined to a running download, it adopts that download's count once it is nonzero.
   */
  public final long getWrittenBytes() {
    if (cacheHit && NicoidDownloadCache.downloadedSize != 0) {
      writtenBytes = NicoidDownloadCache.downloadedSize;
    }
    return writtenBytes;
  }

  /**
   * Follows the same rule as getWrittenBytes, but for the expected full size.
   */
  public final long getTotalBytes() {
    if (cacheHit && NicoidDownloadCache.totalSize != 0) {
      totalBytes = NicoidDownloadCache.totalSize;
    }
    return totalBytes;
  }
  /**
   * The static flag stops the copy loops and the accept loop, closing the server socket makes a
   * blocked accept throw, and clearing cookie makes handleConnection refuse video URLs.
   */
  public final void stopServer() {
    // 停止要求フラグを入れる。
    stopRequested = true;
    cookie = null;
    connectionCount = 0;
    // サーバーソケットを閉じる。
    try {
      if (serverSocket != null) serverSocket.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public final void run() {
    this.setPriority(MAX_PRIORITY);
    try {
      if (serverSocket == null || serverSocket.isClosed()) {
        // stopServer()メソッドでcloseするまで待ち受ける
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        // Backlog 50 on port 52862; with bindHost null, only the device itself can connect.
        serverSocket.bind(new InetSocketAddress(bindHost == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(bindHost), 52862), 50);
      }

      // キャッシュコントローラを実行させる。
      new Thread(new Runnable() {
        @Override
        public void run() {
          // 待機状態に入る。
          cacheController.startWaiting();
        }
      }).start();

      try {
        while (!stopRequested && !serverSocket.isClosed()) {
          // handleConnection runs on this thread and clears the flag when it finishes, so
          // connections are served strictly one after another.
          if (!accepting) {
            accepting = true;
            Socket socket = serverSocket.accept();
            socket.setReuseAddress(true);
            socket.setTcpNoDelay(true);
            handleConnection(socket);
          }
        }
      } catch (SocketException e) {
        e.printStackTrace();
      } catch (Throwable e) {
        e.printStackTrace();
      } finally {
        if (serverSocket != null) {
          serverSocket.close();
        }
      }
    } catch (BindException e) {
      // ポートが使用中なので起動しない
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
