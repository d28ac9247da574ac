/*
 * Shows the posted videos and public mylists of one user, whose numeric ID is taken from the "url"
 * argument. On the first view creation it shows a progress bar and fetches the list on a
 * background thread, sending the request with the app's cookie store. Results are built in a
 * separate list and merged into the adapter's items on the UI thread through the Handler. Clicking
 * a row opens its URL, either in the video list screen or, when a player listener is set, through
 * UrlClickMovementMethod. The title goes to the host's action bar when the host is
 * NicoidUserVideoListActivity.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class NicoidUserVideoListFragment extends Fragment {
	Activity activity;
	private ListView listview;
	TextListAdapter adapter;
	View view;
	private String url;
	CookieStore cookieStore;
	/**
	 * Created when the fragment is constructed, so posted Runnables run on that thread's looper;
	 * the UI updates rely on this being the main thread.
	 */
	Handler handler = new Handler();
	/**
	 * Backs the adapter and is changed only on the UI thread; because it outlives the view, a
	 * recreated view reuses the loaded rows instead of fetching again.
	 */
	ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	private String userId;
	private boolean isUserListActivity;
	com.ralnevex.nicoid.callback.PlayerEventListener2 playerListener = null;
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate( R.layout.video_list, null );
		activity = getActivity();
		url = getArguments().getString("url");
		userId = url.replaceAll("^.+?/user/([0-9]+)[^$]*", "$1");
		LayoutInflater inflate = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflate.inflate( R.layout.video_list, null );
		view.setBackgroundColor(Color.WHITE);
		adapter = new TextListAdapter( activity, items, 1 );
		listview = (ListView)view.findViewById( R.id.listView1 );
		listview.setAdapter( adapter );
		listview.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				int index = (int)id;
				// Label rows are ignored; every other row holds a "url" string that addItem
				// stored.
				if( index >= 0 && !(Boolean)items.get(index).get( "islabel" ) ) {
					String itemUrl = items.get( index ).get("url").toString();

					if( playerListener == null ) {
						Uri uri = Uri.parse( itemUrl );
						Intent intent = new Intent( Intent.ACTION_VIEW, uri );
						intent.setClassName( "com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoListActivity" );
						activity.startActivity( intent );
					} else {
						new UrlClickMovementMethod( activity, playerListener ).openUrl( itemUrl );
					}
				}
			}
		});

		// The fetch runs only while nothing has been loaded yet.
		if( items.size() <= 0 ) {
			final String userId = this.userId;
			
			// このフラグメントがユーザー動画一覧として起動されてるかどうか
			isUserListActivity = false;
			try {
				// Compares the host's exact class, so a subclass of the user list activity would
				// not count as the host.
				isUserListActivity = (
						activity.getClass() ==
						getClass().getClassLoader().loadClass( "com.ralnevex.nicoid.NicoidUserVideoListActivity" ) );
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
			if( !isUserListActivity ) {
				((LinearLayout)view.findViewById( R.id.titlebar )).setVisibility( View.GONE );
			}
			String title = "user/"+userId;
			if( isUserListActivity ) {
				((NicoidUserVideoListActivity)activity).actionBar.setTitle( title );
			} else {
				((TextView)view.findViewById( R.id.ctitle )).setText( title );
			}
			
			// An empty text with hideBar false shows the spinner while loading.
			setLoadStatus( "", false );
			new Thread( new Runnable() {
				@Override
				public void run() {
					// The cookie store is fetched once and kept, so later requests reuse it.
					if( cookieStore == null ) {
						cookieStore = NicoidUtils.getCookieStore(activity);
					}
					// A local list is filled off the UI thread, so the adapter's list is never
					// changed from this thread.
					final ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
					try{
						HttpClient client = new DefaultHttpClient();
						HttpGet request = new HttpGet("https://riapi.nicovideo.jp/api/watch/uservideo?user_id="+userId);
						HttpContext httpContext = new BasicHttpContext();
						httpContext.setAttribute( ClientContext.COOKIE_STORE, cookieStore );
						HttpResponse response = client.execute( request, httpContext );
						int statuscode = response.getStatusLine().getStatusCode();
						// For any status other than 200, nothing is added and the UI later shows
						// the failure text.
						if( statuscode == HttpStatus.SC_OK ) {
							String jsonstr = new String(EntityUtils.toByteArray( response.getEntity() ), "UTF-8");
							JSONObject obj = new JSONObject( jsonstr );
							// 投稿動画群
							if( obj.has( "upload_video_public_flag" ) && obj.getBoolean( "upload_video_public_flag" ) ) {
								// The posted-videos row appears only when the response has the
								// flag and it is true.
								addItem( false, items, activity.getString( R.string.uservideoPostedVideo ), "user/"+userId, "http://www.nicovideo.jp/user/"+userId+"/video" );
							}
							// 公開マイリスト群
							addItem( true, items, activity.getString( R.string.uservideoPublicMyList ), "", "" );
							if( obj.has( "list" ) ) {
								JSONArray array = obj.getJSONArray("list");
								for( int cnt = 0; cnt < array.length(); cnt++ ) {
									JSONObject item = (JSONObject)array.get(cnt);
									String name = "";
									String desc = "";
									// Names and descriptions are HTML-unescaped before display;
									// missing fields stay empty strings.
									if( item.has( "name" ) ) name = org.apache.commons.lang.StringEscapeUtils.unescapeHtml(item.getString("name"));
									if( item.has( "description" ) ) desc = org.apache.commons.lang.StringEscapeUtils.unescapeHtml(item.getString("description"));
									addItem( false, items, name, desc,
											"http://www.nicovideo.jp/mylist/" + ( item.has( "id" ) ? item.getString("id") : "" )
									);
								}
							}
						}
						// Shutdown is skipped when an exception is thrown, because the catch block
						// only logs it.
						client.getConnectionManager().shutdown();
					} catch (Exception e) {
						e.printStackTrace();
					};
					// Handing results to the Handler puts the adapter update on its thread.
					handler.post(new Runnable(){
						@Override
						public void run() {
							// An empty list means the request failed or threw, so the error text
							// is shown with the bar hidden.
							if( items.size() > 0 ) {
								try{
									for( HashMap<String,Object> item : items ) {
										NicoidUserVideoListFragment.this.items.add( item );
									}
									((LinearLayout)view.findViewById( R.id.loadstatuslay )).setVisibility( View.GONE );
									adapter.notifyDataSetChanged();
								} catch (Exception e) {}
							} else {
								setLoadStatus( activity.getString( R.string.videolistapiGetFail ), true );
							}
						}
					});
				}
			}).start();
		}
		return view;
	}

	/***
	 * <p>リストアイテムを追加します。</p>
	 * @param islabel ラベルフラグです。
	 * @param items アイテムを保持するコレクションです。
	 * @param title タイトルです。
	 * @param desc 説明文です。
	 * @param url 遷移先のURLです。
	 */
	static void addItem(boolean islabel, ArrayList<HashMap<String, Object>> items, String title, String desc, String url) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put( "title", title );
		item.put( "subtitle", desc );
		item.put( "islabel", islabel );
		item.put( "type", 0 );
		item.put( "url", url );
		items.add(item);
	}
	
	/***
	 * <p>読み込みステータステキストを表示します。</p>
	 * @param text ステータステキストです。
	 * @param hideBar バーを隠すかどうかのフラグです。
	 */
	public final void setLoadStatus( String text, Boolean hideBar ) {
		((LinearLayout)view.findViewById( R.id.loadstatuslay )).setVisibility( View.VISIBLE );
		((ProgressBar)view.findViewById( R.id.progressBar1 )).setVisibility( hideBar ? ProgressBar.GONE : ProgressBar.VISIBLE );
		((TextView)view.findViewById( R.id.loadstatus )).setText( text );
	}
}
