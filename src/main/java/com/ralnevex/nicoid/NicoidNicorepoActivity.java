/*
 * Shows a paged feed of activity entries scraped from nicovideo.jp, in one of five categories
 * picked from the options menu and remembered in preferences. onCreate wires the list, footer, ad
 * banner and adapter around the shared items list, then calls loadTimeline for the saved category.
 * loadTimeline fetches a page on a worker thread and parses entries with regexes. It posts them to
 * the handler, which appends them to items and refreshes the adapter, and it records the next-page
 * link or sets endReached. Scrolling to the bottom fetches the next page while no fetch is
 * running, and a tap opens a player, info screen, popup service or plain link.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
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

public class NicoidNicorepoActivity extends NicoidActivity
{
    /**
     * Rows shared with the adapter, each keyed by title, main, time, icon, thumbnail and mainurl;
     * appended only in the posted UI runnable and cleared on a category switch.
     */
    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    NicorepoAdapter adapter;
    ListView listView;
    Handler handler = new Handler();
    CookieStore cookieStore;
    /**
     * Set before a fetch starts and cleared only at the end of the posted UI runnable, so scroll
     * paging and category switches cannot start a second fetch while one is in flight.
     */
    boolean loading = false;
    /**
     * Set when a page has no next-page link or yields no entries; it stops paging, and on a
     * category switch it tells whether the removed footer must be added back.
     */
    boolean endReached = false;
    /**
     * Absolute URL taken from the last next-page link of the most recent page.
     */
    String nextPageUrl;
    Activity activity;
    private View root;
    private LayoutInflater inflater;
    
    private AdView adView;
    private SharedPreferences pref;
    private ImageLoader2 imageLoader;
    /**
     * Index into tabKeys and the title arrays; equals the menu item id 0 to 4.
     */
    private int selectedTab = 0;
    /**
     * From preference videolist_tap: 0 opens the player, 1 the info screen, 2 the popup service, 3
     * the popup in background mode; other values do nothing on tap.
     */
    private int tapAction = 0;
    private ActionBar actionBar;
    /**
     * Path segments appended to /my/top/, in menu-id order.
     */
    private String[] tabKeys = {"all", "myself", "user", "chcom", "mylist"};
    
    View footer = null;
    /**
     * Inflated once and reused, so removeFooterView(footer) and the v == footer check in the click
     * listener always refer to the same instance.
     */
    private View getFooterView() {
        if (footer == null) {
            footer = activity.getLayoutInflater().inflate(R.layout.list_layout_footer, null);
        }
        return footer;
    }
    private View fixIcsListViewBug = null;
    /**
     * Passing true hides the spinner and shows only the text (used for the not-found message),
     * while false shows the spinner.
     */
    public void showLoadStatus(String text, Boolean isIndeterminate) {
        ((LinearLayout)root.findViewById(R.id.loadstatuslay)).setVisibility(View.VISIBLE);
        ((ProgressBar)root.findViewById(R.id.progressBar1)).setVisibility( isIndeterminate?View.GONE:View.VISIBLE );
        ((TextView)root.findViewById(R.id.loadstatus)).setText(text);
    }
    
    public void hideLoadStatus() {
        ((LinearLayout)root.findViewById(R.id.loadstatuslay)).setVisibility(View.GONE);
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTheme(NicoidUtils.getTheme());
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        setRequestedOrientation(NicoidUtils.mapDisplayOption(pref.getString("main_rotation", "1")));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Integer.parseInt throws if the stored preference is not numeric.
        tapAction = Integer.parseInt(pref.getString("videolist_tap", "0"));
        activity = this;
        imageLoader = new ImageLoader2(activity);
        
        inflater   = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.video_list, null);
        root.setBackgroundColor(Color.WHITE);
        
        // list adapter
        adapter = new NicorepoAdapter(
                activity,
                tapAction,
                items,
                imageLoader
        );
        // ad banner
        adView = NicoidUtils.loadBannerAd(activity, (LinearLayout)root.findViewById(R.id.adLayout), pref);
        
        actionBar = NicoidUtils.prepareActionBar(getSupportActionBar());
        
        // list view
        listView = (ListView)root.findViewById(R.id.listView1);
        // The footer is added before setAdapter, which older Android releases require for footers
        // to appear.
        listView.addFooterView(getFooterView());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // The row id is used as the index into items; the footer check and the negative-id
                // check keep the footer row from indexing items.
                int index = (int)id;
                if (v == footer || index < 0) {
                    return;
                }
                String watchUrl = items.get(index).get("mainurl").toString();
                // Matches watch URLs with an optional nm, sm or so prefix, e.g.
                // ".../watch/sm12345?ref=x"; anything else goes to UrlClickMovementMethod below.
                if (watchUrl.matches("^.*?/watch/(nm|sm|so|)([0-9]+).*?$")) {
                    // While the popup service is running, every watch tap goes to it regardless of
                    // tapAction, carrying its current background-play flag; ticker text is added
                    // only in background mode.
                    if (NicoidPopupViewService.running) {
                        // Reduces the URL to the bare id, e.g. ".../watch/sm12345?ref=x" becomes
                        // "sm12345" and ".../watch/12345" becomes "12345".
                        watchUrl = watchUrl.replaceAll("^.*?/watch/(nm|sm|so|)([0-9]+).*?$", "$1$2");
                        // ポップアップが有効の場合
                        Intent intent = new Intent(activity, NicoidPopupViewService.class);
                        intent.putExtra("url", watchUrl);
                        intent.putExtra("isBackgroundPlay", NicoidPopupViewService.isBackgroundPlay);
                        if (NicoidPopupViewService.isBackgroundPlay) {
                            intent.putExtra("tickerText",
                                items.get(index).get("title").toString()
                            );
                        }
                        activity.startService(intent);
                    } else {
                        switch (tapAction) {
                            case 1:
                                Intent intent1 = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(watchUrl)
                                        );
                                intent1.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoInfoActivity");
                                activity.startActivity(intent1);
                                break;
                            case 2:
                            case 3:
                                // The popup service takes the bare id, not the full URL; action 3
                                // adds background play and the title as ticker text.
                                watchUrl = watchUrl.replaceAll("^.*?/watch/(nm|sm|so|)([0-9]+).*?$", "$1$2");
                                Intent intent2 = new Intent(activity, NicoidPopupViewService.class);
                                intent2.putExtra("url", watchUrl);
                                if (tapAction == 3) {
                                    intent2.putExtra("isBackgroundPlay", true);
                                    intent2.putExtra("tickerText",
                                        items.get(index).get("title").toString()
                                    );
                                }
                                activity.startService(intent2);
                                break;
                            case 0:
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(watchUrl)
                                        );
                                intent.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoActivity");
                                intent.putExtra("title", items.get(index).get("title").toString());
                                activity.startActivity(intent);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Non-watch targets, such as user or mylist links, are passed to openUrl.
                    UrlClickMovementMethod urlClickMovementMethod = new UrlClickMovementMethod(activity, null);
                    urlClickMovementMethod.openUrl(watchUrl);
                }
            }});
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Passes each scroll-state change on to the adapter's loadPage.
                adapter.loadPage(scrollState);
            }
            public void onScroll(
                    AbsListView view,
                    int firstVisibleItem,
                    int visibleItemCount,
                    int totalItemCount) {
                // Worked example: first visible row 3 and 5 visible rows give pageSize 16 and
                // loadPageIndex 6.
                adapter.pageSize = (firstVisibleItem+visibleItemCount)*2;
                adapter.loadPageIndex = firstVisibleItem*2;
                if (firstVisibleItem > 0) {
                } else {
                    // At the top of the list, loadPage(0) runs on every scroll callback.
                    adapter.loadPage(0);
                }
                // load the next page once the end of the list is visible
                if (totalItemCount != 0 && totalItemCount == firstVisibleItem + visibleItemCount) {
                    if (!endReached && !loading && nextPageUrl != null) {
                        loadTimeline(nextPageUrl);
                    }
                }
            }});
        
        // The saved index must be 0 to 4, or the title and tabKeys lookups throw.
        selectedTab = pref.getInt("nicorepo_list", 0);
        String[] tabTitles = {
            activity.getString(R.string.nicorepoAllTitle),
            activity.getString(R.string.nicorepoMyselfTitle),
            activity.getString(R.string.nicorepoUserTitle),
            activity.getString(R.string.nicorepoChcomTitle),
            activity.getString(R.string.nicorepoMylistTitle)
        };
        actionBar.setTitle(tabTitles[selectedTab]);
        // First page of a category; later pages come from the next-page link on each response.
        loadTimeline("https://www.nicovideo.jp/my/top/"+tabKeys[selectedTab]+"?innerPage=1&mode=next_page&last_timeline=0");
        
        setContentView(root);
    }
    
    /**
     * Item ids 0 to 4 match tabKeys indices and are read back as selectedTab in
     * onOptionsItemSelected.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 0, Menu.NONE, activity.getString(R.string.nicorepoAll));
        menu.add(Menu.NONE, 1, Menu.NONE, activity.getString(R.string.nicorepoMyself));
        menu.add(Menu.NONE, 2, Menu.NONE, activity.getString(R.string.nicorepoUser));
        menu.add(Menu.NONE, 3, Menu.NONE, activity.getString(R.string.nicorepoChcom));
        menu.add(Menu.NONE, 4, Menu.NONE, activity.getString(R.string.nicorepoMylist));
        return true;
    }
    
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The current category's item is disabled, so it cannot be reselected.
        menu.findItem(0).setEnabled(selectedTab != 0);
        menu.findItem(1).setEnabled(selectedTab != 1);
        menu.findItem(2).setEnabled(selectedTab != 2);
        menu.findItem(3).setEnabled(selectedTab != 3);
        menu.findItem(4).setEnabled(selectedTab != 4);
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a fetch is running, selections are swallowed and reported as handled.
        if (!loading) {
            // Other ids fall through to the superclass without changing the category.
            if (item.getItemId() <= 4) {
                selectedTab = item.getItemId();
                hideLoadStatus();
                // Hidden then shown with empty text and a visible spinner while the new category
                // loads.
                showLoadStatus("", false);
                items.clear();
                // The footer was removed when the end was reached, so it is added back before
                // setAdapter rewraps the list.
                if (endReached) {
                    listView.addFooterView(getFooterView());
                }
                listView.setAdapter(adapter);
                endReached = false;
                adapter.notifyDataSetChanged();
                String[] tabTitles = {
                    activity.getString(R.string.nicorepoAllTitle),
                    activity.getString(R.string.nicorepoMyselfTitle),
                    activity.getString(R.string.nicorepoUserTitle),
                    activity.getString(R.string.nicorepoChcomTitle),
                    activity.getString(R.string.nicorepoMylistTitle)
                };
                actionBar.setTitle(tabTitles[selectedTab]);
                loadTimeline("https://www.nicovideo.jp/my/top/"+tabKeys[selectedTab]+"?innerPage=1&mode=next_page&last_timeline=0");
                
                // Saved so the next onCreate opens the same category.
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("nicorepo_list", selectedTab);
                editor.commit();
                
            }
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }
    
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        
        imageLoader.shutdownPools();
    }
    
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
    
    /**
     * Sets loading on the calling thread before the worker starts, so scroll callbacks arriving
     * during the request cannot start another fetch.
     */
    private void loadTimeline(final String url) {
        loading = true;
        new Thread(new Runnable() {
            public void run() {
                // Obtained once on the first fetch and reused for later requests.
                if (cookieStore == null) {
                    cookieStore = NicoidUtils.getCookieStore(activity);
                }
                String input = "";
                // Built on the worker thread and handed to the UI runnable, so items is never
                // changed off the handler thread.
                final ArrayList<HashMap<String, Object>> list = new ArrayList(); 
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(url);
                    HttpContext httpCtx = new BasicHttpContext();
                    // The stored cookies travel with the request through the context.
                    httpCtx.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
                    HttpResponse httpResponse = httpClient.execute(httpGet, httpCtx);
                    // A non-200 response leaves list empty, which the UI runnable treats as the
                    // end of the feed.
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        input = new String(EntityUtils.toByteArray(httpResponse.getEntity()), "UTF-8");
                        // Groups used: 1 author icon URL, 2 entry body HTML, 5 thumbnail URL, 7
                        // target link, 8 target text and 9 timestamp; the optional blocks use
                        // (...|), so their groups are null when absent.
                        Pattern pattern = Pattern.compile("<div class=\"log-author \">.+?data-original=\"([^\"]+)\"></a>.+?<div class=\"log-body\">(.+?)</div>.+?(<div class=\"log-details[^\"]+\">.+?|)(<div class=\"log-target-thumbnail\">.+?data-original=\"([^\"]+)\".+?|)(<div class=\"log-target-info\">.+?<a href=\"([^\"]+)\">([^<]+)</a>.+?</div>.+?|)<time class=\"relative\" datetime=\"([^\"]+)\">.+?</div><!-- .log-details -->", Pattern.DOTALL);
                        Matcher matcher = pattern.matcher(input);
                        while(matcher.find()) {
                            HashMap<String, Object> item = new HashMap<String, Object>();
                            
                            // Bold runs become red text for Html.fromHtml.
                            String title = matcher.group(2).replaceAll("<strong>", "<font color='red'>").replaceAll("</strong>", "</font>");
                            Log.v("Anicoid", title);
                            item.put("title", Html.fromHtml(title.replaceAll("^\\s+", "")));
                            item.put("main", Html.fromHtml(matcher.group(8) == null ? "" : matcher.group(8)));
                            
                            // Stays "0" if the timestamp is missing or fails to parse, because the
                            // catch below swallows the error.
                            String dateStr = "0";
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                SimpleDateFormat sdf2 = new SimpleDateFormat(activity.getString(R.string.dateFormat));
                                // The timestamp ends in a literal Z, so it is parsed as GMT.
                                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                                Date date = sdf.parse(matcher.group(9));
                                
                                long timeDiff = new Date().getTime() - date.getTime();
                                
                                // 1時間以上前
                                if (timeDiff > 1*60*60*1000 && timeDiff < 24*60*60*1000) {
                                    dateStr = "<b>"+(timeDiff/(60*60*1000))+activity.getString(R.string.dateHourAgo)+"</b>";
                                } else {
                                    if (timeDiff > 1*60*60*1000) {
                                        dateStr = "<b>"+sdf2.format(date)+"</b>";
                                    } else {
                                        dateStr = "<b><font color='red'>"+(timeDiff/(60*1000))+activity.getString(R.string.dateMinutesAgo)+"</font></b>";
                                    }
                                }
                            } catch (Exception e) {
                            }
                            item.put("time", Html.fromHtml(dateStr));
                            
                            item.put("icon", matcher.group(1)+"&");
                            item.put("thumbnail", matcher.group(5));
                            // Empty string when the entry has no target link, since the tap
                            // handler calls toString on this value.
                            item.put("mainurl", matcher.group(7) == null ? "" : matcher.group(7));
                            list.add(item);
                        }
                        pattern = Pattern.compile("<a class=\"next-page-link\" href=\"([^\"]+)\"", Pattern.DOTALL);
                        matcher = pattern.matcher(input);
                        
                        String nextPage = null;
                        
                        // If several next-page links appear, the last one wins.
                        while(matcher.find()) {
                            // Decodes HTML entities such as &amp; in the href and prefixes the
                            // host to make the URL absolute.
                            nextPage = "https://www.nicovideo.jp" + org.apache.commons.lang.StringEscapeUtils.unescapeHtml(matcher.group(1));
                        }
                        
                        if (nextPage == null) {
                            endReached = true;
                        } else {
                            nextPageUrl = nextPage;
                        }
                    }
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted for every request, including non-200 and failed ones, so the UI is
                // changed only on the handler thread.
                handler.post(new Runnable() {
                    public void run() {
                        // The posted runnable runs for every request, including non-200 and failed
                        // ones, so the UI is changed only on the handler thread.
                        if (list.size()>0) {
                            try {
                                for (HashMap<String, Object> item : list) {
                                    items.add(item);
                                }
                                hideLoadStatus();
                                if (endReached) {
                                    // The footer is removed only after the last page's entries are
                                    // added.
                                    listView.removeFooterView(footer);
                                }
                                adapter.notifyDataSetChanged();
                                
                            } catch (Exception e) {
                            }
                        } else {
                            // A page with no entries, first or later, ends paging and shows the
                            // not-found message.
                            endReached = true;
                            listView.removeFooterView(footer);
                            showLoadStatus(activity.getString(R.string.nicorepoNotFound), true);
                        }
                        // Cleared only here, so the next page or a category switch is allowed only
                        // after this update.
                        loading = false;
                    }
                });
            }
        }).start();
    }
}
