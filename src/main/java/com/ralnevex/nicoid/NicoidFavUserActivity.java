/*
 * Shows the user's favourite users, fetched a page at a time from the site's favourite-user page
 * with the stored cookies, and lets a long press delete one. onCreate builds the list with a
 * footer row and starts the first load. After that the scroll listener calls loadNextPage whenever
 * the last row comes into view. Each load runs on a worker thread, pulls entries out of the HTML
 * with a regex and posts them to the UI thread through handler. The fields loading, endReached and
 * pageNumber are shared by the scroll listener, the worker and the posted callback. Deletion goes
 * through VideoActions, which gets this activity as its LoadStatusListener.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import com.ralnevex.nicoid.callback.LoadStatusListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class NicoidFavUserActivity extends NicoidActivity implements LoadStatusListener {
	Activity activity;
    Handler handler = new Handler();
    ListView listView;
    private AdView adView;
    FavUserAdapter adapter;
    private ImageLoader2 imageLoader;
    
    /**
     * Backing list shared with the adapter; each map holds "title" (a Spanned from the alt text),
     * "icon" (image URL) and "mainurl" (the link href), and it is only changed on the UI thread.
     */
    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    
    /**
     * loading blocks a second fetch while one runs, endReached stops further fetches, and
     * pageNumber is the next page to request.
     */
    boolean loading = false;
    boolean endReached = false;
    int pageNumber = 1;
    /**
     * Footer row is shown while more pages may come and is removed once endReached is set.
     */
    View footerView = null;
    private SharedPreferences prefs;

    private ActionBar actionBar;
    private View spareView = null;
    
    /**
     * Fetched on the worker thread at the first load and handed to favDeleter, so deletes use the
     * same session.
     */
    CookieStore cookieStore;
    private View rootView;
    private LayoutInflater inflater;
    
    private VideoActions favDeleter;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setTheme(NicoidUtils.getTheme());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setRequestedOrientation(NicoidUtils.mapDisplayOption(prefs.getString("main_rotation", "1")));
		
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		activity = this;
		imageLoader = new ImageLoader2(activity);
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.video_list, null);
		rootView.setBackgroundColor(Color.WHITE);
		
		adapter = new FavUserAdapter(activity, items, imageLoader);
		favDeleter = new VideoActions(activity);
		favDeleter.listener = this;
		
		adView = NicoidUtils.loadBannerAd(activity
				, (LinearLayout)rootView.findViewById(R.id.adLayout)
				, prefs
				);
		actionBar = NicoidUtils.prepareActionBar(getSupportActionBar());
		listView = (ListView)rootView.findViewById(R.id.listView1);
		if (footerView == null) {
	        footerView = activity.getLayoutInflater().inflate(R.layout.list_layout_footer, null);
		}
        // Added before setAdapter, since older ListView versions reject footers added after an
        // adapter is set.
        listView.addFooterView(footerView);
		listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The footer row reports a negative id, so together with the view check this
            	// ignores taps on the footer.
            	int pos = (int)id;
            	if (view == footerView || pos < 0) return;
            	Uri uri = Uri.parse("http://www.nicovideo.jp/" + items.get(pos).get("mainurl").toString());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				it.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidUserVideoListActivity");
				startActivity(it);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            	int pos = (int)id;
            	if (view != footerView && pos >= 0) {
	            	// Pulls the digits after "user/": "user/12345?ref=x" becomes "12345"; an href
	            	// without that pattern is left unchanged.
	            	final String userId = items.get(pos).get("mainurl").toString().replaceAll("^.*?user/([0-9]+).*?$", "$1");
	         		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	            	builder.setMessage(
	            			activity.getString(R.string.videoapiUserFavDelMess
	            					, items.get(pos).get("title").toString()
	            					)
	            			);
            		builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which) {
                        	// The adapter position, not pos, is passed on, so a later removeItem
                        	// call can drop the matching row.
                        	favDeleter.setFavorite(userId, true, position);
            			}
            		});
            		builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which) {
            			}
            		});
            		AlertDialog dlg = builder.create();
                    dlg.setCanceledOnTouchOutside(true);
                    dlg.show();
	            	// Returning true consumes the long press so the ordinary click does not also
	            	// open the user.
	            	return true;
            	}
            	return false;
            }
        });	
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
			public void onScroll(AbsListView view, int first, int visibleItems, int total) {
        		// Hands the visible window to the adapter: first=10 with 8 visible gives page 10
        		// and pageCount 18.
        		adapter.pageCount = first + visibleItems;
        		adapter.page = first;
        		// At the top of the list this sends 0, the same value the idle scroll state sends
        		// below.
        		if (first <= 0) adapter.onPageRequested(0);
                // Loads only when the last row, which counts the footer, is on screen: total 21
                // (20 items plus footer), first 13 and 8 visible gives 21, so the next page loads.
                if (total == 0 || total != first + visibleItems || endReached || loading) return;
                loadNextPage();
            }
            @Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
            {
        		adapter.onPageRequested(scrollState);
            }
        });
        actionBar.setTitle(activity.getString(R.string.favUser));
        // Called before setContentView; results arrive later through handler.post.
        loadNextPage();
		setContentView(rootView);
	}
	
	private void loadNextPage() {
		// Set on the calling thread before the worker starts, so scroll events during the fetch
		// cannot start another one.
		loading = true;
		new Thread(
			new Runnable() {
				@Override
				public final void run() {
					if (cookieStore == null) {
						cookieStore = NicoidUtils.getCookieStore(activity);
						favDeleter.cookieStore = cookieStore;
					}
					final ArrayList<HashMap<String, Object>> tempItems = new ArrayList<HashMap<String, Object>>();
					try {
						HttpClient httpClient = new DefaultHttpClient();
						// pageNumber only moves on after a full page, so a failed request retries
						// the same page.
						String url = "https://www.nicovideo.jp/my/fav/user?page="+pageNumber;
						HttpGet method = new HttpGet(url);
						HttpContext ctx = new BasicHttpContext();
						ctx.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
						HttpResponse response = httpClient.execute(method, ctx);
						if (response.getStatusLine().getStatusCode() == 200) {
							int count = 0;
							String result = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
							// Only markup in exactly this shape matches; if the markup is shaped
							// differently, nothing matches and the list ends with the failure
							// message.
							Pattern pattern = Pattern.compile("<a href=\"([^\"]+)\"><img src=\"([^\"]+)\" class=\"userIcon\" alt=\"([^\"]+)\" /></a>", Pattern.DOTALL);
							Matcher matcher = pattern.matcher(result);
							while (matcher.find()) {
								final HashMap<String, Object> item = new HashMap<String, Object>();
								// Html.fromHtml decodes entities in the alt text; readers call
								// toString on it.
								item.put("title", Html.fromHtml(matcher.group(3)));
								item.put("icon", matcher.group(2));
								item.put("mainurl", matcher.group(1));
								count++;
								tempItems.add(item);
							}
							// A full page is 20 entries: page 1 with 20 moves on to page 2, and
							// page 2 with 7 sets endReached while pageNumber stays 2.
							if (count < 20) {
								//20個未満の場合はリスト最後まで達したと判断
								endReached = true;
							} else {
								pageNumber++;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// items, the footer and the adapter are only touched on the UI thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							// An empty page also ends the list after earlier pages: if the last
							// real page had exactly 20 entries, the next one is empty and shows
							// loadvideolistListLoadFail.
							if (tempItems.size() > 0) {
								try {
									for (HashMap<String, Object> item : tempItems) {
										items.add(item);
									}
									hideProgress();
									if (endReached) listView.removeFooterView(footerView);
									adapter.notifyDataSetChanged();
								} catch (Exception e) {
								}

							} else {
								//1件もないとき
								endReached = true;
								listView.removeFooterView(footerView);
								showProgress(activity.getString(R.string.loadvideolistListLoadFail), true);
							}
							// Cleared last in both branches, so the next scroll can start another
							// load.
							loading = false;
						}
					});
				}
			}
		).start();
	}
	
	@Override
	public final void showProgress(String text, Boolean done) {
    	((LinearLayout)rootView.findViewById(R.id.loadstatuslay)).setVisibility(View.VISIBLE);
    	((ProgressBar)rootView.findViewById(R.id.progressBar1)).setVisibility((done) ? View.GONE : View.VISIBLE);
    	((TextView)rootView.findViewById(R.id.loadstatus)).setText(text);
	}

	@Override
	public final void removeItem(int pos) {
		items.remove(pos);
		adapter.notifyDataSetChanged();
	}

	@Override
	public final void onCommentPosted() {
	}

	@Override
	public final void hideProgress() {
    	((LinearLayout)rootView.findViewById(R.id.loadstatuslay)).setVisibility(View.GONE);
	}
	
	public void onDestroy() {
		if (adView != null) adView.destroy();
        super.onDestroy();
	}
	
	public void onPause() {
		if (adView != null) adView.pause();
		super.onPause();
		// Image loader pools are shut down on every pause, after the ad view is paused.
		imageLoader.shutdownPools();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) adView.resume();
	}
}
