/*
 * Runs as a background thread that turns a video ID into a playable stream URL, the video's
 * metadata and its parsed comments, and reports progress and results through a LoaderListener.
 * Callers construct it on a thread with a Looper, assign callback, optionally call preload, call
 * setup and then start the thread. run picks a path from the online, loginMode, jsonMode, headless
 * and directPlay flags. Metadata comes from the logged-in watch page or the anonymous embed page,
 * and resolveVideoUrl then calls the stream APIs. That step also fills messageServer, threadId,
 * userId, premium and commentRange, which fetchCommentXml and parseCommentXml read afterwards.
 * Parsed comments go to the CommentPanel's player, and both the info and the comments are written
 * to per-video cache files that offline mode reads back.
 */
package com.ralnevex.nicoid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.ralnevex.nicoid.callback.LoaderListener;

/**
 * All network and file work happens inside run on this thread. Only the URL and failure callbacks
 * are posted back through handler; the other listener methods are called directly from this worker
 * thread.
 */
public final class VideoInfoLoader extends Thread {

	/**
	 * Initial request mode for resolveVideoUrl, read from the quality_mode preference. A
	 * movie_type starting with "fl" overrides it to 2, and logged-out use always replaces it with
	 * -1 or -2.
	 */
	private int qualityMode = 0;
	/**
	 * Score threshold for comments, read from share_ng_level (default -4800). parseCommentXml
	 * keeps a chat only if its score is greater than this value, or if the value is 0.
	 */
	private int ngLevel = 0;
	/**
	 * A non-zero value is sent as the language attribute of the comment request. It also chooses
	 * the Accept-Language header in the constructor.
	 */
	private int language = 0; // 0 = 日本語 / 1 = 英語 / 2 = 繁体字

	// 内部状態
	public Boolean watching = false;
	/**
	 * When set, run hands the URL, info bundle, raw comment XML and cookie string to onDirectPlay
	 * instead of posting to onVideoUrl. On failure it passes four nulls.
	 */
	public Boolean directPlay = false;

	/**
	 * Metadata bundle stored by resolveVideoUrl. loadAndCacheComments later writes it, without its
	 * cookie entry, to the .json cache file.
	 */
	public Bundle videoInfo;
	/**
	 * Stays null until a getflv response supplies is_premium, unless loadEmbedInfo has already set
	 * it to false. A null here keeps parseCommentXml from building chatAttributes.
	 */
	public Boolean premium;
	/**
	 * Sent as the user_id attribute in comment requests. loadEmbedInfo sets it to "0", and getflv
	 * responses fill it only while it is still null.
	 */
	public String userId;
	/**
	 * Stays empty when the language preference is outside 0 to 2, so the Accept-Language header is
	 * sent with an empty value.
	 */
	public String acceptLanguage = "";

	public String cookieHeader;
	public String userAgent;

	// ビデオＵＲＬを動画ＩＤから取得するためのアカウント情報
	public CookieStore cookieStore;
	/**
	 * Taken from the non-fork thread element of the comment XML; it is one of the four values
	 * needed for chatAttributes.
	 */
	public String ticket;
	/**
	 * Picks the watch page (true) or the embed page (false) as the metadata source. When false,
	 * resolveVideoUrl forces the external-player request modes.
	 */
	public Boolean loginMode;
	/**
	 * When false, run does no network work and only replays the cached .json and .xml files
	 * through loadLocalCache.
	 */
	public Boolean online;
	/**
	 * Headless runs post the resolved URL without loading comments. The URL is posted even when it
	 * is null, as long as the load was not cancelled.
	 */
	public boolean headless = false;
	/**
	 * In JSON mode comments are parsed before the URL is posted and serialized into commentJson.
	 * Those comments are delivered through onVideoUrlWithComments and use a different range table
	 * in resolveVideoUrl.
	 */
	public boolean jsonMode = false;

	/**
	 * Created when the object is constructed, so the constructing thread must have a Looper.
	 * Posted runnables run on that thread.
	 */
	private Handler handler = new Handler();
	LoaderListener callback = null;

	/**
	 * Checked between network stages. Setting it makes resolveVideoUrl return null and stops URL
	 * posting and comment caching.
	 */
	boolean cancelled = false;
	private NgManager ngManager;
	/**
	 * Set false when run starts and true on every exit path of run. isFinished does not consult
	 * it.
	 */
	public Boolean finished = false;

	/**
	 * Must be set by setup before start; it is used for cache file names, history entries and the
	 * threadkey decision.
	 */
	String videoId;
	CommentPanel commentStore;
	/**
	 * Message server address taken from a getflv or thumb_watch response and URL-decoded by
	 * resolveVideoUrl. When it is null, comments cannot be fetched.
	 */
	public String messageServer;
	/**
	 * Thread ID from the same response; it becomes the thread attribute in both the comment
	 * request and chatAttributes.
	 */
	public String threadId;
	/**
	 * last_res value of the non-fork thread element; it is copied to the comment panel after
	 * parsing.
	 */
	public String lastRes;

	// 動画ID、タイトル、サムネイル、長さ、再生数等の表示文字列
	public String[] videoInfoStrings = { "", "", "", "", "" };

	/**
	 * When present, loadWatchPage and loadEmbedInfo return this bundle unchanged and skip all
	 * metadata requests.
	 */
	private Bundle preloadedInfo;
	/**
	 * Forces both cache files to be written even when they do not exist yet. Without it,
	 * loadAndCacheComments only refreshes files that already exist.
	 */
	boolean forceCache = false;
	/**
	 * Set when the resolved videoId starts with "so". It forces a threadkey request in
	 * fetchCommentXml and is passed on to the comment panel.
	 */
	private boolean official = false;

	private Context context;
	/**
	 * Body of the thread_leaves request element. resolveVideoUrl replaces this default with a
	 * value computed from the video length.
	 */
	private String commentRange = "0-1:100";

	private SharedPreferences prefs;

	/**
	 * Supplies ready-made metadata plus a cookie string parsed into cookieStore. run then skips
	 * the login lookup, because it only fetches cookies when cookieStore is null.
	 */
	public final void preload(Bundle info, String cookies) {
		this.preloadedInfo = info;
		this.cookieStore = NicoidUtils.parseCookies(cookies);
	}

	/**
	 * Reads all preferences once. Integer.parseInt throws NumberFormatException if a stored
	 * preference is not numeric, so a malformed setting fails construction.
	 */
	public VideoInfoLoader(final Context ctx) {
		this.context = ctx;

		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		this.ngLevel = Integer.parseInt(prefs.getString("share_ng_level", "-4800"));
        this.qualityMode = Integer.parseInt(prefs.getString("quality_mode", "0"));

		// A stored player_lang of "-1" means "use the localized default"; any other value is taken
		// as given.
		String defaultLangId = ctx.getString(R.string.settingDefaultCommentLanguage);
		String langId = prefs.getString("player_lang", defaultLangId);
		if (langId.equals("-1")) langId = defaultLangId;
		this.language = Integer.parseInt(langId);

		switch (this.language) {
			case 0: // ja-jp
				acceptLanguage = "ja-jp";
				break;
			case 1: // en-us
				acceptLanguage = "en-us";
				break;
			case 2: // zh-tw
				acceptLanguage = "zh-tw";
				break;
		}
	}

	/**
	 * Must be called before start. A null CommentPanel leaves ngManager null, so only the paths
	 * that skip comment parsing can run without one.
	 */
	public final void setup(String videoId, CommentPanel cp, Boolean loginMode, Boolean online, Boolean watching, boolean FORCE) {
		this.online = online;
		this.loginMode = loginMode;
		this.watching = watching;
		this.videoId = videoId;
		this.commentStore = cp;
		// The NG manager is shared with the panel, so the NG list it loads and the cookies set on
		// it are seen by the panel too.
		if (this.commentStore != null) this.ngManager = cp.ngManager;
		this.forceCache = FORCE;
	}

	/**
	 * Dispatches on the flags in a fixed priority: offline cache, then jsonMode, headless,
	 * directPlay, the normal path with a panel, and finally info-only without a panel. The
	 * logged-in and logged-out branches repeat the same sequence and differ only in the cookie
	 * store they use.
	 */
	@Override
	public final void run() {
		this.finished = false;
		String url = null;
		if (online) {
			if (loginMode) {
				// Logged-in runs without preloaded cookies ask NicoidUtils for stored ones. If
				// none come back, the login-failure branch ends the run.
				if (cookieStore == null) {
					callback.showMessage(context.getString(R.string.loadvideoinfoCheckLogin));
					cookieStore = NicoidUtils.getCookieStore(context);
				}

				if (cookieStore != null) {

					if (jsonMode == true) {

						// Comments are parsed before posting so that commentJson is already filled
						// when the posted runnable reads it.
						url = resolveVideoUrl(this.videoId);
						if (url != null) loadAndCacheComments();
						if (url != null && cancelled == false) postToListener(url, this.cookieStore);

					} else if (headless == true) {

						url = resolveVideoUrl(this.videoId);
						if (cancelled == false) postToListener(url, this.cookieStore);

					} else if (directPlay == true) {

						// fetchCommentText returns raw XML with no parsing or caching, so direct
						// play never touches commentStore or ngManager.
						url = resolveVideoUrl(this.videoId);

						if (url != null && cancelled == false) {

							final String videoUrl    = url;
							final Bundle videoInfo   = this.videoInfo;
							final String commentXml  = fetchCommentText();
							final String cookie      = NicoidUtils.cookiesToString(this.cookieStore);

							this.callback.onDirectPlay(videoUrl, videoInfo, commentXml, cookie);

						} else {

							this.callback.onDirectPlay(null, null, null, null);

						}

					} else {

						// The URL is posted before comments load so playback can start early.
						// Comments are fetched only if the panel has none yet.
						if (this.commentStore != null) {
							url = resolveVideoUrl(this.videoId);
							if (url != null && cancelled == false) {
								postToListener(url, this.cookieStore);
								if (!this.commentStore.isReady()) {
									loadAndCacheComments();
								}
								this.callback.showMessage(context.getString(R.string.loadvideoinfoVideoLoadStart));
							}
						} else {
							// Without a panel only metadata is loaded. An empty URL is posted and
							// url becomes "" so the onLoadFailed check below stays silent.
							Bundle ret;
							if (loginMode) {
								ret = loadWatchPage(this.videoId);
							} else {
								ret = loadEmbedInfo(this.videoId);
							}
							this.postToListener("", this.cookieStore);
							if (ret != null) this.callback.onVideoInfo(ret);
							url = "";
						}

					}

				} else {
					// No cookies means the login failed. Direct play still receives its null
					// callback so the caller is not left waiting.
					this.callback.showMessage(context.getString(R.string.loadvideoinfoLoginFail));
					this.callback.showMessage(context.getString(R.string.loadvideoinfoCheckMailAndPass));
					if (directPlay == true) this.callback.onDirectPlay(null, null, null, null);
					this.finished = true;
					return;
				}

			} else {

				// Logged-out runs start from an empty cookie store. The embed and thumb_watch
				// requests then collect their cookies into it.
				this.cookieStore = new BasicCookieStore();
				if (jsonMode == true) {

					url = resolveVideoUrl(this.videoId);
					if (url != null) loadAndCacheComments();
					if (url != null && cancelled == false) postToListener(url, this.cookieStore);

				} else if (headless == true) {

					url = resolveVideoUrl(this.videoId);
					if (cancelled == false) postToListener(url, this.cookieStore);

				} else if (directPlay == true) {

					url = resolveVideoUrl(this.videoId);
					if (url != null && cancelled == false) {

						final String videoUrl    = url;
						final Bundle videoInfo   = this.videoInfo;
						final String commentXml  = fetchCommentText();
						final String cookie      = NicoidUtils.cookiesToString(this.cookieStore);

						this.callback.onDirectPlay(videoUrl, videoInfo, commentXml, cookie);

					} else {

						this.callback.onDirectPlay(null, null, null, null);

					}

				} else {

					if (this.commentStore != null) {
						url = resolveVideoUrl(this.videoId);
						if (url != null && cancelled == false) {
							this.postToListener(url, this.cookieStore);
							if (!this.commentStore.isReady()) {
								loadAndCacheComments();
							}
							this.callback.showMessage(context.getString(R.string.loadvideoinfoVideoLoadStart));
						}
					} else {
						Bundle ret;
						// loginMode is false on this branch, so the embed page is always used
						// here.
						if (loginMode) {
							ret = loadWatchPage(this.videoId);
						} else {
							ret = loadEmbedInfo(this.videoId);
						}
						this.postToListener("", this.cookieStore);
						if (ret != null) this.callback.onVideoInfo(ret);
						url = "";
					}

				}
			}

			// Every path that ended with a null URL gets onLoadFailed on the handler thread. This
			// includes direct play and headless failures, which have already had their own
			// callbacks.
			if (url == null) {
				handler.post(new Runnable() {
					public void run() {
						callback.onLoadFailed();
					}
				});
			}

		} else {
			// Offline mode has no failure callback; missing cache files simply produce no info and
			// no comments.
			loadLocalCache(); // キャッシュから動画情報とコメントを読み込む
		}
		this.finished = true;
	}

	/**
	 * Reports done when the load was cancelled or no video ID was ever set. It does not track
	 * whether run has completed.
	 */
	public final boolean isFinished() {
		boolean ret = videoId == null;
		if (cancelled) {
			return true;
		}
		return ret;
	}


    /**
     * Returns metadata from the logged-in watch page, or null on any failure. Pages with embedded
     * watch API JSON are parsed by parseVideoJson (version 0); otherwise a 200 page goes through
     * parseThumbInfo (version 1). The description is then rewritten into HTML links, the cookie
     * string is added, and the result is recorded in history.
     */
    private Bundle loadWatchPage(String videoId) {
        Bundle retObj = null;
        // Preloaded info skips every step below, including link rewriting and the history entry.
        if (this.preloadedInfo != null) {
            this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInformationAcquired));
            retObj = this.preloadedInfo;

        } else {
            try {
                this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInfoLoad));

                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet("http://www.nicovideo.jp/watch/" + videoId + "?watch_harmful=2");
                HttpContext httpContext = new BasicHttpContext();
                httpContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieStore);
                httpGet.setHeader("Accept-Language", this.acceptLanguage);
                HttpResponse httpResponse = httpClient.execute(httpGet, httpContext);
                String pageSource = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");

                // A page carrying the profile-entry heading means the account cannot play videos
                // yet. Only the three messages at the end are shown, and null is returned.
                if (pageSource.indexOf("<h1>プロフィール情報の入力</h1>") < 0) {
                    this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInfoAnalysis));
                    // If several containers match, the last one wins. Its text is HTML-unescaped
                    // before being parsed as JSON.
                    Pattern p = Pattern.compile("id=\"watchAPIDataContainer\"[^>]+?>([^<]+?)</div>", Pattern.DOTALL);
                    Matcher m = p.matcher(pageSource);
                    String videoInfoJson = null;
                    while (m.find()) {
                        videoInfoJson = StringEscapeUtils.unescapeHtml(m.group(1));
                    }

                    Bundle videoInfo = new Bundle();
                    int statusCode = httpResponse.getStatusLine().getStatusCode();

                    // The status code only matters when no embedded JSON was found. Errors 503,
                    // 404 and 403 get specific messages, and any other code shows the raw status
                    // line.
                    if (videoInfoJson == null) {
                        if (statusCode == HttpStatus.SC_OK) {
                            videoInfo = this.parseThumbInfo(pageSource);
                            videoInfo.putInt("nicovideo_version", 1);
                        } else if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                            this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInfoLoadFail));
                            this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInfoLoadFail503));
                            return retObj;
                        } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                            this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInfoLoadFail));
                            this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInfoLoadFail404));
                            return retObj;
                        } else if (statusCode == HttpStatus.SC_FORBIDDEN) {
                            this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInfoLoadFail));
                            this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInfoLoadFail403));
                            return retObj;
                        } else {
                            this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInfoLoadFail));
                            this.callback.showMessage(httpResponse.getStatusLine().toString());
                            return retObj;
                        }
                    } else {
                        videoInfo = this.parseVideoJson(videoInfoJson);
                        videoInfo.putInt("nicovideo_version", 0);
                    }

                    // 詳細
                    String description = videoInfo.getString("description");
                    if (description == null) description = this.context.getString(R.string.loadvideoinfoInfoLoadDescriptionFail);
                    NicoidLogger.append(description);
                    description = description.replaceAll("<span id=\"deleted_message_default\">(.+?)</span>", "<font color='#ff0000'>$1</font>");
                    description = description.replaceAll("href=\"(h?ttps?://)([^\"]+)\"", "motoweblink\"$2\"");
                    description = description.replaceAll(">(h?ttps?://)([^<]+)</a>", "nakaweblink>$2</a>");
                    description = description.replaceAll("(h?ttps?)(://[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)", "<a href='http$2'>http$2</a>");
                    description = description.replaceAll("motoweblink\"([^\"]+)\"", "href='http://$1'");
                    description = description.replaceAll("nakaweblink>([^<]+)</a>", ">http://$1</a>");

                    // The version-1 page also turns plain IDs into anchors. For example, "sm123"
                    // becomes an anchor to the watch path for sm123 with the text sm123, and
                    // "co45" becomes an anchor to community co45.
                    String original = description;

                    if (videoInfo.getInt("nicovideo_version", 0) == 1) {
                        original = original.replaceAll("(http://com.nicovideo.jp/community/|)co([0-9]+)", "<a href='http://com.nicovideo.jp/community/co$2'>$1co$2</a>");
                        original = original.replaceAll("(http://www.nicovideo.jp/|)(mylist|user|watch)/([0-9/]+)", "<a href='http://www.nicovideo.jp/$2/$3'>$1$2/$3</a>");
                        original = original.replaceAll("(http://www.nicovideo.jp/watch/|)(sm|so|nm)([0-9]+)", "<a href='http://www.nicovideo.jp/watch/$2$3'>$1$2$3</a>");
                    }

                    // Every double quote becomes a single quote, matching the single-quoted
                    // attributes produced above.
                    original = original.replaceAll("\"", "'");
                    videoInfo.putString("description_original", original);

                    // The cookie string travels with the info bundle. loadAndCacheComments removes
                    // it before writing the bundle to disk.
                    videoInfo.putString("cookie", NicoidUtils.cookiesToString(this.cookieStore));

                    // Nickname falls back to the name key. Every whitespace-plus-さん sequence is
                    // removed, for example "Taro さん" becomes "Taro".
                    String nick = videoInfo.getString("nickname");
                    if (nick == null) nick = videoInfo.getString("name");
                    if (nick != null) videoInfo.putString("nickname", nick.replaceAll("\\sさん", ""));

                    httpClient.getConnectionManager().shutdown();

                    // Also fills videoInfoStrings and adds a history entry. It throws if the
                    // length key is missing, and the catch below then makes this method return
                    // null.
                    this.storeVideoInfo(videoInfo);
                    retObj = videoInfo;
                } else {
                    this.callback.showMessage("「プロフィール登録」を完了させてください");
                    this.callback.showMessage("ブラウザからニコニコ動画にアクセスし");
                    this.callback.showMessage("アカウント情報が未入力のため動画を再生できません");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return retObj;
    }

    /**
     * Builds the comment request packet and POSTs it to the message server with the shared
     * cookies. It returns the response body only for HTTP 200, and null for other codes or any
     * exception. The client is always shut down in finally, so each call uses a fresh connection.
     */
    private String fetchCommentXml(String url, String threadId, boolean forceThreadKey, String commentRange) {
        HttpClient httpClient = new DefaultHttpClient();
        String commentXmlBody = null;

        try {
            // Starts with the user_id attribute. When a threadkey is used and the user ID is null
            // or "0", that attribute is dropped.
            String userIdString = "user_id=\"" + this.userId + "\"";

            // A threadkey is requested for official videos or purely numeric IDs. Its threadkey
            // and force_184 values are added as extra attributes on every thread element below.
            if (forceThreadKey == true || this.videoId.matches("^[0-9]+$")) {
                HttpGet httpGet = new HttpGet("http://flapi.nicovideo.jp/api/getthreadkey?thread=" + threadId);
                HttpContext httpContext = new BasicHttpContext();
                httpContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieStore);
                HttpResponse httpResponse = httpClient.execute(httpGet, httpContext);
                String apiBuffer = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");
                Pattern p = Pattern.compile("threadkey=([^&]+)&force_184=([0-9]+)", Pattern.DOTALL);
                Matcher m = p.matcher(apiBuffer);

                while (m.find()) {
                    if (this.userId == null || this.userId.equals("0")) {
                        userIdString = "";
                    }
                    userIdString += " threadkey=\"" + m.group(1) + "\" force_184=\"" + m.group(2) + "\"";
                }
            }

            // Japanese (0) sends no language attribute; other values send, for example,
            // language="1".
            String lang = "";
            if (this.language != 0) {
                lang = "language=\"" + this.language + "\"";
            }

            // The packet asks for the main thread, for leaves in the commentRange window (for
            // example "0-6:100,500"), and for the fork thread. parseCommentXml treats chats from
            // the fork thread as uploader or script comments.
            String payload = "";
            payload += "<packet>";
            payload += "<thread thread=\"" + threadId + "\" version=\"20090904\" " + userIdString + " scores=\"1\" with_global=\"1\" " + lang + "/>";
            payload += "<thread_leaves thread=\"" + threadId + "\" " + userIdString + " scores=\"1\" " + lang + ">" + commentRange + "</thread_leaves>";

            payload += "<thread thread=\"" + threadId + "\" res_from=\"-1000\" version=\"20061206\" " + userIdString + " fork=\"1\" click_revision=\"-1\" scores=\"1\"/>";

            payload += "</packet>";

            HttpPost httpPost = new HttpPost(url);

			// Both socket and connect timeouts are 18 seconds. Callers make up to three attempts,
			// so a silent server can block this thread for several minutes.
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 18000);
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 18000);

            HttpContext httpContext = new BasicHttpContext();
            httpContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieStore);
            httpPost.setEntity(new StringEntity(payload, "UTF-8"));

            HttpResponse httpResponse = httpClient.execute(httpPost, httpContext);
            int code = httpResponse.getStatusLine().getStatusCode();

            // Non-200 codes are only logged, and the null return is what makes the callers retry.
            if (code != HttpStatus.SC_OK) {
                NicoidLogger.append(String.valueOf(code));
            } else {
                commentXmlBody = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return commentXmlBody;
    }


	/**
	 * Serializes comments into an array of object literals with unquoted keys and every value
	 * written as a quoted string; text, mail and user ID are JavaScript-escaped. yukotime is
	 * always "0". An empty list gives "[]", and a failure returns null.
	 */
	private static String commentsToJson(ArrayList<Comment> comments) {
		String retObj = null;

		try {
			StringBuffer buf = new StringBuffer();

			// The flag puts a comma before every element except the first.
			boolean comma = false;

			buf.append("[");

			for (Comment comment : comments) {

				if (comma == true) {
					buf.append(",");
				} else {
					comma = true;
				}

				buf.append("{");
				buf.append("comment:\"" + StringEscapeUtils.escapeJavaScript(comment.text)         + "\",");
				buf.append("command:\"" + StringEscapeUtils.escapeJavaScript(comment.mail)         + "\",");
				buf.append("userid:\""  + StringEscapeUtils.escapeJavaScript(comment.userId)       + "\",");
				buf.append("vpos:\""    + comment.time                  + "\",");
				buf.append("fornum:\""  + comment.commentNo             + "\",");
				buf.append("colo:\""    + comment.command               + "\",");
				buf.append("size:\""    + comment.size                  + "\",");
				buf.append("type:\""    + comment.location              + "\",");
				buf.append("yukotime:\""+ "0"                 + "\",");
				buf.append("mode:\""    + comment.scriptType            + "\",");
				buf.append("jumptime:\""+ comment.jumpTo                + "\",");
				buf.append("date:\""    + comment.date                  + "\",");
				buf.append("isNGComment:\"" + comment.isNg              + "\"");
				buf.append("}");
			}

			buf.append("]");

			retObj = buf.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return retObj;
	}

	/**
	 * Formats list-display strings and records a history entry. The length is parsed outside any
	 * try, so a missing or non-numeric length throws out to the caller. A count that fails to
	 * parse only leaves the status text empty.
	 */
	private void storeVideoInfo(Bundle videoInfo) {

        String thumb = videoInfo.getString("thumbImage");
        String title = videoInfo.getString("videoTitle");
        // The length is stored in seconds; NicoidUtils.formatTime converts it to display text.
        String time  = (String)NicoidUtils.formatTime(Integer.parseInt(videoInfo.getString("length")));

		String videoinfo = "";

        // Counts use the default locale's grouping, so 12345 shows as "12,345" in an English
        // locale.
        try {
            String viewCount = NumberFormat.getNumberInstance().format(Integer.parseInt(videoInfo.getString("viewCount")));
            String commentCount = NumberFormat.getNumberInstance().format(Integer.parseInt(videoInfo.getString("commentCount")));
            String mylistCount = NumberFormat.getNumberInstance().format(Integer.parseInt(videoInfo.getString("mylistCount")));

            videoinfo = String.format(this.context.getString(R.string.videolistStatusText), viewCount, commentCount, mylistCount);

        } catch (Exception e) {
        }

        this.videoInfoStrings[0] = this.videoId;
        this.videoInfoStrings[1] = title;
        this.videoInfoStrings[2] = thumb;
        this.videoInfoStrings[3] = time;
        this.videoInfoStrings[4] = videoinfo;

        try {
            // The history entry stores the list strings plus the current time in milliseconds as
            // posttime.
            JSONObject historyData = new JSONObject();
            historyData.put("videoinfo",  this.videoInfoStrings[4]);
            historyData.put("length",     this.videoInfoStrings[3]);
            historyData.put("thumbnail",  this.videoInfoStrings[2]);
            historyData.put("posttime",   System.currentTimeMillis());
            historyData.put("title",      this.videoInfoStrings[1]);
            historyData.put("videourl",   this.videoInfoStrings[0]);
            NicoidUtils.addToHistory(historyData, this.context);

        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Calls the listener on the handler's thread. commentJson is read when the runnable runs
	 * rather than when it is posted, so in JSON mode parsing must finish before this call.
	 */
	private void postToListener(final String vid, final CookieStore cookies) {
		handler.post(new Runnable() {

			public void run() {

				if (jsonMode == false) {
					callback.onVideoUrl(vid, cookies);
				} else {
					callback.onVideoUrlWithComments(vid, cookies, commentJson);
				}

			}

		});
	}

	/**
	 * Written by parseCommentXml in JSON mode and read by postToListener's runnable on the handler
	 * thread.
	 */
	public String commentJson;

	/**
	 * Splits a mail field on whitespace, and for each of colour, position and size keeps the first
	 * recognized token. retArr receives {size, position, colour int}, with null for a category
	 * that was not found. styleArr receives the matching size word, position word and CSS colour,
	 * and entries for missing categories are left untouched. For example, "184 ue red big" gives
	 * {2, 2, red} and {"big", "ue", "rgb(255, 0, 0)"}.
	 */
	public static void parseCommandStyle(String command, Integer[] retArr, String[] styleArr) {
		String[] params = command.split("\\s");
		int i = 0;

		Integer fontSize = null;
		Integer vpos = null;
		Integer color = null;

		while (i < params.length) {
			String param = params[i];

			try {
				if (color == null) {
					// Color.parseColor throws on a malformed hex token. The catch below skips that
					// token, and colour stays open for later tokens.
					if (param.startsWith("#")) {
						color = Color.parseColor(param);
						styleArr[2] = param;
					} else {
						// 以下特定キーワード
						if (param.equalsIgnoreCase("white")) {
							color = Color.rgb(0xff, 0xff, 0xff);
							styleArr[2] = "rgb(255, 255, 255)";
						} else if (param.equalsIgnoreCase("red")) {
							color = Color.rgb(0xff, 0x00, 0x00);
							styleArr[2] = "rgb(255, 0, 0)";
						} else if (param.equalsIgnoreCase("pink")) {
							color = Color.rgb(0xff, 0x80, 0x80);
							styleArr[2] = "rgb(255, 128, 128)";
						} else if (param.equalsIgnoreCase("orange")) {
							color = Color.rgb(0xff, 0xcc, 0x00);
							styleArr[2] = "rgb(255, 204, 0)";
						} else if (param.equalsIgnoreCase("yellow")) {
							color = Color.rgb(0xff, 0xff, 0x00);
							styleArr[2] = "rgb(255, 255, 0)";
						} else if (param.equalsIgnoreCase("green")) {
							color = Color.rgb(0x00, 0xff, 0x00);
							styleArr[2] = "rgb(0, 255, 0)";
						} else if (param.equalsIgnoreCase("cyan")) {
							color = Color.rgb(0x00, 0xff, 0xff);
							styleArr[2] = "rgb(0, 255, 255)";
						} else if (param.equalsIgnoreCase("blue")) {
							color = Color.rgb(0x00, 0x00, 0xff);
							styleArr[2] = "rgb(0, 0, 255)";
						} else if (param.equalsIgnoreCase("purple")) {
							color = Color.rgb(0xc0, 0x00, 0xff);
							styleArr[2] = "rgb(192, 0, 255)";
						} else if (param.equalsIgnoreCase("black")) {
							color = Color.rgb(0x00, 0x00, 0x00);
							styleArr[2] = "rgb(0, 0, 0)";

						} else if (param.equalsIgnoreCase("white2")) {
							color = Color.rgb(0xcc, 0x00, 0x33);
							styleArr[2] = "rgb(204, 0, 51)";
						} else if (param.equalsIgnoreCase("red2")) {
							color = Color.rgb(0xcc, 0x00, 0x33);
							styleArr[2] = "rgb(204, 0, 51)";
						} else if (param.equalsIgnoreCase("pink2")) {
							color = Color.rgb(0xff, 0x33, 0xcc);
							styleArr[2] = "rgb(255, 51, 204)";
						} else if (param.equalsIgnoreCase("yellow2")) {
							color = Color.rgb(0xff, 0x66, 0x00);
							styleArr[2] = "rgb(255, 102, 0)";
						} else if (param.equalsIgnoreCase("orange2")) {
							color = Color.rgb(0x99, 0x99, 0x00);
							styleArr[2] = "rgb(153, 153, 0)";
						} else if (param.equalsIgnoreCase("green2")) {
							color = Color.rgb(0x00, 0xcc, 0x66);
							styleArr[2] = "rgb(0, 204, 102)";
						} else if (param.equalsIgnoreCase("cyan2")) {
							color = Color.rgb(0x00, 0xcc, 0xcc);
							styleArr[2] = "rgb(0, 204, 204)";
						} else if (param.equalsIgnoreCase("blue2")) {
							color = Color.rgb(0x33, 0x99, 0xff);
							styleArr[2] = "rgb(51, 153, 255)";
						} else if (param.equalsIgnoreCase("purple2")) {
							color = Color.rgb(0x66, 0x33, 0xcc);
							styleArr[2] = "rgb(102, 51, 204)";
						} else if (param.equalsIgnoreCase("black2")) {
							color = Color.rgb(0x66, 0x66, 0x66);
							styleArr[2] = "rgb(102, 102, 102)";
						}
					}
				}

				// Position codes: naka 0, shita 1, ue 2.
				if (vpos == null) {
					if (param.equalsIgnoreCase("naka")) vpos = 0;
					else if (param.equalsIgnoreCase("shita")) vpos = 1;
					else if (param.equalsIgnoreCase("ue")) vpos = 2;

					if (vpos != null) styleArr[1] = param;
				}

				// Size codes: medium 0, small 1, big 2.
				if (fontSize == null) {
					if (param.equalsIgnoreCase("medium")) fontSize = 0;
					if (param.equalsIgnoreCase("small"))  fontSize = 1;
					else if (param.equalsIgnoreCase("big")) fontSize = 2;

					if (fontSize != null) styleArr[0] = param;
				}

			} catch (Exception e) {
			}


			i++;
		}
		retArr[0] = fontSize;
		retArr[1] = vpos;
		retArr[2] = color;
	}

	/**
	 * Flattens the watch API JSON into a string bundle. It copies flashvars first, then
	 * videoDetail, then uploaderInfo or channelInfo, so a later object overwrites an equal key
	 * from an earlier one. A missing flashvars or videoDetail throws inside the try, which returns
	 * whatever was copied so far.
	 */
	private static Bundle parseVideoJson(String json) {
		Bundle retObj = new Bundle();

		try {
			JSONObject jsonObj = new JSONObject(json);

			JSONObject flashvars = null;
			if (jsonObj.has("flashvars")) flashvars = jsonObj.getJSONObject("flashvars");

			JSONObject videoDetail = null;
			if (jsonObj.has("videoDetail")) videoDetail = jsonObj.getJSONObject("videoDetail");

			JSONObject userDetail = null;
            if (jsonObj.has("uploaderInfo")) {
                userDetail = jsonObj.getJSONObject("uploaderInfo");
            } else if (jsonObj.has("channelInfo")) {
                userDetail = jsonObj.getJSONObject("channelInfo");
            }

			Iterator<String> keyIt;

			keyIt = flashvars.keys();
			while (keyIt.hasNext()) {
				String key = (String)keyIt.next();
				retObj.putString(key, flashvars.getString(key));
			}

			keyIt = videoDetail.keys();
			while (keyIt.hasNext()) {
				String key = (String)keyIt.next();
				retObj.putString(key, videoDetail.getString(key));
			}

			if (userDetail != null) {
                keyIt = userDetail.keys();
                while (keyIt.hasNext()) {
                    String key = (String)keyIt.next();
                    retObj.putString(key, userDetail.getString(key));
                }
            }

		} catch (Exception e) {
			e.printStackTrace();
		}

		return retObj;
	}

	/**
	 * Offline replay of the two cache files written by loadAndCacheComments. The .json file is
	 * sent to onVideoInfo, and the .xml file is placed on the panel and parsed. An empty URL is
	 * always posted at the end, even when both files are missing. This path needs a non-null
	 * commentStore whenever the .xml file exists.
	 */
	private void loadLocalCache() {
		this.callback.showMessage(this.context.getString(R.string.loadvideoinfoLocalMode));
		StringBuffer buf;

		try {
			File videoCache = new File(VideoCache.getCacheDir(this.context) + "/nicoid/nicoid_cache/", this.videoId + ".json");
			if (videoCache.exists()) {
				this.callback.showMessage(this.context.getString(R.string.loadvideoinfoOfflineInfoLoad));
				Bundle props = new Bundle();

				FileInputStream fis = new FileInputStream(videoCache);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader br = new BufferedReader(isr);
				String line;

				// readLine drops line terminators, so the cached text is joined into one line
				// before it is parsed.
				buf = new StringBuffer();
				while ((line = br.readLine()) != null) buf.append(line);
				br.close();
				String json = buf.toString();
				JSONObject jsonObj = new JSONObject(json);
				Iterator<String> keyIt = jsonObj.keys();
				while (keyIt.hasNext()) {
					String key = (String)keyIt.next();
					props.putString(key, jsonObj.getString(key));
				}
				// Every value comes back as a string, including nicovideo_version, which was
				// written as an int.
				this.callback.onVideoInfo(props);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			File videoCache = new File(VideoCache.getCacheDir(this.context) + "/nicoid/nicoid_cache/", this.videoId + ".xml");
			if (videoCache.exists()) {
				this.callback.showMessage(this.context.getString(R.string.loadvideoinfoOfflineCommentLoad));
				FileInputStream fis = new FileInputStream(videoCache);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader br = new BufferedReader(isr);
				String line;
				buf = new StringBuffer();
				while ((line = br.readLine()) != null) buf.append(line);
				br.close();
				String comment = buf.toString();
				this.commentStore.commentXml = comment;
				this.parseCommentXml(comment);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		this.postToListener("", this.cookieStore);
	}

	/**
	 * Builds a version-1 info bundle. It extracts the page hash into NicoidUtils with a timestamp
	 * and the canonical watch ID into "v", then fetches the thumb-info XML without cookies and
	 * maps its elements to bundle keys. It returns null when the XML carries a code element, which
	 * signals an error.
	 */
	private Bundle parseThumbInfo(String pageSource) {
		Bundle retObj = null;
		retObj = new Bundle();
		try {
			Pattern p = Pattern.compile("addVideoToDeflist\\([0-9]+, '([^']+)'\\);", Pattern.DOTALL);
			Matcher m = p.matcher(pageSource);
			if (m.find()) {
				NicoidUtils.pageHash = m.group(1);
				NicoidUtils.hashTimestamp = System.currentTimeMillis();

			}

			p = Pattern.compile("<link rel=\"canonical\" href=\"/watch/([^\"]+)\">", Pattern.DOTALL);
			m = p.matcher(pageSource);
			if (m.find()) {
				String v = m.group(1);
				retObj.putString("v", v);
			}

			JSONArray tagList = new JSONArray();
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(new HttpGet("http://ext.nicovideo.jp/api/getthumbinfo/" + this.videoId), new BasicHttpContext());
			String xml = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");
			// Only elements whose text contains no '<' and whose closing tag is followed by a
			// newline match. Container elements are skipped and only their leaf children are read.
			p = Pattern.compile("<([a-zA-Z_]+?)(\\s[^>]+|)>([^<]+?)</[a-zA-Z_]+?>\n", Pattern.DOTALL);
			m = p.matcher(xml);

			while (m.find()) {
				String tag = (String)m.group(1);
				if (tag.equals("tag")) {
					JSONObject obj = new JSONObject();
					obj.put("tag", m.group(3));
					tagList.put(obj);
					continue;
				} else if (tag.equals("length")) {
					// An "m:ss" length is converted to seconds, for example "5:03" gives 5*60+3 =
					// 303.
					Integer minutes = Integer.parseInt(((String) m.group(3)).replaceAll("([0-9]+):([0-9]+)",  "$1"));
					Integer seconds = Integer.parseInt(((String) m.group(3)).replaceAll("([0-9]+):([0-9]+)",  "$2"));
					retObj.putString("length", "" + (minutes * 60 + seconds));
					continue;
				} else if (tag.equals("code")) {
					this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInfoLoadFail));
					this.callback.showMessage(((String) m.group(3)));
					return null;
				} else if (tag.equals("video_id")) {
					// Renamed keys fall through to the shared putString below; unlisted elements
					// keep their XML name.
					tag = "videoId";
				} else if (tag.equals("description")) {
					tag = "description";
				} else if (tag.equals("thumbnail_url")) {
					tag = "thumbImage";
				} else if (tag.equals("title")) {
					tag = "videoTitle";
				}
				if (tag.equals("view_counter")) {
					tag = "viewCount";
				}
				if (tag.equals("comment_num")) {
					tag = "commentCount";
				}
				if (tag.equals("mylist_counter")) {
					tag = "mylistCount";
				}
				retObj.putString(tag, ((String) m.group(3)));
			}

			// Tags collect into a JSON array string of {"tag": …} objects.
			retObj.putString("tagList", tagList.toString());
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retObj;
	}

	/**
	 * Gets comment XML from the panel if it already has some, otherwise from the message server in
	 * up to three attempts. Unless cancelled, it then refreshes the cache files and parses the
	 * comments into the panel. It needs both commentStore and ngManager; any exception ends in the
	 * generic comment-error message.
	 */
	private void loadAndCacheComments() {
		try {
			String comment = null;

			if (this.commentStore.commentXml != null) {
				comment = this.commentStore.commentXml;
				this.callback.showMessage(this.context.getString(R.string.loadvideoinfoCommentAcquired));
			} else if (this.messageServer != null) {
				this.callback.showMessage(this.context.getString(R.string.loadvideoinfoCommentLoad));

				// Each attempt is a full fetchCommentXml with its own 18-second timeouts, and a
				// later attempt runs only if the previous one returned null.
				comment = this.fetchCommentXml(this.messageServer, this.threadId, this.official, commentRange);
				if (comment == null) comment = this.fetchCommentXml(this.messageServer, this.threadId, this.official, commentRange);
				if (comment == null) comment = this.fetchCommentXml(this.messageServer, this.threadId, this.official, commentRange);
			} else {
				this.callback.showMessage(this.context.getString(R.string.loadvideoinfoCommentLoadFail));
			}

			if (cancelled == false) {
				Bundle info = this.videoInfo;

				VideoCache.ensureCacheDir(this.context);

				try {
					File videoCache = new File(VideoCache.getCacheDir(this.context) + "/nicoid/nicoid_cache/", this.videoId + ".json");
					// The info file is rewritten only when it already exists or when caching is
					// forced, so a normal run never creates new cache entries.
					if ((info != null && videoCache.exists())|| this.forceCache == true) {
						if (this.forceCache == false) this.callback.showMessage(this.context.getString(R.string.loadvideoinfoCacheInformationUpdate));
						Bundle genuine = (Bundle)info.clone();
						// The session cookie string is removed so it never reaches the cache file.
						if (genuine.containsKey("cookie")) genuine.remove("cookie");
						FileOutputStream fos = new FileOutputStream(videoCache, false);
						OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
						BufferedWriter bw = new BufferedWriter(osw);
						String json = NicoidUtils.bundleToJson(genuine);
						bw.write(json);
						bw.flush();
						bw.close();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					File videoCache = new File(VideoCache.getCacheDir(this.context) + "/nicoid/nicoid_cache/", this.videoId + ".xml");
					// The same exists-or-forced rule applies to the comment file. When comment is
					// null under forceCache, the write throws and the empty file left behind is
					// caught here.
					if ((comment != null && videoCache.exists()) || this.forceCache == true) {
						FileOutputStream fos = new FileOutputStream(videoCache, false);
						OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
						BufferedWriter bw = new BufferedWriter(osw);
						bw.write(comment);
						bw.flush();
						bw.close();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// The NG manager gets the same cookie store used for the video requests.
				this.ngManager.cookies = this.cookieStore;
				this.commentStore.commentXml = comment;
				this.parseCommentXml(comment);
			}

		} catch (Exception e) {
			e.printStackTrace();
			this.callback.showMessage(this.context.getString(R.string.loadvideoinfoCommentLoadCommentError));
		}

	}

    /**
     * Builds a version-2 info bundle without logging in. It reads the embed page's data-props
     * JSON, fetches the play JSON for the thumb play key, and reads the thumb-info XML for tags
     * and uploader details. It returns null when the video has no watch ID (showing the server's
     * message) or on any exception.
     */
    private Bundle loadEmbedInfo(String videoId) {
        Bundle retObj = null;
        if (this.preloadedInfo != null) {
            this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInformationAcquired));
            retObj = this.preloadedInfo;

        } else {
            try {
                this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInfoLoad));
                // Anonymous identity: user "0", not premium. These values also stop
                // resolveVideoUrl from taking user_id and is_premium from getflv.
                this.userId = "0";
                this.premium = false;

                // The helper returns null on a failed request. getEntity then throws, and the
                // catch makes this method return null.
                HttpResponse httpResponse = this.httpGet("http://embed.nicovideo.jp/watch/" + videoId);
                String pageSource = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");

                Pattern p = Pattern.compile("id=\"ext-player\" data-props=\"([^\"]+?)\"", Pattern.DOTALL);
                Matcher m = p.matcher(pageSource);
                String videoInfoJson = null;
                while (m.find()) {
                    videoInfoJson = StringEscapeUtils.unescapeHtml(m.group(1));
                }

                JSONObject videoInfo = new JSONObject(videoInfoJson);

                // The watch ID becomes "v" below, and resolveVideoUrl uses it as checkUrl.
                if (videoInfo.has("videoWatchId")) {
                    String watchId = videoInfo.getString("videoWatchId");

                    NicoidLogger.append("database : " + videoInfoJson);

                    httpResponse = this.httpGet("http://embed.nicovideo.jp/play/" + watchId + "?forceSmile=1");
                    String videoLoadJson = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");

                    JSONObject videoLoadInfo = new JSONObject(videoLoadJson);

                    NicoidLogger.append("loaddata : " + videoLoadJson);
                    retObj = new Bundle();

                    // The same link rewriting as the watch page, except that ID linking always
                    // runs here.
                    if (videoInfo.has("description")) {
                        String description = videoInfo.getString("description");
                        description = description.replaceAll("href=\"(h?ttps?://)([^\"]+)\"", "motoweblink\"$2\"");
                        description = description.replaceAll(">(h?ttps?://)([^<]+)</a>", "nakaweblink>$2</a>");
                        description = description.replaceAll("(h?ttps?)(://[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)", "<a href='http$2'>http$2</a>");
                        description = description.replaceAll("motoweblink\"([^\"]+)\"", "href='http://$1'");
                        description = description.replaceAll("nakaweblink>([^<]+)</a>", ">http://$1</a>");
                        description = description.replaceAll("(http://com.nicovideo.jp/community/|)co([0-9]+)", "<a href='http://com.nicovideo.jp/community/co$2'>$1co$2</a>");
                        description = description.replaceAll("(http://www.nicovideo.jp/|)(mylist|user|watch)/([0-9/]+)", "<a href='http://www.nicovideo.jp/$2/$3'>$1$2/$3</a>");
                        description = description.replaceAll("(http://www.nicovideo.jp/watch/|)(sm|so|nm)([0-9]+)", "<a href='http://www.nicovideo.jp/watch/$2$3'>$1$2$3</a>");
                        description = description.replaceAll("\"", "'");
                        retObj.putString("description_original", description);
                    }
                    if (videoInfo.has("thumbnailUrl")) {
                        retObj.putString("thumbImage", videoInfo.getString("thumbnailUrl"));
                    }
                    if (videoInfo.has("title")) {
                        retObj.putString("videoTitle", videoInfo.getString("title"));
                    }
                    if (videoInfo.has("videoId")) {
                        retObj.putString("videoId", videoInfo.getString("videoId"));
                    }
                    if (videoInfo.has("viewCounter")) {
                        retObj.putString("viewCount", videoInfo.getInt("viewCounter") + "");
                    }
                    if (videoInfo.has("mylistCounter")) {
                        retObj.putString("mylistCount", videoInfo.getInt("mylistCounter") + "");
                    }

                    // getJSONObject throws JSONException when thread is missing, so a missing
                    // comment counter fails the whole load.
                    JSONObject thread = videoInfo.getJSONObject("thread");
                    retObj.putString("commentCount", thread.getInt("commentCounter") + "");

                    if (videoInfo.has("lengthInSeconds")) {
                        retObj.putString("length", videoInfo.getInt("lengthInSeconds") + "");
                    }
                    if (videoInfo.has("videoWatchId")) {
                        retObj.putString("v", videoInfo.getString("videoWatchId"));
                    }

                    videoInfo.has("tags");
                    JSONArray tagList = new JSONArray();


                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet("http://ext.nicovideo.jp/api/getthumbinfo/" + watchId);
                    HttpContext httpContext = new BasicHttpContext();
                    httpContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieStore);
                    httpResponse = httpClient.execute(httpGet, httpContext);

                    String xml = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");
                    // Only the first line break is removed before matching, so the first element
                    // line no longer ends in a newline and the element pattern cannot match it.
                    xml = xml.replaceFirst("\n", "");

                    p = Pattern.compile("<([a-zA-Z_]+?)(\\s[^>]+|)>([^<]+?)</[a-zA-Z_]+?>\n", Pattern.DOTALL);
                    m = p.matcher(xml);

                    while (m.find()) {
                        String tag = (String)m.group(1);

                        // Any element with an attribute containing "category" stores its text as
                        // the category; the last one wins.
                        if (((String) m.group(2)).matches(".*category.*")) {
                            retObj.putString("category", (String)m.group(3));
                        }
                        if (tag.equals("tag")) {
                            JSONObject obj = new JSONObject();
                            obj.put("tag", m.group(3));
                            tagList.put(obj);
                        }
                        if (tag.equals("first_retrieve")) {
                            retObj.putString("first_retrieve", (String)m.group(3));
                        }
                        // User and channel fields share the nickname and icon_url keys, so
                        // whichever appears later in the XML wins.
                        if (tag.equals("user_nickname")) {
                            retObj.putString("nickname", (String)m.group(3));
                        }
                        if (tag.equals("user_icon_url")) {
                            retObj.putString("icon_url", (String)m.group(3));
                        }
                        if (tag.equals("user_id")) {
                            retObj.putString("videoUserId", (String)m.group(3));
                        }
                        if (tag.equals("ch_name")) {
                            retObj.putString("nickname", (String)m.group(3));
                        }
                        if (tag.equals("ch_icon_url")) {
                            retObj.putString("icon_url", (String)m.group(3));
                        }
                        if (tag.equals("user_id")) {
                            retObj.putString("videoUserId", (String)m.group(3));
                        }

                        NicoidLogger.append(tag + " : "  + (String)m.group(3));
                    }

                    retObj.putString("tagList", tagList.toString());
                    // resolveVideoUrl sends this key as the k parameter in logged-out modes -1 and
                    // -2.
                    if (videoLoadInfo.has("thumbWatchPlayKey")) {
                        retObj.putString("thumbPlayKey", videoLoadInfo.getString("thumbWatchPlayKey"));
                    }
                    retObj.putInt("nicovideo_version", 2);
                    // Stored so that callers of onVideoInfo can reuse the session; it is stripped
                    // again before caching.
                    retObj.putString("cookie", NicoidUtils.cookiesToString(this.cookieStore));
                    this.storeVideoInfo(retObj);

                } else {
                    if (videoInfo.has("message")) {
                        this.callback.showMessage(videoInfo.getString("message"));

                    } else {
                        this.callback.showMessage("この動画は再生できません");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                retObj = null;
            }

        }

        return retObj;
    }

    /**
     * Raw comment XML for direct play, fetched in up to two attempts and neither parsed nor
     * cached. It returns null when there is no message server or both attempts fail.
     */
    private String fetchCommentText() {
        String commentBuffer = null;
        try {
            this.callback.showMessage(this.context.getString(R.string.loadvideoinfoCommentLoad));

            if (this.messageServer != null) {
                commentBuffer = this.fetchCommentXml(this.messageServer, this.threadId, this.official, this.commentRange);
                if (commentBuffer == null) commentBuffer = this.fetchCommentXml(this.messageServer, this.threadId, this.official, this.commentRange);
            } else {
                this.callback.showMessage(this.context.getString(R.string.loadvideoinfoCommentLoadFail));
            }

        } catch (Exception e) {
            e.printStackTrace();
            this.callback.showMessage(this.context.getString(R.string.loadvideoinfoCommentLoadCommentError));
        }

        return commentBuffer;
    }

    /**
     * Runs a GET with the shared cookie store and returns the live response. The client is shut
     * down only on failure, because on success the caller still has to read the entity.
     */
    private HttpResponse httpGet(String url) {
	    HttpClient httpClient = new DefaultHttpClient();
	    HttpGet httpGet = new HttpGet(url);
	    HttpContext httpContext = new BasicHttpContext();
	    httpContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieStore);
	    HttpResponse httpResponse = null;

	    try {
	        httpResponse = httpClient.execute(httpGet, httpContext);
	    } catch (Exception e) {
	        e.printStackTrace();
	        httpClient.getConnectionManager().shutdown();
	        httpResponse = null;
	    }

	    return httpResponse;
	}

	/**
	 * Loads metadata, reports it through onVideoInfo, then resolves the stream URL through one or
	 * more request modes. Modes are handled in sequence: 2 (flexible API) may fall back to 3, 0
	 * and 3 use getflv, and -1 and -2 use the external player. Along the way it fills threadId,
	 * messageServer, commentRange, userId, premium and official. It returns the URL-decoded stream
	 * URL, or null on failure or cancellation.
	 */
	private String resolveVideoUrl(String videoId) {
		if (cancelled) return null;

		Bundle generalProps;

		if (this.loginMode) {
			generalProps = this.loadWatchPage(videoId);
		} else {
			generalProps = this.loadEmbedInfo(videoId);
		}

		if (generalProps == null) {
			return null;
		} else {
			this.videoInfo = generalProps;
			this.callback.onVideoInfo(this.videoInfo);
		}

		String checkUrl;
		// Requests use the canonical watch ID when the metadata provides one, otherwise the ID
		// given by the caller.
		if (generalProps.get("v") != null) {
			checkUrl = generalProps.getString("v") + "?watch_harmful=2";
		} else {
			checkUrl = videoId + "?watch_harmful=2";
		}

		if (cancelled) return null;

		String vplayurl = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet;
			HttpResponse httpResponse;
			HttpContext httpContext = new BasicHttpContext();
			httpContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieStore);

			// Every request from this client sends the user agent "Windows".
			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Windows");

			// The comment window grows with the video length. vidLen is the minute count plus one,
			// plus another one when more than 50 seconds remain. For example, 330 s gives 5 min 30
			// s, so vidLen is 6, max is 500 and min is 100, producing "0-6:100,500". JSON mode
			// lowers min to 50 and gives "0-6:50,500". A clip of 50 seconds or less has vidLen 1
			// and keeps 100,100.
			if (generalProps.get("length") != null) {
				int videoLength = Integer.parseInt(generalProps.getString("length"));

				int commentRangeMax = 100;
				int commentRangeMin = 100;

				int videoLengthMin  = videoLength / 60;
				int videoLengthSec  = videoLength % 60;

				int vidLen = videoLengthMin + 1;
				if (videoLengthSec > 50) vidLen++;

				// 動画の長さからコメントの取得範囲を決める
				if (vidLen >   1 && vidLen <  6) commentRangeMax = 250;
				if (vidLen >=  6 && vidLen < 11) commentRangeMax = 500;
				if (vidLen >= 11)                commentRangeMax = 1000;

				if (vidLen > 30 && vidLen <= 60) commentRangeMin =  50;
				if (vidLen > 60 && vidLen <= 90) commentRangeMin =  30;
				if (vidLen > 90)                 commentRangeMin =  10;


				// JSON mode caps long videos at 350 instead of 1000 and lowers the minimum for
				// shorter videos.
				if (jsonMode == true) {

					if (vidLen >   1 && vidLen <  6) commentRangeMax = 250;
					if (vidLen >=  6 && vidLen < 11) commentRangeMax = 500;
					if (vidLen >= 11)                commentRangeMax = 350;

					if (vidLen >  5 && vidLen <= 20) commentRangeMin =  50;
					if (vidLen > 20 && vidLen <= 30) commentRangeMin =  30;
					if (vidLen > 60)                 commentRangeMin =  10;
				}

				commentRange = "0-" + vidLen + ":" + commentRangeMin + "," + commentRangeMax;
			}

			// A flv movie type forces the flexible API; an swf movie type stops the load with a
			// message.
			int mode = qualityMode;

			if (generalProps.getString("movie_type") != null) {
				if (generalProps.getString("movie_type").startsWith("fl")) {
					mode = 2;
				} else if (generalProps.getString("movie_type") .startsWith("sw")) {
					this.callback.showMessage(this.context.getString(R.string.loadvideoinfoFlashVideo));
					return null;
				}
			}

			// An "so" ID marks the video as official. From then on, fetchCommentXml always
			// requests a threadkey.
			if (generalProps.getString("videoId") != null) {
				if (generalProps.getString("videoId") .startsWith("so")) {
					this.official = true;
					this.callback.showMessage(this.context.getString(R.string.loadvideoinfoOfficialVideo));
				}
			}

			// 非ログイン時は外部プレイヤー経由で取得する
			if (this.loginMode == false) {
				// Logged-out use always goes through the external player: mode 3 becomes -2 (the
				// eco variant) and every other mode becomes -1.
				if (mode == 3) {
					mode = -2;
				} else {
					mode = -1;
				}
			}

			if (cancelled) return null;

			// Reads the smartphone watch page for the watch API URL, calls that URL for
			// watchAuthKey, then calls getflv with the key. eco is 1 unless the container also
			// carries "middle": true, in which case it stays 2.
			if (mode == 2) { // Flexible APIで動画情報を取得する
				String checkUrlAutoApi = "";
				String use_eco = "2";


	    		httpGet = new HttpGet("http://sp.nicovideo.jp/watch/" + checkUrl + "&device=android_app&eco=2&mode=flexible_api");
				httpResponse = httpClient.execute(httpGet, httpContext);
				String watchPage = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");

				Pattern p = Pattern.compile("<div id=\"jsDataContainer\"([^>]*data-watch_api_url=\"([^\"]*)\")([^>]*\"middle\": (true)|)[^>]*>", Pattern.DOTALL);
				Matcher m = p.matcher(watchPage);

				while (m.find()) {
					checkUrlAutoApi = StringEscapeUtils.unescapeHtml(m.group(2));

					// Group 4 is null whenever the optional middle clause did not match.
					if (m.group(4) == null) {
						use_eco = "1";
					}
				}

				if (checkUrlAutoApi == null) {
					this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInfoLoadFail));
					return null;
				} else if (checkUrlAutoApi.length() == 0) {
					// An empty API URL switches to mode 3. That works only because the mode-3
					// block below is checked after this one.
					mode = 3;
				} else {
					httpGet = new HttpGet(checkUrlAutoApi);
					httpResponse = httpClient.execute(httpGet, httpContext);
					String check_url = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");
					JSONObject jsonObj = new JSONObject(check_url);
					// A response without watchAuthKey ends the load with a failure message.
					if (jsonObj.has("watchAuthKey")) {
						httpGet = new HttpGet("http://flapi.nicovideo.jp/api/getflv/" + checkUrl + "&device=iphone3&watch_auth_key=" + jsonObj.getString("watchAuthKey") + "&eco=" + use_eco);
						httpResponse = httpClient.execute(httpGet, httpContext);

						String flv = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");

						// getflv answers with key=value pairs joined by '&'. Appending one '&'
						// lets the pattern match the last pair as well.
						Pattern p1 = Pattern.compile("([^=]+)=([^&]*)\\&", Pattern.DOTALL);
						Matcher m1 = p1.matcher(flv + "&");

						while (m1.find()) {
							String key = m1.group(1);

							// Parsing stops at the first error key, keeping whatever was read
							// before it.
							if (key.startsWith("error")) {
								break;
							}

							if (key.startsWith("thread_id")) {
								this.threadId = m1.group(2);
							}
							if (key.equals("ms")) {
								this.messageServer = m1.group(2);
							}
							if (key.startsWith("url")) {
								vplayurl = m1.group(2);
							}

							if (key.startsWith("fmst")) {
								m1.group(2);
							}
							// Values set earlier, for example by loadEmbedInfo, are not
							// overwritten.
							if (this.userId == null && key.startsWith("user_id")) {
								this.userId = m1.group(2);
							}
							if (this.premium == null && key.startsWith("is_premium")) {
								this.premium = m1.group(2).equals("1");
							}
						}

					} else {
						this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInfoLoadFail));
						return null;
					}
				}

			}

			if (cancelled) return null;

			// Mode 0 calls getflv directly; mode 3 adds eco=1. After that, mode 3 loads the watch
			// page once more with eco=1.
			if (mode == 0 || mode == 3) {
				httpGet = new HttpGet("http://flapi.nicovideo.jp/api/getflv/" + (checkUrl + ((mode == 3) ? "&eco=1" : "")));
				httpResponse = httpClient.execute(httpGet, httpContext);

				String flv = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");

				Pattern p1 = Pattern.compile("([^=]+)=([^&]*)\\&", Pattern.DOTALL);
				Matcher m1 = p1.matcher(flv + "&");

				while (m1.find()) {
					String key = m1.group(1);
					if (key.startsWith("error")) {
						break;
					}
					if (key.startsWith("thread_id")) {
						this.threadId = m1.group(2);
					}
					if (key.equals("ms")) {
						this.messageServer = m1.group(2);
					}
					if (key.startsWith("url")) {
						vplayurl = m1.group(2);
					}
					if (key.startsWith("fmst")) {
						m1.group(2);
					}
					if (this.userId == null && key.startsWith("user_id")) {
						this.userId = m1.group(2);
					}
					if (this.premium == null && key.startsWith("is_premium")) {
						this.premium = m1.group(2).equals("1");
					}
				}
				// The comparison works because the watch request stores its response cookies in
				// the same store through httpContext.
				if (mode == 3) {
					String base = cookieStore.toString();
					HttpGet httpGet3 = new HttpGet("http://www.nicovideo.jp/watch/" + (checkUrl + "&eco=1"));
					httpClient.execute(httpGet3, httpContext);
					if (base.equals(cookieStore.toString())) {
						// cookieが更新されないので失敗（簡易判定）
						this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInfoLoadFail));
						return null;
					}
				}
			}

			// External-player path. It calls thumb_watch with the thumb play key from
			// loadEmbedInfo (eco=1 for mode -2) and fills only the values that are still null.
			if (mode == -1 || mode == -2) {
				NicoidLogger.append("http://ext.nicovideo.jp/thumb_watch/" + (checkUrl + "&k=" + generalProps.getString("thumbPlayKey") + ((mode == -2) ? "&eco=1" : "")));

				httpGet = new HttpGet("http://ext.nicovideo.jp/thumb_watch/" + (checkUrl + "&k=" + generalProps.getString("thumbPlayKey") + ((mode == -2) ? "&eco=1" : "")));
				httpResponse = httpClient.execute(httpGet, httpContext);

				Pattern p1 = Pattern.compile("([^=]+)=([^&]*)\\&", Pattern.DOTALL);
				String allText = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8") + "&";
				Matcher m1 = p1.matcher(allText);


				NicoidLogger.append("http://ext.nicovideo.jp/thumb_watch/" + " / " + allText);

				while (m1.find()) {
					String key = m1.group(1);
					if (key.startsWith("error")) {
						String value = m1.group(2);
						// An invalid_play_key error shows an extra hint before parsing stops.
						if (value.startsWith("invalid_play_key")) {
							this.callback.showMessage("OperaMax等使用している場合は無効にすることで読み込み可能です");
						}
						break;
					}
					// Here thread_id, ms and url are matched by prefix, and the first occurrence
					// wins.
					if (threadId == null && key.startsWith("thread_id")) {
						threadId = m1.group(2);
					}
					if (messageServer == null && key.startsWith("ms")) {
						messageServer = m1.group(2);
					}
					if (vplayurl == null && key.startsWith("url")) {
						vplayurl = m1.group(2);
					}
				}

			}

			NicoidLogger.append(vplayurl + " / " + messageServer);

			// Both the message server and the stream URL are required; the caller gets null and a
			// retry prompt if either is missing.
			if (messageServer == null || vplayurl == null) {
				this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInfoLoadFail));
				this.callback.showMessage(this.context.getString(R.string.loadvideoinfoPlayAgain));
				return null;
			} else {
				// Both values arrive URL-encoded in the response and are decoded once here.
				messageServer = URLDecoder.decode(messageServer, "UTF-8");
				vplayurl = URLDecoder.decode(vplayurl, "UTF-8");

				if (!vplayurl.startsWith("http://")) {
					if (vplayurl.startsWith("rtmp")) {
						this.callback.showMessage(this.context.getString(R.string.loadvideoinfoRTMP));
						if (this.watching == false) return null;
					}

					if (this.watching == false) {
						this.callback.showMessage(this.context.getString(R.string.loadvideoinfoNotWatching));
					}
					if (this.official == true) {
						this.callback.showMessage(this.context.getString(R.string.loadvideoinfoPayVideo));
					}

					if (this.watching == false) {
						return null;
					}
				}

			}
			// This shutdown is skipped on every early return and on exceptions.
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			this.callback.showMessage(this.context.getString(R.string.loadvideoinfoInfoLoadError));
			e.printStackTrace();
		}

		// A cancellation during the last requests still discards the resolved URL.
		if (cancelled) return null;
		return vplayurl;
	}

	/**
	 * Parses comment XML into normal, uploader and script lists and hands them to the panel's
	 * player. It then copies thread state to the panel and builds its chatAttributes. A null
	 * xmlStr still runs everything after the parse, so the player receives empty normal comments.
	 * Any exception is only printed.
	 */
	private void parseCommentXml(String xmlStr) {
		try {

			// The NG list is loaded before parsing so that markHidden below sees the current
			// rules.
			this.ngManager.loadNgList();

			this.callback.showMessage(this.context.getString(R.string.loadvideoinfoCommentAnalysis));

			int pos = 0;

			int touPos = 0;

			int forkPos = 0;

			ArrayList<Comment> comms = new ArrayList<Comment>();

			ArrayList<Comment> touComms = new ArrayList<Comment>();

			ArrayList<Comment> scriptComms = new ArrayList<Comment>();

			HashMap<String, Integer> jumpMap = new HashMap<String, Integer>();

			// The XML is re-encoded as UTF-8 bytes so the DOM parser reads the same text that was
			// fetched.
			if (xmlStr != null) {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document document = builder.parse(new ByteArrayInputStream(xmlStr.getBytes("UTF-8")));
				Element root = (Element) document.getDocumentElement();
				NicoidLogger.append("ノード名：" + root.getNodeName());
				NodeList nodes = root.getChildNodes();
				NicoidLogger.append("子要素の数：" + nodes.getLength());

				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) node;
						String textContent = element.getTextContent();
						// Elements with empty text are skipped, including empty chats.
						if (textContent.length() > 0) {
							if (element.getNodeName().equals("chat")) {

								int commentPolicy = 0;
								String owner = "";
								String userId = "";

								if (element.hasAttribute("score")) {
									commentPolicy = Integer.parseInt(element.getAttribute("score"));
								}

								// For example, with ngLevel -4800 a chat scored -5000 is dropped,
								// while an unscored chat (0) is kept. An ngLevel of 0 keeps every
								// chat.
								if (this.ngLevel < commentPolicy || this.ngLevel == 0) {

									if (element.hasAttribute("mail")) {
										owner = element.getAttribute("mail");
									}

									if (element.hasAttribute("user_id")) {
										userId = element.getAttribute("user_id");
									}

									String comment = StringEscapeUtils.unescapeHtml(textContent);

									boolean isForkComment = element.hasAttribute("fork");
									String mail = owner;

									if (mail == null) mail = "";
									// vpos and date default to 0 when absent; time is in
									// hundredths of a second, as the jump arithmetic below shows.
									int time = Integer.parseInt((element.hasAttribute("vpos") ? element.getAttribute("vpos") : "0"));
									Long postTime = Long.parseLong(element.hasAttribute("date") ? element.getAttribute("date") : "0");

									Integer fontSize = null;
									Integer vpos = null;
									Integer color = null;
									String command = null;

									// コマンド指定のないコメントはスタイルを解析しない
									if (!mail.matches("(|184|null|iPhone|docomo|au|willcom|softbank)")) {
										// Defaults for parseCommandStyle's output; entries for
										// categories it does not find become null.
										Integer[] retArr = { 0, 0, 0 };
										String[] xArr = { "", "", "" };
										parseCommandStyle(mail, retArr, xArr);
										fontSize = retArr[0];
										vpos = retArr[1];
										color = retArr[2];
										command = xArr[2];
									}

									// Fork chats that start with '/' or contain an @ or ＠ are
									// script commands. Other fork chats are uploader comments, and
									// all non-fork chats are viewer comments.
									if (isForkComment == true && (comment.matches("^/.+?") || comment.matches(".*?(@|＠).+?"))) {
										// ニコスクリプト
										Integer wait = 0;
										Integer when = 0;
										Integer jumpTo = 0;
										// @-commands take their wait from the first mail token of
										// the form @N, scaled by 100, so "@5" gives 500.
										if (comment.matches(".*?(@|＠).+?")) { // コメントコマンド
											String[] params = mail.split("\\s");
											for (int j = 0; j < params.length; j++) {
												String param = params[j];
												if (wait == 0 && param.matches("^(@|＠)[0-9]+$")) {
													wait = Integer.parseInt(param.replaceAll("(@|＠)", "")) * 100;
												}
											}

											params = comment.split("\\s");
											for (int j = 0; j < params.length; j++) {
												String param = params[j];
												// The first @-word sets the command code: default is
												// 1 and shifts time by 100, reverse is 2, comment
												// ban is 3, jump is 4, marker is 5, and anything
												// else is -1. Codes 5 and -1 are never stored.
												if (when == 0) {
													if (param.matches("^(@|＠)デフォルト$")) {
														when = 1;
														time += 100;
													}
													else if (param.matches("^(@|＠)逆$")) when = 2;
													else if (param.matches("^(@|＠)コメント禁止$")) when = 3;
													else if (param.matches("^(@|＠)ジャンプ$")) when = 4;
													else if (param.matches("^(@|＠)ジャンプマーカー(:|：).+?$")){
														// The first sighting of a marker records its time. A
														// later marker with the same ID turns into a jump:
														// it fires at the recorded time and targets the
														// current time. For example, marker "a" at 1000 and
														// again at 3000 yields time 1000, jumpTo 3000.
														when = 5;
														String markerId = param.replaceAll("^(@|＠)ジャンプマーカー(:|：)", "");
														if (jumpMap.get(markerId) != null) {
															when = 4;
															jumpTo = time;
															time = jumpMap.get(markerId);
														} else {
															jumpMap.put(markerId, time);
														}
													} else {
														when = -1;
													}
												} else if (when == 4) {
													// A "#m:ss" target becomes (m*60+s)*100-100, so
													// "#1:30" gives 8900.
													if (param.matches("^(#|＃)([0-9]+)(:|：)([0-9]+)")) {
														Integer minutes = Integer.parseInt(param.replaceAll("^(#|＃)([0-9]+)(:|：)([0-9]+)", "$2"));
														Integer seconds = Integer.parseInt(param.replaceAll("^(#|＃)([0-9]+)(:|：)([0-9]+)", "$4"));
														jumpTo = (minutes * 60 + seconds) * 100 - 100;
													} else if (param.matches("^(#|＃)(.+?)$")) {
														// An unknown "#label" target registers that label at
														// the current time and discards this command.
														jumpTo = jumpMap.get(param.replaceAll("^(#|＃)(.+?)$", "$2"));
														if (jumpTo == null) {
															when = 5;
															jumpMap.put(param.replaceAll("^(#|＃)(.+?)$", "$2"), time);
														}
													} else {
														when = -1;
													}
												}
											}
											// A jump is kept only if time >= jumpTo - wait. For
											// example, time 1000 with target 8900 and wait 0 is
											// dropped.
											if (when == 4 && time < jumpTo - wait) when = -1;


										} else {
											// A /seek(vpos:x) command jumps to x seconds times
											// 100, so 12.5 gives 1250.
											if (comment.matches("^/seek.+?")) {
												when = 4;
												jumpTo = (int) (Float.valueOf(Float.parseFloat(comment.replaceAll("^/seek\\(vpos:([0-9.]+).*?$", "$1"))) * 100);
											}
										}
										// Script entries hold {time, order, colour, size,
										// position, wait, code, target}; order counts only the
										// stored scripts.
										if (when != 5 && when != -1) {
											Integer iScript[] = { time, forkPos, color, fontSize, vpos, wait, when, jumpTo };
											scriptComms.add(new Comment(iScript));
											forkPos++;
										}

									} else if (isForkComment == true) {
										// 投稿者コメント
										Integer becomeVisibleCompleteTimeInMs = null;
										// An @N token in an uploader comment's mail sets its
										// display time to N*100; with several such tokens, the
										// last one wins.
										if (mail.indexOf("@") != -1 || mail.indexOf("＠") != -1) {
											String[] params = mail.split("\\s");
											for (int j = 0; j < params.length; j++) {
												String param = params[j];
												if (param.matches("^(@|＠)[0-9]+$")) {
													becomeVisibleCompleteTimeInMs = Integer.parseInt(param.replaceAll("(@|＠)", "")) * 100;
												}
											}
										}
										Integer iToucom[] = { time, touPos, color, fontSize, vpos, becomeVisibleCompleteTimeInMs };
										Comment tCom = new Comment(comment, mail, iToucom);
										tCom.command = command;

										touComms.add(tCom);
										touPos++;
									} else {

										// Viewer comments keep their user ID and post date; pos
										// numbers them in document order before sorting.
										Integer iArr[] = { time, pos, color, fontSize, vpos };
										Comment com = new Comment(comment, mail, userId, postTime, iArr);
										com.command = command;

										comms.add(com);
										pos++;
									}
								}
							}
						} else if (element.getNodeName().equals("thread")) {
							// Only the main thread element supplies ticket and last_res; the fork
							// thread is ignored so it cannot overwrite them.
							if (!element.hasAttribute("fork") || !element.getAttribute("fork").equals("1")) {
								if (element.hasAttribute("ticket")) {
									this.ticket = element.getAttribute("ticket");
								}
								if (element.hasAttribute("last_res")) {
									this.lastRes = element.getAttribute("last_res");
								}
							}

							NicoidLogger.append("チケット:" + ticket + " / blockno:" + lastRes);
						}
					}
				}
			}

			// Collections.sort is stable, so comments with equal vpos keep their document order.
			Collections.sort(comms, new Comparator<Comment> () {

				public int compare(Comment c1, Comment c2) {

					Integer vpos1 = (Integer)c1.time;
					Integer vpos2 = (Integer)c2.time;
					return vpos1.compareTo(vpos2);
				}

			});

			// The uploader and script setters are called only when their lists are non-empty.
			if (touComms.size() > 0) {
				this.commentStore.player.settoucomm(touComms);
			}
			if (scriptComms.size() > 0) {
				this.commentStore.player.setfork(scriptComms);
				this.callback.showMessage(this.context.getString(R.string.loadvideoinfoCommentNicoScript));
			}

			// NG marking runs on the sorted list before the list is handed to the player.
			this.ngManager.markHidden(comms);

			this.commentStore.player.setcomm(comms);
			this.commentStore.official = this.official;
			this.commentStore.messageServer = this.messageServer;
			this.commentStore.threadId = this.threadId;
			this.commentStore.lastRes = this.lastRes;

			String postKeyOption = null;
			// All four of thread, ticket, user ID and premium must be known before chatAttributes
			// can be built.
			boolean postKeyOk = !(this.threadId == null
					|| this.ticket == null
					|| this.userId == null
					|| this.premium == null
			);
			if (postKeyOk) {
				// For example: thread="12" ticket="t" user_id="9" premium="1", ending with a
				// trailing space.
				postKeyOption = "thread=\"" + this.threadId + "\" "
						+ "ticket=\"" + this.ticket + "\" "
						+ "user_id=\"" + this.userId + "\" "
						+ "premium=\"" + (this.premium ? 1 : 0) + "\" "
				;
			} else {
				NicoidLogger.append("thread=\"" + this.threadId + "\" "
						+ "ticket=\"" + this.ticket + "\" "
						+ "user_id=\"" + this.userId + "\" "
						+ "premium=\"" + this.premium + "\" "
				);
			}

			// When a value was missing, chatAttributes becomes null and the values are only
			// logged.
			this.commentStore.chatAttributes = postKeyOption;

			this.commentStore.acceptLanguage = this.acceptLanguage;

			// JSON output covers only viewer comments; uploader and script comments are not
			// included.
			if (this.jsonMode == true) {
				this.commentJson = VideoInfoLoader.commentsToJson(comms);
			}

			NicoidLogger.append("コメント取得：" + comms.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
