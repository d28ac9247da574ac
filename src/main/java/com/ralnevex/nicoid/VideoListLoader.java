/*
 * Loads one page of video entries at a time from one of several list sources and hands them to a
 * callback on the thread that built the loader. loadNextPage builds the page URL, marks a load in
 * progress and starts a worker thread. The worker picks a request and a parser by listType, turns
 * every entry into a VideoItem, may insert one ad item, and then posts the results, end-of-list
 * state and any message through the Handler. The loading and endReached flags, pageIndex, pageSize
 * and the cookie store are shared across calls, so each page builds on the state the previous one
 * left.
 */
package com.ralnevex.nicoid;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PFXNativeManager;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.PrepareAdRunnable;
import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.common.utils.PFXThreadUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps paging state for one list and fetches pages on demand; each loadNextPage call does its
 * work on a new Thread, and this object is never started as a thread itself.
 */
public final class VideoListLoader extends Thread
{
	/**
	 * URL of the page being requested, rebuilt from baseUrl on every call while pageSize is
	 * non-zero.
	 */
	String pageUrl = null;
	/**
	 * Must be set before the first loadNextPage call while pageSize is non-zero, because it is
	 * matched and concatenated there.
	 */
	String baseUrl = null;
	public String keyword = null;
	public String searchQuery;
	/**
	 * For list type 3, filled with properties scraped from the page; for types 3, 5 and 9 it is
	 * passed to onListInfoLoaded.
	 */
	public HashMap<String, String> extraInfo = new HashMap<String, String>();
	/**
	 * Number of real video items from the last successful request, counted before any ad is
	 * inserted.
	 */
	public int loadedCount = 0;
	/**
	 * Selects the request and parser used by the worker: 1, 2, 3, 4, 5, 6, 9 and 10 each have
	 * their own branch, and any other value fetches pageUrl but parses nothing, which ends in the
	 * load-failure message.
	 */
	public int listType = 0;
	/**
	 * Expected number of entries per page; a page with fewer ends the list. Zero turns off page
	 * numbering, and the related-video parser sets it to zero once the last page is seen.
	 */
	public int pageSize = 32;
	/**
	 * Incremented before each request, so the first call asks for page 1.
	 */
	public int pageIndex = 0;
	/**
	 * Receives every result and message; its methods are only ever called from Runnables posted to
	 * handler.
	 */
	com.ralnevex.nicoid.callback.SuspendCallback listener = null;
	Context context;
	/**
	 * Bound to the looper of the thread that constructs the loader, so that thread must have one;
	 * every callback and flag reset is posted here.
	 */
	private Handler handler = new Handler();
	/**
	 * Set before the worker starts and cleared only inside posted Runnables, so a second call is
	 * ignored until the current page has been delivered.
	 */
	public boolean loading = false;
	/**
	 * Once set, every further loadNextPage call returns immediately; it is set on a short page, an
	 * empty page, an HTTP error or any failure.
	 */
	public boolean endReached = false;
	/**
	 * Required for list type 1: it must hold type, filters, query, sort_by and order, and may hold
	 * an option object whose string fields are copied into the request.
	 */
	JSONObject searchParams = null;
	/**
	 * Handshake flag between the worker and the main-thread Runnable that loads an ad; only read
	 * and written while holding that load's lock object.
	 */
	boolean adWaiting = false;
	/**
	 * Created lazily on the first load and then reused for every later page of this loader.
	 */
	public CookieStore cookieStore;

	/**
	 * Registers the native ad spot with the ad SDK using the context's layout inflater, then
	 * prepares an ad on the SDK's own executor so the constructor does not block on it.
	 */
	public VideoListLoader(Context context) {
		this.context = context;
		
		PFXNativeManager.configureSpot(context, "YOUR_PFX_TAG_ID", (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		PFXNativeManager manager = PFXNativeManager.getInstance();
		PFXThreadUtil.execute(new PrepareAdRunnable(manager, "YOUR_PFX_TAG_ID", context));
	}

	/**
	 * Formats whole seconds as minutes and seconds with two-digit padding, for example 125 gives 2
	 * and 5, shown as "02:05"; minutes are not split into hours, so 3725 gives "62:05".
	 */
	private static CharSequence formatDuration(final int seconds) {
		return String.format("%1$02d:%2$02d", seconds / 60, seconds % 60);
	}
	
	/**
	 * Starts loading the next page unless a load is running or the end is reached; the result
	 * arrives later through listener on the handler thread.
	 */
	public final void loadNextPage() {
		if (loading || endReached) {
			return;
		}
		// With paging off (pageSize 0), pageUrl keeps whatever value it already has.
		if (pageSize != 0) {
			++pageIndex;
			
			String separator = "?";
			// Appends the page number with "&" when baseUrl already has a query string and with
			// "?" otherwise; for example "x?a=1" at pageIndex 2 becomes "x?a=1&page=2".
			if (baseUrl.matches(".*\\?.*")) {
				separator = "&";
			}
			pageUrl = baseUrl + separator + "page=" + pageIndex;
		}
		// Set before the thread starts so a call that arrives before the worker runs is already
		// rejected.
		loading = true;
		new Thread(new Runnable() {
			@Override
			public final void run() {
					// Captured as a final local so the posted Runnables see the type this load
					// used, even if listType is changed later.
					final int type = listType;
					if (cookieStore == null) {
						// Type 2 requests go out with an empty cookie store, and every other type
						// uses the stored one from NicoidUtils.
						if (listType != 2) {
							cookieStore = NicoidUtils.getCookieStore(context);
						} else {
					        cookieStore = new BasicCookieStore();
						}
					}

					// Types 5 and 9 are answered by a single API response, so they always end the
					// list after one load.
					boolean isMylist = listType == 5;
					boolean isDeflist = listType == 9;
					if (isMylist || isDeflist) {
						String httpResult = null;
						final ArrayList<VideoItem> list = new ArrayList<VideoItem>();
						
						if (type == 5) {
							// pageUrl is put in as the group_id value and the page hash as token;
							// both requests are POSTs with no body.
							String url = "https://www.nicovideo.jp/api/mylist/list?group_id=" + pageUrl + "&token=" + NicoidUtils.getPageHash(context);
							
				        	httpResult = NicoidUtils.postRequest(context, url, null, cookieStore);
						}
						else if (type == 9) {
							String url = "https://www.nicovideo.jp/api/deflist/list?token=" + NicoidUtils.getPageHash(context);
							
				        	httpResult = NicoidUtils.postRequest(context, url, null, cookieStore);
						}
						
						// A null result means the request gave nothing usable; the list is closed
						// and a load-failure message shown.
						if (httpResult == null) {
				        	handler.post(new Runnable() {
								@Override
								public final void run() {
									listener.showMessage(context.getString(R.string.loadvideolistListLoadFail));
					            	endReached = true;
									listener.onLastPage();
					            	loading = false;
								}
							});
							return;
						}
						
						// Any parse error stops the loop, keeps the entries built so far, and
						// still delivers them below.
						try {
							JSONObject json = new JSONObject(httpResult);
							JSONArray mylistArray = json.getJSONArray("mylistitem");
							for (int i=0; i < mylistArray.length(); ++i) {
				        		JSONObject video = (JSONObject)mylistArray.get(i);
				        		JSONObject itemData = video.getJSONObject("item_data");
				        		
				        		int itemType = video.getInt("item_type");
				        		// Only entries with item_type 0 become video items; all others are
				        		// skipped.
				        		if (itemType == 0) {
				        			VideoItem videoItem = new VideoItem();

				        			videoItem.setValue("videourl", "http://www.nicovideo.jp/watch/" + itemData.get("watch_id"));
				        			// Deleted videos get a fixed placeholder thumbnail instead of
				        			// their own.
				        			if (itemData.getInt("deleted") == 0) {
					        			videoItem.setValue("thumbnail", itemData.get("thumbnail_url"));
				        			}
				        			else {
				        				videoItem.setValue("thumbnail", "http://res.nimg.jp/img/common/video_deleted_ja-jp.jpg");
				        			}
				        			
									// A non-empty user description is appended in bold black below
									// the counters.
									String desc = video.getString("description");
									if (!desc.equals("")) {
										desc = "<br><font color='#000000'> <b>" + desc + "</b></font>";
									}
	
				        			videoItem.setValue("length", Html.fromHtml("<b>" + formatDuration(itemData.getInt("length_seconds")) + "</b>"));
				        			videoItem.setValue("videoinfo", Html.fromHtml(String.format(context.getString(R.string.videolistStatusText), 
				        					NumberFormat.getNumberInstance().format(itemData.getInt("view_counter")),
				        					NumberFormat.getNumberInstance().format(itemData.getInt("num_res")),
				        					NumberFormat.getNumberInstance().format(itemData.getInt("mylist_counter"))) + desc));
				        			
				        			videoItem.setValue("rawplay", itemData.getInt("view_counter"));
				        			videoItem.setValue("rawres", itemData.getInt("num_res"));
				        			videoItem.setValue("rawmylis", itemData.getInt("mylist_counter"));
				        			
				        			SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.dateFormat));
				        			// create_time and first_retrieve are in seconds and are
				        			// multiplied by 1000 for Date; a missing first_retrieve is
				        			// shown as the epoch.
				        			Date date = new Date(1000L * video.getLong("create_time"));
				        			Date firstRetrieve = new Date(0);
				    				if (video.has("first_retrieve")) {
				    					firstRetrieve = new Date(1000L * video.getLong("first_retrieve"));
				    				}
					    			videoItem.setValue("posttime", Html.fromHtml(String.format(context.getString(R.string.videolistSignUpTime), sdf.format(date))));
				        			videoItem.setValue("title", org.apache.commons.lang.StringEscapeUtils.unescapeHtml(itemData.getString("title")));
				        			videoItem.setValue("item_id", video.getInt("item_id"));
					    			videoItem.setValue("first_retrieve", Html.fromHtml(String.format(context.getString(R.string.videolistPostedTime), sdf.format(firstRetrieve))));
				        			
				        			list.add(videoItem);
				        		}
				        	}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						
						// Sorts newest first by comparing the posttime texts as plain strings, so
						// the order follows the characters of the formatted date, not a parsed
						// time.
						Collections.sort(list, new Comparator<Object>() {
				        	@Override
							public final int compare(final Object object1, final Object object2) {
				        		String value1 = ((VideoItem)object1).getValue("posttime").toString();
				        		String value2 = ((VideoItem)object2).getValue("posttime").toString();
				        		return value2.compareTo(value1);
				        	}
				        });
						// Ends the list before delivering the items, then hands over extraInfo as
						// it stands.
						handler.post(new Runnable() {
							@Override
							public final void run() {
								listener.onLastPage();
								listener.onItemsLoaded(list);
								listener.onListInfoLoaded(extraInfo);
								loading = false;
							}
						});
					}
					else {
						try
			            {
							final ArrayList<VideoItem> list = new ArrayList<VideoItem>();
							// Every other type needs a cookie store; if the lookup gave null, the
							// load fails with a message.
							if (cookieStore == null) {
					        	handler.post(new Runnable() {
									@Override
									public final void run() {
										listener.showMessage(context.getString(R.string.loadvideolistListLoadFail));
						            	endReached = true;
										listener.onLastPage();
						            	loading = false;
									}
								});
					        	return;
							}
						    
				        	// The list is always new and empty here, so this is 0 and loadedCount
				        	// below equals the number of parsed entries.
				        	int beforeCount = list.size();
			            	HttpClient hc = new DefaultHttpClient();
			            	HttpContext httpContext = new BasicHttpContext();
			            	// The shared cookie store is attached to this request's context so
			            	// cookies are sent and any new ones are kept for later pages.
			            	httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
				        	
			            	HttpResponse response;
			            	// The ranking request goes out with a fixed mobile client user agent.
			            	if (type == 6) {
			            		hc.getParams().setParameter(
			            				CoreProtocolPNames.USER_AGENT, "Niconico/1.0 (Linux; U; Android 5.0.2; ja-jp; nicoandroid SDK) Version/10.00.0");
			            	}

			            	// Type 1 sends a JSON search request instead of fetching pageUrl.
			            	if (type == 1) {
								JSONObject postObject = new JSONObject();
			            		JSONArray serviceArray = new JSONArray();
			            		serviceArray.put("video");
			            		postObject.put("service", serviceArray);
			            		
			            		JSONArray searchArray = new JSONArray();
			            		// A tag search matches exact tags only; any other search type
			            		// looks in title, description and tags.
			            		if (searchParams.get("type").equals("tag")) {
				            		searchArray.put("tags_exact");
			            		}
			            		else {
				            		searchArray.put("title");
				            		searchArray.put("description");
				            		searchArray.put("tags");
			            		}
			            		postObject.put("search", searchArray);
			            		
			            		JSONArray joinArray = new JSONArray();
			            		joinArray.put("cmsid");
			            		joinArray.put("title");
			            		joinArray.put("thumbnail_url");
			            		joinArray.put("start_time");
			            		joinArray.put("view_counter");
			            		joinArray.put("comment_counter");
			            		joinArray.put("mylist_counter");
			            		joinArray.put("channel_id");
			            		joinArray.put("main_community_id");
			            		joinArray.put("length_seconds");
			            		joinArray.put("last_res_body");
			            		postObject.put("join", joinArray);
			            		
			            		// An equality filter with ss_adult set to false always comes
			            		// first, followed by every filter from searchParams.
			            		JSONObject restrictObject = new JSONObject();
			            		restrictObject.put("type", "equal");
			            		restrictObject.put("field", "ss_adult");
			            		restrictObject.put("value", false);
			            		JSONArray filtersArray = new JSONArray();
			            		filtersArray.put(restrictObject);
			            		JSONArray oFiltersArray = searchParams.getJSONArray("filters");
			            		for (int idx = 0; idx < oFiltersArray.length(); idx++) {
			            			filtersArray.put(oFiltersArray.getJSONObject(idx));
			            		}
			            		postObject.put("filters", filtersArray);

			            		postObject.put("query", searchParams.get("query"));
			            		// The offset is pageSize times pageIndex; with pageSize 32 and
			            		// pageIndex 1 after the increment, from is 32.
			            		postObject.put("from", pageSize * pageIndex);
			            		postObject.put("size", pageSize);
			            		postObject.put("sort_by", searchParams.get("sort_by"));
			            		postObject.put("order", searchParams.get("order"));
			            		postObject.put("issuer", "sp");
			            		postObject.put("reason", "user");
			            		// Option fields are copied to the top level of the request and can
			            		// overwrite keys set above.
			            		if (searchParams.has("option")) {
				            		JSONObject optionObject = searchParams.getJSONObject("option");
				            		Iterator<String> i = optionObject.keys();
				            		while(i.hasNext()) {
				            			String field = i.next();
				            			postObject.put(field, optionObject.getString(field));
				            		}
			            		}
			            		
			            		HttpPost post = new HttpPost("http://api.search.nicovideo.jp/api/");
			            		StringEntity se = new StringEntity(postObject.toString(), HTTP.UTF_8);
			            		post.setEntity(se);
			            		response = hc.execute(post, httpContext);
			            	}
		            		else {
			            		// Every type other than 1 fetches pageUrl with GET.
			            		HttpGet get = new HttpGet(pageUrl);
				            	response = hc.execute(get, httpContext);
			            	}
				            
				            // Only status 200 is parsed; any other status ends the list and shows
				            // a message.
				            if (response.getStatusLine().getStatusCode() == 200)
				            {
		    		            String body = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
				            	
				            	if (type == 1) { //検索
				            		try {
				            			// The JSON is read from the third line of the body; a body
				            			// with fewer lines throws, the catch keeps the list empty,
				            			// and the user is told nothing was found.
				            			JSONObject json = new JSONObject(body.split("\n")[2]);
				            			JSONArray result = json.getJSONArray("values");
				            			for (int idx = 0; idx < result.length(); idx++) {
				            				JSONObject object = (JSONObject) result.get(idx);
				            				VideoItem videoItem = new VideoItem();
				    			    		videoItem.setValue("videourl", "http://www.nicovideo.jp/watch/" + object.get("cmsid"));
				    			    		videoItem.setValue("thumbnail", object.get("thumbnail_url"));
				    			    		videoItem.setValue("length", Html.fromHtml("<b>" + formatDuration(object.getInt("length_seconds"))+ "</b>"));
				    			    		videoItem.setValue("videoinfo", Html.fromHtml(String.format(context.getString(R.string.videolistStatusText),
				    			    		        NumberFormat.getNumberInstance().format(object.getInt("view_counter")),
				    			    		        NumberFormat.getNumberInstance().format(object.getInt("comment_counter")),
				    			    		        NumberFormat.getNumberInstance().format(object.getInt("mylist_counter")))));
				    			    		
									        videoItem.setValue("rawplay", object.getInt("view_counter"));
									        videoItem.setValue("rawres", object.getInt("comment_counter"));
									        videoItem.setValue("rawmylis", object.getInt("mylist_counter"));

				    			    		SimpleDateFormat fUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				    			    		SimpleDateFormat fLocal = new SimpleDateFormat(context.getString(R.string.dateFormat));
				    			    		// start_time is parsed with the device's default time
				    			    		// zone, then shown in the app's date format.
				    			    		Date date = fUtc.parse((String) object.get("start_time"));
				    			    		videoItem.setValue("posttime", Html.fromHtml(String.format(context.getString(R.string.videolistPostedTime), fLocal.format(date))));
				    			    		videoItem.setValue("title", org.apache.commons.lang.StringEscapeUtils.unescapeHtml(object.getString("title")));
				    		        		list.add(videoItem);
				            			}
				                    }
				    		        catch (Exception e) {
				    		            e.printStackTrace();
				    		        }
				            	}
				            	else if (type == 2) { //関連動画
				            		// Reads the paging counters from the XML body; the last match
				            		// wins.
				            		Pattern p = Pattern.compile("<total_count>([0-9]+)</total_count>[^<]+<page_count>([0-9]+)</page_count>[^<]+<data_count>([0-9]+)</data_count>", Pattern.DOTALL);
				    		        Matcher m = p.matcher(body);
				    		        while (m.find()) {
				    		        	int total = Integer.parseInt(m.group(1));
				    		        	int pageCount = Integer.parseInt(m.group(2));
				    		        	int rows = Integer.parseInt(m.group(3));
				    		        	// When all rows are on this page, or this page is the last
				    		        	// one, paging stops; for example total 50, page_count 2
				    		        	// and pageIndex 2 sets pageSize to 0, which also ends the
				    		        	// list when the items are delivered.
				    		        	if (rows == total || pageIndex >= pageCount) {
				    		        		pageSize = 0; //最終ページへもう到達したのでページ送りしない
				    		        	}
				    		        }
	
				    		        // Each match is one video, with its fields in a fixed tag
				    		        // order: url, thumbnail, title, view, comment, mylist, length
				    		        // and time. An entry with a tag missing or out of order is not
				    		        // matched.
				    		        p = Pattern.compile("<url>([^<]+)</url>[^<]*<thumbnail>([^<]+)</thumbnail>[^<]*<title>([^<]+)</title>[^<]*<view>([^<]+)</view>[^<]*<comment>([^<]+)</comment>[^<]*<mylist>([^<]+)</mylist>[^<]*<length>([^<]+)</length>[^<]*<time>([^<]+)</time>", Pattern.DOTALL);
				    		        m = p.matcher(body);
				    		        
				    		        while (m.find()) {
				    		    		VideoItem videoItem = new VideoItem();
				    		    		videoItem.setValue("videourl", m.group(1));
				    		    		videoItem.setValue("thumbnail", m.group(2));
				    		    		videoItem.setValue("length", Html.fromHtml("<b>" + formatDuration(Integer.parseInt(m.group(7))) + "</b>"));
				    		    		videoItem.setValue("videoinfo", Html.fromHtml(String.format(context.getString(R.string.videolistStatusText),
				    		    		        NumberFormat.getNumberInstance().format(Integer.parseInt(m.group(4))),
				    		    		        NumberFormat.getNumberInstance().format(Integer.parseInt(m.group(5))),
				    		    		        NumberFormat.getNumberInstance().format(Integer.parseInt(m.group(6))))));
				    		    		
				    		    		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.dateFormat));
				    		    		Date date = new Date(1000L * Long.parseLong(m.group(8)));
				    		    		videoItem.setValue("posttime", Html.fromHtml(String.format(context.getString(R.string.videolistPostedTime), sdf.format(date))));
				    		    		// The title is unescaped twice, so doubly escaped entities
				    		    		// such as "&amp;amp;" become "&".
				    		    		videoItem.setValue("title", org.apache.commons.lang.StringEscapeUtils.unescapeHtml(org.apache.commons.lang.StringEscapeUtils.unescapeHtml(m.group(3))));
				    		    		list.add(videoItem);
				    		        }
				            	}
				        		else if (type == 3) { //マイリス
				    		        String mylistJson = "";
	
					            	// Pulls the array literal of the mylist preload call out of
					            	// the page script; if it occurs more than once, only the last
					            	// one is kept.
					            	Pattern p = Pattern.compile("Mylist\\.preload\\([0-9]+, \\[(.+?)\\]\\);", Pattern.DOTALL);
				    		        Matcher m = p.matcher(body);
				    		        while (m.find())
				    		        {
						        		mylistJson = "[" + m.group(1) + "]";
				    		        }
	
				            		// Each property of the group preload object becomes an
				            		// extraInfo entry.
				            		p = Pattern.compile("MylistGroup\\.preloadSingle\\([0-9]+, \\{(.+?)\\}\\);", Pattern.DOTALL);
				    		        m = p.matcher(body);

				    		        while (m.find()) {
										// Matches a tab, a lowercase name, a colon and a value
										// that ends at a comma; group 2 is either a double quote
										// or empty, and the back-reference makes the closing quote
										// match the opening one.
										Pattern pp = Pattern.compile("\t([a-z0-9_-]+):\\s?(\"|)(.*?)\\2,", Pattern.DOTALL);
								        Matcher mm = pp.matcher(m.group(1));
								        while (mm.find()) {
								        	String propName = mm.group(1);
								        	// Turns the escaped sequences "\r\n" and "\n" in the
								        	// value into real line breaks.
								        	String propVal = mm.group(3).replaceAll("(\\\\r\\\\n|\\\\n)", "\n");
											extraInfo.put(propName, propVal);
								        }
				    		        }
				    		        
				            		// With no preload match mylistJson stays empty, the JSONArray
				            		// constructor throws, and the list stays empty.
				            		try {
										JSONArray mylistArray = new JSONArray(mylistJson);
										for (int i=0; i < mylistArray.length(); ++i) {
							        		JSONObject video = (JSONObject)mylistArray.get(i);
							        		JSONObject itemData = video.getJSONObject("item_data");
							        		
							        		int itemType = video.getInt("item_type");
							        		if (itemType == 0) {
							        			VideoItem videoItem = new VideoItem();

							        			videoItem.setValue("videourl", "http://www.nicovideo.jp/watch/" + itemData.get("watch_id"));
							        			if (itemData.getInt("deleted") == 0) {
								        			videoItem.setValue("thumbnail", itemData.get("thumbnail_url"));
							        			}
							        			else {
							        				videoItem.setValue("thumbnail", "http://res.nimg.jp/img/common/video_deleted_ja-jp.jpg");
							        			}
							        			
												String desc = video.getString("description");
												if (!desc.equals("")) {
													desc = "<br><font color='#000000'> <b>" + desc + "</b></font>";
												}

							        			videoItem.setValue("length", Html.fromHtml("<b>" + formatDuration(itemData.getInt("length_seconds")) + "</b>"));
							        			videoItem.setValue("videoinfo", Html.fromHtml(String.format(context.getString(R.string.videolistStatusText), 
							        					NumberFormat.getNumberInstance().format(itemData.getInt("view_counter")),
							        					NumberFormat.getNumberInstance().format(itemData.getInt("num_res")),
							        					NumberFormat.getNumberInstance().format(itemData.getInt("mylist_counter"))) + desc));
							        			
							        			videoItem.setValue("rawplay", itemData.getInt("view_counter"));
							        			videoItem.setValue("rawres", itemData.getInt("num_res"));
							        			videoItem.setValue("rawmylis", itemData.getInt("mylist_counter"));
							        			
							        			SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.dateFormat));
							        			// Here the shown time is first_retrieve from
							        			// item_data, in seconds.
							        			Date date = new Date(1000L * itemData.getLong("first_retrieve"));
								    			videoItem.setValue("posttime", Html.fromHtml(String.format(context.getString(R.string.videolistPostedTime), sdf.format(date))));
							        			videoItem.setValue("title", org.apache.commons.lang.StringEscapeUtils.unescapeHtml(itemData.getString("title")));
							        			videoItem.setValue("item_id", video.getInt("item_id"));
							        			
							        			list.add(videoItem);
							        		}
							        	}
									}
									catch (JSONException e) {
										e.printStackTrace();
									}
									
									// Sorts newest first by the posttime string, as in the mylist
									// API branch.
									Collections.sort(list, new Comparator<Object>() {
							        	@Override
										public final int compare(final Object object1, final Object object2) {
							        		String value1 = ((VideoItem)object1).getValue("posttime").toString();
							        		String value2 = ((VideoItem)object2).getValue("posttime").toString();
							        		return value2.compareTo(value1);
							        	}
							        });
				            	}
				            	else if (type == 4) {
						        	// Scrapes video blocks from HTML markup. The groups are the
						        	// link, lazy-load thumbnail, duration, two posttime parts,
						        	// title, play, comment and mylist counts, and a trailing
						        	// posttime text. The labels are matched literally in Japanese.
						        	Pattern p = Pattern.compile("<div class=\"thumbContainer\">[^<]*<a href=\"([^\"]+)\"><img src=\"[^\"]+\" data-original=\"([^\"]+)\"[^>]+></a>[^<]*<span class=\"videoTime\">([^<]*)</span>.+?<p class=\"posttime\">([^<]*)<span>([^<]*)</span></p>[^<]*<h5><a href=\"[^\"]+\">([^<]*)</a></h5>.+?<ul class=\"metadata\">[^<]*<li class=\"play\">再生:([^<]*)</li>[^<]*<li class=\"comment\">コメント:([^<]*)</li>[^<]*<li class=\"mylist\">マイリスト:<a href=\"[^\"]+\">([^<]*)</a></li>[^<]*<li class=\"posttime\">([^<]*)</li>", Pattern.DOTALL);
				    		        Matcher m = p.matcher(body);
				    		        
				    		        while (m.find())
				    		        {
				    		    		VideoItem videoItem = new VideoItem();
				    		    		// The scraped link is relative and is prefixed with the
				    		    		// site root.
				    		    		videoItem.setValue("videourl", "http://www.nicovideo.jp/" + m.group(1));
				    		    		videoItem.setValue("thumbnail", m.group(2));
				    		    		// Duration and counters are used as the page shows them,
				    		    		// without reformatting.
				    		    		videoItem.setValue("length", Html.fromHtml("<b>" + m.group(3) + "</b>"));
				    		    		videoItem.setValue("videoinfo", Html.fromHtml(String.format(context.getString(R.string.videolistStatusText), m.group(7), m.group(8), m.group(9)) + "</b><br>" + m.group(10)));
				    		    		videoItem.setValue("posttime", Html.fromHtml("<b>" + m.group(4) + "</b> <font color='#ff0000'>" + m.group(5) + "</font>"));
				    		    		videoItem.setValue("title", org.apache.commons.lang.StringEscapeUtils.unescapeHtml(m.group(6)));
				    		    		list.add(videoItem);
				    		        }
				            	}
				            	else if (type == 6) { //ランキング
	    		            		try {
										JSONObject json = new JSONObject(body);
										JSONArray items = json.getJSONArray("items");
										// Rank counts from 1 within each page and starts again at
										// 1 on every request.
										int rank = 0;
										for (int idx = 0; idx < items.length(); idx++) {
											JSONObject object = (JSONObject) items.get(idx);
											JSONObject counter = (JSONObject) object.get("total");
											JSONObject videoObject = (JSONObject) object.get("video");
											VideoItem videoItem = new VideoItem();
											videoItem.setValue("videourl", "http://www.nicovideo.jp/watch/" + videoObject.get("id"));
											videoItem.setValue("thumbnail", videoObject.get("thumbnailUrl"));
		
											videoItem.setValue("length", Html.fromHtml("<b>" + formatDuration(videoObject.getInt("lengthInSeconds")) + "</b>"));
											videoItem.setValue("videoinfo", Html.fromHtml(String.format(context.getString(R.string.videolistStatusText),
													NumberFormat.getNumberInstance().format(counter.getInt("viewCount")),
													NumberFormat.getNumberInstance().format(counter.getInt("commentCount")),
													NumberFormat.getNumberInstance().format(counter.getInt("myListCount")))));
	
	    					        videoItem.setValue("rawplay", counter.getInt("viewCount"));
	    					        videoItem.setValue("rawres", counter.getInt("commentCount"));
	    					        videoItem.setValue("rawmylis", counter.getInt("myListCount"));
	
											// firstRetrieve must carry a numeric zone offset for
											// this pattern; a parse failure ends this loop and
											// keeps the entries built so far.
											SimpleDateFormat fUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
											SimpleDateFormat fLocal = new SimpleDateFormat(context.getString(R.string.dateFormat));
											Date date = fUtc.parse((String) videoObject.get("firstRetrieve"));
											videoItem.setValue("posttime", Html.fromHtml(String.format(context.getString(R.string.videolistPostedTime), fLocal.format(date))));
											videoItem.setValue("title", org.apache.commons.lang.StringEscapeUtils.unescapeHtml(videoObject.getString("title")));
											videoItem.setValue("rank", String.valueOf(++rank));
											list.add(videoItem);
										}
		    		                }
		    		                catch (Exception e) {
		    		                    e.printStackTrace();
		    		                }
				            	}
				            	else if (type == 10) { //投稿動画
	    		            		// Only JSONException is caught here, so a date that fails to
	    		            		// parse reaches the outer catch, and the whole page fails with
	    		            		// the load-failure message.
	    		            		try {
										JSONObject json = new JSONObject(body);
										JSONArray items = json.getJSONArray("list");
										for (int idx = 0; idx < items.length(); idx++) {
											JSONObject object = (JSONObject) items.get(idx);
											VideoItem videoItem = new VideoItem();
											videoItem.setValue("videourl", "http://www.nicovideo.jp/watch/" + object.get("id"));
											videoItem.setValue("thumbnail", object.get("thumbnail_url"));
		
											videoItem.setValue("length", Html.fromHtml("<b>" + object.getString("length") + "</b>"));
											videoItem.setValue("videoinfo", Html.fromHtml(String.format(context.getString(R.string.videolistStatusText),
													NumberFormat.getNumberInstance().format(object.getInt("view_counter")),
													NumberFormat.getNumberInstance().format(object.getInt("num_res")),
													NumberFormat.getNumberInstance().format(object.getInt("mylist_counter")))));
	
	    					        videoItem.setValue("rawplay", object.getInt("view_counter"));
	    					        videoItem.setValue("rawres", object.getInt("num_res"));
	    					        videoItem.setValue("rawmylis", object.getInt("mylist_counter"));
	
					    			    SimpleDateFormat fUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					    			    SimpleDateFormat fLocal = new SimpleDateFormat(context.getString(R.string.dateFormat));
					    			   	Date date = fUtc.parse(object.getString("first_retrieve"));
					    				videoItem.setValue("posttime", Html.fromHtml(String.format(context.getString(R.string.videolistPostedTime), fLocal.format(date))));
											videoItem.setValue("title", org.apache.commons.lang.StringEscapeUtils.unescapeHtml(object.getString("title")));
											list.add(videoItem);
										}
		    		                }
		    		                catch (JSONException e) {
		    		                    e.printStackTrace();
		    		                }
									
									// Sorts the posted videos newest first by the posttime string.
									Collections.sort(list, new Comparator<Object>() {
							        	@Override
										public final int compare(final Object object1, final Object object2) {
							        		String value1 = ((VideoItem)object1).getValue("posttime").toString();
							        		String value2 = ((VideoItem)object2).getValue("posttime").toString();
							        		return value2.compareTo(value1);
							        	}
							        });
				            	}
				            	
				            	// Computed before any ad is added, so the ad never counts toward
				            	// the page size or the empty check.
				            	loadedCount = list.size() - beforeCount;
				            	
								// Types 4, 5, 8 and 9 never get an ad. Search gets one when
								// nextInt(4) is 0, 1 or 2, that is three times in four. Any
								// failure is caught below and the page is delivered without an ad.
								try {
									//広告を出すタブは広告
									if (!NicoidUtils.isAdRemoved() && type != 4 && type != 5 && type != 8 && type != 9 && (type != 1 || new Random().nextInt(4) <= 2)) {
					    	            //広告3/4 動画1/4
					            		final VideoItem videoItem = new VideoItem();
					            		videoItem.setValue("isad", true);
					            		
					                    // The ad view is built on the worker thread and gets a
					                    // full-width size 100 high.
					                    final NativeExpressAdView adView = new NativeExpressAdView(context);
					                    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
					                    adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 100));

					                    // the ad is loaded on the main thread while this thread waits for it
					                    final Object lock = new Object();
					                	// The ad must be loaded on the main thread; this Runnable
					                	// waits until the worker has raised adWaiting, loads the
					                	// ad and attaches it to the item.
					                	handler.post(new Runnable() {
											@Override
											public final void run() {
												try {
													synchronized (lock) {
														while (!adWaiting) {
															lock.wait();
														}
													}

					                            	AdRequest adRequest = new AdRequest.Builder().build();
					                                adView.loadAd(adRequest);
							            			videoItem.nativeAdView = adView;
												}
												catch (Exception e) {
													e.printStackTrace();
												}
												finally {
													// Clears adWaiting and wakes the worker even when
													// loading the ad threw, so the worker never waits
													// forever.
													synchronized (lock) {
														lock.notify();
														adWaiting = false;
						    		            	}
												}
							                }
					                	});
					                	
					                	// Raises adWaiting and waits until the main-thread
					                	// Runnable clears it; the wait releases the lock, which
					                	// lets the Runnable enter. The ad item is therefore not
					                	// inserted before nativeAdView is set.
					                	synchronized (lock) {
					                		lock.notify();
					                		adWaiting = true;
					                		while (adWaiting) {
					                			lock.wait();
					                		}
					                	}
					                	
					                	// Search inserts the ad at random in the second half of
					                	// the list and every other type anywhere before the last
					                	// entry. For example, 20 search items give positions 10 to
					                	// 19. An empty list makes nextInt(0) throw; the catch
					                	// swallows it and no ad is inserted.
					                	int insertPos = 0;
										int listSize = list.size();
										if (type == 1) { //検索タブのみ後半に挿入
											insertPos += listSize / 2; 
											listSize /= 2;
										}
										list.add(insertPos + new Random().nextInt(listSize), videoItem);
					                }
								}
								catch (Exception e) {
									e.printStackTrace();
								}
								
				        		// The Handler runs these Runnables in order, so the callbacks and
				        		// the loading reset happen after any ad Runnable posted above.
				        		if (loadedCount > 0) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
							            	// A short page or disabled paging marks the end before
							            	// the items are delivered; for example 20 items with
							            	// pageSize 32 is the last page.
							            	if (pageSize == 0 || loadedCount < pageSize) {
							            		endReached = true;
												listener.onLastPage();
							            	}
											listener.onItemsLoaded(list);
											if (type == 3) {
												listener.onListInfoLoaded(extraInfo);
											}
											loading = false;
										}
									});
				        		}
				        		else {
									// An empty page always ends the list; the message depends on
									// the type, and ranking shows none.
									handler.post(new Runnable() {
										@Override
										public final void run() {
						            		endReached = true;
											listener.onLastPage();
						            		loading = false;
						            		
						            		if (type != 6) {
							            		switch (type)
							            		{
							            		case 1:
													listener.showMessage(context.getString(R.string.loadvideolistVideoNotFound));
							            			break;
							            		case 2:
													listener.showMessage(context.getString(R.string.loadvideolistNoRelatedVideos));
							            			break;
							            		case 10:
													listener.showMessage(context.getString(R.string.loadvideolistPrivatePostedVideo));
							            			break;
							            		default:
													listener.showMessage(context.getString(R.string.loadvideolistListLoadFail));
							            			break;
							            		}
						            		}
										}
									});
				        		}
				            }
				            else
				            {
								// A non-200 status ends the list; 503 has its own message, and any
								// other status shows its raw status line.
								handler.post(new Runnable() {
									@Override
									public final void run() {
					            		endReached = true;
										listener.onLastPage();
					            		loading = false;
					            		if (response.getStatusLine().getStatusCode() == 503) {
											listener.showMessage(context.getString(R.string.loadvideoinfoInfoLoadFail503));
					            		}
					            		else {
											listener.showMessage(response.getStatusLine().toString());
					            		}
									}
								});
				            }
				            
					        // Closes the client's connections on the normal path, after the
					        // results have been posted.
					        hc.getConnectionManager().shutdown();
			            }
			            catch (Exception e)
			            {   
			            	e.printStackTrace();
				        	// Any exception in the request or parsing that was not caught earlier
				        	// ends the list with the load-failure message.
				        	handler.post(new Runnable() {
								@Override
								public final void run() {
									listener.showMessage(context.getString(R.string.loadvideolistListLoadFail));
					            	endReached = true;
									listener.onLastPage();
					            	loading = false;
								}
							});
			            }
					}
			}
		}).start();
	}

}
