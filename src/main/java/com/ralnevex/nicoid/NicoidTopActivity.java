/*
 * Builds the app's top screen, a white list of menu rows in sections for rankings and search,
 * on-device lists, the account and, when Google Play services is installed, Chromecast. Each row
 * either starts the Intent stored with it or, when that Intent is null, runs an in-place action
 * chosen by its integer type code. Which account rows appear depends on whether a login is saved.
 * onPause flags a refresh while logged out, and onResume rebuilds the list with account rows once
 * a login has been saved. The activity also asks for storage permission, offers search and
 * settings in the options menu, and forwards volume keys to the Chromecast sender service while it
 * is connected.
 */
package com.ralnevex.nicoid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * <p>ニコニコ動画アプリメイン画面のアクティビティです。</p>
 */
public class NicoidTopActivity	extends ActionBarActivity
{
	private Activity activity;
	private LayoutInflater inflater;
	private View contentView;
	private SharedPreferences prefs;
	
	private AdView adView;
	/**
	 * Set in onPause only while logged out, and cleared in onResume after it is checked, so the
	 * saved login is re-read once per return to this screen.
	 */
	private boolean needsRefresh;
	
	/**
	 * Login state used for the last list build; true means the account rows are already shown, so
	 * no refresh is scheduled.
	 */
	private boolean loggedIn;
	
	private ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
	 * carrying any other code.
	 */
	private int permissionRequestCode = 1;
	private View headerView = null;
	private View footerView = null;
	
	/***
	 * <p>アクティビティが生成されました。</p>
	 * @param savedInstanceState 現在のアクティビティの直近の状態、そうでないときはヌルがはいります。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    // The theme has to be set before the layout below is inflated, or the views would take the
	    // default theme.
	    setTheme( NicoidUtils.getTheme() );
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // The stored preference string defaults to "1" when unset and is turned into an
	    // orientation constant by mapDisplayOption.
	    setRequestedOrientation( NicoidUtils.mapDisplayOption( prefs.getString( "main_rotation", "1" ) ) );
	    NicoidActivity.applyLocale(this, prefs);
		// Makes the hardware volume keys adjust media volume on this screen, except while
		// Chromecast is connected, when onKeyDown takes them.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    activity = this;
	    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    contentView = inflater.inflate( R.layout.video_list, null );
	    contentView.setBackgroundColor(Color.WHITE);
	    // adView may be null; each lifecycle method below checks for that before pausing, resuming
	    // or destroying it.
	    adView = NicoidUtils.loadBannerAd(activity, (LinearLayout)contentView.findViewById( R.id.adLayout ), prefs);
		NicoidUtils.prepareActionBar(getSupportActionBar());
		loggedIn = NicoidUtils.hasSavedLogin(prefs);
		// The list is filled before setContentView, so the first frame already shows the menu; a
		// logged-out user gets a login row instead of the account rows.
		buildMenuList(activity, (ListView)contentView.findViewById( R.id.listView1 ), loggedIn );
	    setContentView(contentView);

	    // Only asks when the permission is not yet granted; the answer arrives in
	    // onRequestPermissionsResult.
	    if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
	        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
	    }
	}
	
	/**
	 * Public entry point that always builds the logged-in variant with account rows; a null
	 * listview makes buildMenuList create a new NicoidListView.
	 */
	public static ListView bindMenuList(final Context context, ListView listview ) {
		return buildMenuList( context, listview, true );
	}
	
	/***
	 * <p>メニューリストを構築します。</p>
	 * @param context リストビュー生成に使用するコンテキストです。
	 * @param listview 構築先のリストビューです。
	 * @param enabled アカウント項目を表示するか否かです。偽のときはログイン項目を表示します。
	 * @return 生成したリストビューです。
	 */
	private static ListView buildMenuList(final Context context, ListView listview, boolean enabled) {
		// This local list backs both the adapter and the click listener, so every build gets its
		// own rows and never touches the activity's menuItems field.
		final ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();
		
		final TextListAdapter listAdapter
		= new TextListAdapter( context, menuItems, 1 );
		
		Uri uri;
		Intent intent;
		
		/* ranking and search */
		uri = Uri.parse( "http://www.nicovideo.jp/ranking/fav/daily/all?rss=2.0" );
		// Ranking row: the RSS URL is handed to the ranking activity as the Intent data.
		intent = new Intent( Intent.ACTION_VIEW, uri );
		intent.setClassName( "com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidRankingActivity" );
		addMenuItem( menuItems, false, context.getString( R.string.topmenuRanking ), context.getString( R.string.topmenuRankingSub ),
				intent, 0 );
		// Rows with a null Intent are handled in the click listener by type: 1 opens the search
		// dialog, 2 asks for a video ID, 3 stops the Chromecast sender service.
		addMenuItem( menuItems, false, context.getString( R.string.topmenuVideoSearch ), context.getString( R.string.topmenuVideoSearchSub ),
				null, 1 );
		addMenuItem( menuItems, false, context.getString( R.string.topmenuInputVideoID ), context.getString( R.string.topmenuInputVideoIDSub ),
				null, 2 );
	
		/* device */
		addMenuItem( menuItems, true, context.getString( R.string.topmenuDevice ), "", null, 0 );
		
		intent = new Intent( Intent.ACTION_VIEW );
		intent.setClassName( "com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoListActivity" );
		// The list activity reads the "type" extra to decide what to load, and uses "name" as its
		// title.
		intent.putExtra( "type", 8 );
		intent.putExtra( "name", context.getString( R.string.topmenuDeviceHistorySub ) );
		addMenuItem( menuItems, false, context.getString( R.string.topmenuDeviceHistory ), context.getString( R.string.topmenuDeviceHistorySub ),
				intent, 0 );
		intent = new Intent( Intent.ACTION_VIEW );
		intent.setClassName( "com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidCacheManagerActivity" );
		addMenuItem( menuItems, false, context.getString( R.string.topmenuCacheList ), context.getString( R.string.topmenuCacheListSub ),
				intent, 0 );
	
		/* account */
		addMenuItem( menuItems, true, context.getString( R.string.topmenuAccount ), "", null, 0 );
	
		// When enabled, five account rows are added; otherwise a single login row opens the
		// settings screen with the "login" extra set to true.
		if( enabled ) {
			intent = new Intent( Intent.ACTION_VIEW );
			intent.putExtra( "type", 4 );
			intent.setClassName( "com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoListActivity" );
			addMenuItem( menuItems, false, context.getString( R.string.topmenuAccountHistory ), context.getString( R.string.topmenuAccountHistorySub ),
					intent, 0 );
			intent = new Intent( Intent.ACTION_VIEW );
			intent.setClassName( "com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidMylistGroupActivity" );
			addMenuItem( menuItems, false, context.getString( R.string.topmenuAccountMyList ), context.getString( R.string.topmenuAccountMyListSub ),
					intent, 0 );
			// This Uri is a plain word, not a web address; the list activity receives it as data
			// together with type 9.
			uri = Uri.parse( "torimylist" );
			intent = new Intent( Intent.ACTION_VIEW, uri );
			intent.setClassName( "com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoListActivity" );
			intent.putExtra( "type", 9 );
			intent.putExtra( "name", context.getString( R.string.topmenuAccountToriMyList ) );
			addMenuItem( menuItems, false, context.getString( R.string.topmenuAccountToriMyList ), context.getString( R.string.topmenuAccountToriMyListSub ),
					intent, 0 );
			intent = new Intent( Intent.ACTION_VIEW );
			intent.setClassName( "com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidNicorepoActivity" );
			addMenuItem( menuItems, false, context.getString( R.string.topmenuAccountNicorepo ), context.getString( R.string.topmenuAccountNicorepoSub ),
					intent, 0 );
			intent = new Intent( Intent.ACTION_VIEW );
			intent.setClassName( "com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidFavUserActivity" );
			addMenuItem( menuItems, false, context.getString( R.string.topmenuAccountFavUser ), context.getString( R.string.topmenuAccountFavUserSub ),
					intent, 0 );
		} else {
			intent = new Intent( Intent.ACTION_VIEW );
			intent.setClassName( "com.ralnevex.nicoid",	"com.ralnevex.nicoid.NicoidSetting" );
			intent.putExtra( "login", true );
			addMenuItem( menuItems, false, context.getString( R.string.settingLogin ), context.getString( R.string.settingLoginSub ), intent, 0 );
		}
	
		/* chromecast settings */
		boolean hasGMSLib = false;
		// getApplicationInfo throws NameNotFoundException when the package is not installed, which
		// is how the presence of Google Play services is detected here.
		try {
			context.getPackageManager().getApplicationInfo( "com.google.android.gms", PackageManager.GET_META_DATA );
			hasGMSLib = true;
		} catch ( PackageManager.NameNotFoundException e ) {
			hasGMSLib = false;
		}
	
		if( hasGMSLib ) {
			addMenuItem( menuItems, true, context.getString( R.string.topmenuChromecast ), "", null, 0 );
			intent = new Intent( Intent.ACTION_VIEW );
			intent.setClassName( "com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidChromecastReceiverSelect" );
			addMenuItem( menuItems, false, context.getString( R.string.topmenuChromecastConnect ), context.getString( R.string.topmenuChromecastConnectSub ),
					intent, 0 );
			// Disconnect uses type 3 rather than an Intent because it stops a service instead of
			// opening a screen.
			addMenuItem( menuItems, false, context.getString( R.string.topmenuChromecastDisconnect ), context.getString( R.string.topmenuChromecastDisconnectSub ),
					null, 3 );
		}
	
		/* listview */
		
		if( listview == null ) {
			// A null listview comes only from callers of bindMenuList without a view of their own;
			// onCreate and onResume always pass the layout's list.
			listview = new NicoidListView( context );
		}
		// Rebuilding replaces the adapter and listener on the same ListView, which is how onResume
		// swaps in the logged-in menu.
		listview.setAdapter( listAdapter );
		listview.setDivider(new ColorDrawable(Color.parseColor("#cccccc")));
		listview.setDividerHeight(1);
		listview.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The row id is used directly as an index into menuItems; negative ids are
				// skipped, which covers rows such as headers or footers that are not backed by an
				// item.
				int itemid = (int)id;
				if( itemid >= 0 ) {
					android.content.Intent intent = (android.content.Intent) menuItems.get(itemid).get("intent");
					if( intent == null ) {
						// Only rows without an Intent reach this switch; for example, the
						// video-search row (type 1) opens the search dialog, and label rows (type
						// 0) fall through with no effect.
						switch( (Integer) menuItems.get(itemid).get("type") ) {
							case 1:
							NicoidUtils.showSearchDialog( context, null );
							break;
							case 2:
							// The EditText is final so both button listeners can read the same
							// entered ID after the dialog closes.
							final EditText text = new EditText( context );
							text.setHint( context.getString( R.string.topmenuInputVideoIDHint ) );
							text.setInputType(InputType.TYPE_CLASS_TEXT);
							text.requestFocus();
							
							AlertDialog.Builder builder = new AlertDialog.Builder( context );
							// Positive button: plays the entered video ID.
							builder.setPositiveButton( context.getString( R.string.topmenuInputVideoIDPlay ), new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface arg0, int arg1 ) {
									String input = text.getText().toString();
									// An empty entry shows an error toast and starts nothing.
									if( input.length() == 0 ) {
										NicoidUtils.showErrorToast( context.getString( R.string.topmenuInputVideoNoID ), context );
									} else {
										Uri uri = Uri.parse( "http://www.nicovideo.jp/watch/" + input );
										Intent intent = new Intent( Intent.ACTION_VIEW, uri );
										intent.setClassName( "com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoActivity" );
										context.startActivity( intent );
									}
								}
							});
							// Negative button: builds the same watch URL but opens the video info
							// screen instead of the player.
							builder.setNegativeButton( context.getString( R.string.topmenuInputVideoIDInfo ), new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface arg0, int arg1 ) {
									String input = text.getText().toString();
									if( input.length() == 0 ) {
										NicoidUtils.showErrorToast( context.getString( R.string.topmenuInputVideoNoID ), context );
									} else {
										Uri uri = Uri.parse( "http://www.nicovideo.jp/watch/" + input );
										Intent intent = new Intent( Intent.ACTION_VIEW, uri );
										intent.setClassName( "com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoInfoActivity" );
										context.startActivity( intent );
									}
								}
							});
							builder.setView( text );
							AlertDialog dialog = builder.create();
							// Tapping outside the dialog dismisses it without starting anything.
							dialog.setCanceledOnTouchOutside( true );
							dialog.show();
							break;
							case 3:
							// Stopping the sender service is how the cast session is ended from
							// this menu.
							intent = new Intent( context, NicoidChormecastSenderService.class );
							context.stopService( intent );
							break;
						}
					} else {
						// Every row with an Intent, including the login row, simply starts that
						// Intent.
						context.startActivity( intent );	
					}
				}
			}
		});
		return listview;
	} // end of buildMenuList.
	
	
	/***
	 * <p>メニューアイテムを作成します。</p>
	 * @param items アイテムを保持するコレクションです。
	 * @param islabel ラベルフラグです。
	 * @param title タイトルです。
	 * @param desc 説明文です。
	 * @param intent 呼出先のインテントです。
	 * @param type タイプです。
	 */
	private static void addMenuItem
	( ArrayList<HashMap<String, Object>> items, boolean islabel, String title, String desc, Intent intent, int type ) {
		// TextListAdapter reads rows as maps under these keys; "islabel" marks section headers,
		// and "intent" and "type" are read back by the click listener.
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put( "title", title );
		item.put( "subtitle", desc );
		item.put( "islabel", islabel );
		item.put( "type", type );
		item.put( "intent", intent );
		items.add( item );
	}
	
	/***
	 * <p>アクティビティが有効になりました。</p>
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The ad is resumed after super.onResume, mirroring onPause, which pauses it before
		// super.onPause.
		if( adView != null ) {
			adView.resume();
		}
		// Example: a logged-out user opens settings from the login row, which pauses this activity
		// and sets needsRefresh; after logging in and coming back, hasSavedLogin is true and the
		// menu is rebuilt with the account rows.
		if( needsRefresh ) {
			needsRefresh = false;
			// If no login was saved, loggedIn stays false, and the next onPause sets the flag
			// again.
			if( NicoidUtils.hasSavedLogin(prefs) ) {
				loggedIn = true;
				buildMenuList(activity, (ListView)contentView.findViewById( R.id.listView1 ), true );
			}
		}
	}
	
	/***
	 * <p>アクティビティが無効になりました。</p>
	 */
	@Override
	public void onPause() {
		if( adView != null ) {
			adView.pause();
		}
		super.onPause();
		// Once logged in, no refresh is ever scheduled, so the account rows stay until the
		// activity is recreated.
		if( !loggedIn ) {
			needsRefresh = true;
		}
	}
	
	/***
	 * <p>アクティビティを終了させようとしています。</p>
	 */
	@Override
	public void onDestroy() {
		if( adView != null ) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	/***
	 * Initialize the contents of the Activity's standard options menu.
	 * @param menu The options menu in which you place your items.
	 * @return You must return true for the menu to be displayed;
	 * if you return false it will not be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 must match the cases in onOptionsItemSelected.
		MenuItem m = menu.add( Menu.NONE, 1, Menu.NONE, getString( R.string.search ) );
		MenuItemCompat.setShowAsAction( m, MenuItem.SHOW_AS_ACTION_IF_ROOM );
		m.setIcon( R.drawable.abc_ic_search_api_material );
		// Settings has no icon and no show-as-action flag, so it stays in the overflow menu.
		menu.add( Menu.NONE, 2, Menu.NONE, getString( R.string.setting ) );
		return true;
	}

	/***
	 * Called when an option menu item has been selected by the user.
	 * @param item The selected item.
	 * @return Return false to allow normal menu processing to proceed,
	 * true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ids not handled below.
		switch( item.getItemId() ) {
			case 1:
				NicoidUtils.showSearchDialog( activity, null );
				break;
			case 2:
				Intent intent = new Intent( Intent.ACTION_VIEW );
				intent.setClassName( "com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidSetting" );
				activity.startActivity( intent );
				break;
		}
	    return true;
	}

	/***
	 * Called from the Activity's dispatchKeyEvent.
	 * Chromecast接続中は音量キーを送信サービスへ渡します。
	 * @param keyCode keyCode
	 * @param event event
	 * @return  boolean
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The sender service's static connected flag decides whether volume keys control the cast
		// device or the local media stream.
		if( NicoidChormecastSenderService.connected
				&& ( keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) ) {
			Intent intent = new Intent( this, NicoidChormecastSenderService.class );
			// The current video ID is sent under "url", with type 7 for volume up and 8 for volume
			// down.
			intent.putExtra( "url", NicoidChormecastSenderService.videoId );
			if( keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
				intent.putExtra( "type", 7 );
			} else if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
				intent.putExtra( "type", 8 );
			}
			startService( intent );
			// Returning true consumes the key, so the phone's own volume does not change while
			// casting.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onRequestPermissionsResult( int requestCode, final String permissions[], final int[] grantResults ) {
	    if( permissionRequestCode == requestCode ) {
	        // Only the first result is checked; if it was denied, an explanatory dialog is shown
	        // whose OK button only closes it, and the request is not repeated.
	        if( grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED ) {
	            AlertDialog alertDialog = new AlertDialog.Builder( this )
	                    .setTitle( getString( R.string.getStoragePermissionTitle) )
	                    .setMessage( getString( R.string.getStoragePermission) )
	                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick( DialogInterface dialog, int which ) {
	                            // ok
	                        }
	                    }).create();
	            alertDialog.show();
	        }
	    }
	}
}
