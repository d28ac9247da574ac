/*
 * Binds report feed items, each held as a HashMap, to list rows: title, time and main text, a
 * thumbnail and an icon. The images are requested from ImageLoader2 using per-row slot numbers,
 * and recyclerListener clears them when rows are scrapped. For video watch URLs, a row button
 * opens a popup menu that starts the player, the info screen, the popup or background player
 * service, or a cache download. Which menu entries appear depends on mode and on
 * NicoidPopupViewService's static running state at the moment of the click.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("rawtypes")
public final class NicorepoAdapter extends BaseAdapter{
	
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	private ImageLoader2 imageLoader;
	public int loadedCount = 0;
	private int mode = 0;
	public int loadPageIndex = 0;
	public int pageSize = 0;
	private boolean online = false;
	Activity activity;
	/**
	 * Clears both images when a row goes to the scrap heap, so a reused row does not show the
	 * previous item's pictures before its own load.
	 */
	public AbsListView.RecyclerListener recyclerListener = new AbsListView.RecyclerListener() {
		
		@Override
		public void onMovedToScrapHeap(View view) {
			((ImageView)view.findViewById(R.id.thumbnail)).setImageBitmap(null);
			((ImageView)view.findViewById(R.id.icon)).setImageBitmap(null);
		}
	};
	
	public NicorepoAdapter(Context context, int _mode, ArrayList<HashMap<String, Object>> items, ImageLoader2 _imageLoader) {
		super();
		mode = _mode;
		// Mode 3 is folded into 0. mode indexes the four-element shown array in the popup menu, so
		// it has to stay within 0 to 3.
		if(mode == 3) mode = 0;
		// The context must be an Activity; the menu starts activities and services from it.
		activity = (Activity) context;
		this.items = items;
		imageLoader = _imageLoader;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Network state is sampled once here, and the shared image loader is switched on or off
		// from it.
		online = NicoidUtils.isNetworkAvailable(context);
		imageLoader.enabled = online;
	}
	
	/**
	 * Delegates preloading of the page given by loadPageIndex and pageSize to the image loader.
	 */
	public void loadPage(final int scrollState) {
		imageLoader.preloadRange(loadPageIndex, pageSize, scrollState);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Object getItem(int position) {
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position , View convertView, ViewGroup parent) {
		View view = null;
		NicorepoViewHolder holder;
		
		if(convertView == null){
			view = inflater.inflate(R.layout.nicorepo_list_item, parent, false);
			holder = new NicorepoViewHolder();
			holder.titleView = (TextView)view.findViewById(R.id.title);
			holder.mainView = (TextView)view.findViewById(R.id.main);
			holder.timeView = (TextView)view.findViewById(R.id.time);
			holder.thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
			holder.icon = (ImageView)view.findViewById(R.id.icon);
			holder.infoButton = (NicoidListButton)view.findViewById(R.id.infoview);
			holder.topLayout = (LinearLayout)view.findViewById(R.id.toplayout);
			view.setTag(holder);
		} else{
			holder = (NicorepoViewHolder)convertView.getTag();
			view = convertView;
		}
		// The title, time and main values are cast to Spanned and mainurl to String. The icon and
		// mainurl values must be present, since they are used without a null check.
		HashMap item = items.get(position);
		final TextView titleView = holder.titleView;
		final TextView timeView = holder.timeView;
		final TextView mainView  = holder.mainView;
		final ImageView icon = holder.icon;
		final ImageView thumbnail = holder.thumbnail;
		
		final Spanned main = (Spanned)(item.get("main"));
		final Spanned title = (Spanned)(item.get("title"));
		final Spanned time = (Spanned)(item.get("time"));
		
		titleView.setText(title);
		titleView.setMovementMethod(new UrlClickMovementMethod(activity, null));
		timeView.setText(time);
		mainView.setText(main);
		
		final int icon_type = 1;
		final int thmb_type = 0;
		final int curpos = position;
		// Each row owns two loader slots: thumbnail 2p and icon 2p+1. Position 5 uses slots 10 and
		// 11, so no two rows share a slot.
		final int thumbnailSlot = curpos * 2 + thmb_type;
		final int iconSlot = curpos * 2 + icon_type;
		
		// The images start hidden. With no thumbnail URL, the view is made visible with an empty
		// bitmap; otherwise the URL goes into the tag and the loader fills the slot.
		thumbnail.setVisibility(View.INVISIBLE);
		
		if(item.get("thumbnail")==null){
			thumbnail.setVisibility(View.VISIBLE);
			thumbnail.setImageBitmap(null);
		}
		else{
			thumbnail.setTag(item.get("thumbnail").toString());
			//画像読込
			imageLoader.loadImage(thumbnail, thumbnailSlot);
		}
		icon.setVisibility(View.INVISIBLE);
		icon.setTag(item.get("icon").toString());
		//画像読込
		imageLoader.loadImage(icon, iconSlot);
		
		//アクションボタンとURL処理
		final String mainurl = (String)item.get("mainurl");
		final NicoidListButton infoButton = holder.infoButton;
		// Matches a video watch URL: an optional nm, sm or so prefix followed by digits. For
		// example, ".../watch/sm12345?ref=x" yields "sm12345", which is sent to the popup service
		// and used as the cache key.
		if(mainurl.matches("^.*?/watch/(nm|sm|so|)([0-9]+).*?$")) {
			final String url = mainurl.replaceAll("^.*?/watch/(nm|sm|so|)([0-9]+).*?$", "$1$2");
			infoButton.setVisibility(View.VISIBLE);
			infoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupMenu popupMenu = new PopupMenu(activity, v);
					// shown is indexed 0 play, 1 info, 2 popup, 3 background. The current mode's
					// entry appears only while the popup service runs in the foreground. Popup is
					// offered when the service is not running or is playing in the background, and
					// never in mode 2. For example, mode 0 with no popup running lists info,
					// background, popup and cache. Background play overrides this: play and popup
					// are shown, and background is hidden.
					boolean[] shown = {true,true,true,true};
					shown[mode] = NicoidPopupViewService.running && !NicoidPopupViewService.isBackgroundPlay;
					if(mode != 2) {
						shown[2] = !NicoidPopupViewService.running || NicoidPopupViewService.isBackgroundPlay;
					}else {
						shown[2] = false;
					}
					if(NicoidPopupViewService.running && NicoidPopupViewService.isBackgroundPlay) {
						shown[0] = true;
						shown[2] = true;
						shown[3] = false;
					}
					
					// Each item gets an explicit order value, which sets its display position and
					// is what the click handler switches on.
					if(shown[0] == true) popupMenu.getMenu().add(0, 5, 0, activity.getString(R.string.popupmenuVideoPlay));
					if(shown[1] == true) popupMenu.getMenu().add(0, 6, 1, activity.getString(R.string.popupmenuVideoInfo));
					if(shown[3] == true) popupMenu.getMenu().add(0, 9, 3, activity.getString(R.string.popupmenuBackgroundPlay));
					if(shown[2] == true) popupMenu.getMenu().add(0, 7, 2, activity.getString(R.string.popupmenuPopup));
					popupMenu.getMenu().add(0, 10, 5, activity.getString(R.string.popupmenuGetCache));
					
					// show the popup
					popupMenu.show();
					
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Order 0 opens the player with mainurl as data, and order 1 opens the
							// info screen. Orders 2 and 3 start the popup service with the id,
							// with 3 adding the background-play extras. Order 5 requests a cache
							// download.
							switch(item.getOrder()) {
							case 0://再生
								Uri uri = Uri.parse(mainurl);
								Intent intents = new Intent(Intent.ACTION_VIEW, uri);
								intents.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoActivity");
								intents.putExtra("intentselect", true);
								intents.putExtra("title", title.toString());
								activity.startActivity(intents);
								break;
							case 1://情報
								Uri uri2 = Uri.parse(mainurl);
								Intent intents2 = new Intent(Intent.ACTION_VIEW, uri2);
								intents2.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoInfoActivity");
								activity.startActivity(intents2);
								break;
							case 2://ポップアップ
							case 3://バックグラウンド
								Intent intent = new Intent(activity, NicoidPopupViewService.class);
								intent.putExtra("url", url);
								
								if(item.getOrder() == 3) {
									intent.putExtra("isBackgroundPlay", true);
									intent.putExtra("tickerText", title.toString());
								}
								activity.startService(intent);
								break;
							case 5://キャッシュ
								String cacheKey = url;
								// An existing cached file, or a download already running for this
								// key, is reported with a toast instead of starting another
								// download.
								if(new File(VideoCache.getCacheDir(activity) + "/nicoid/nicoid_cache/" + cacheKey + ".mp4").exists()) {
									NicoidUtils.showErrorToast(activity.getString(R.string.cacheCompleted), activity);
									break;
								}
								
								String currentCacheKey = LocalVideoServer.currentCacheKey;
								// A null current key becomes "" so that equals can be called on
								// it.
								if(currentCacheKey == null) currentCacheKey = "";
								if(currentCacheKey.equals(cacheKey)) {
									NicoidUtils.showErrorToast(activity.getString(R.string.cacheNow), activity);
									break;
								}
								Intent intent2 = new Intent(activity, NicoidDownloadCache.class);
								intent2.putExtra("id", cacheKey);
								activity.startService(intent2);
								break;
							}
							return true;
						}
					});
				}
			});
		}
		else if(mainurl.matches("^.*?/watch/lv([0-9]+).*?$")) {
			// Live (lv) URLs and all other URLs hide the button and drop its listener, so a
			// recycled row keeps no stale action.
			infoButton.setVisibility(View.GONE);
			infoButton.setOnClickListener(null);
		}
		else {
			infoButton.setVisibility(View.GONE);
			infoButton.setOnClickListener(null);
		}
		
		return view;
	}
	
	public final class NicorepoViewHolder {
		TextView mainView;
		TextView titleView;
		TextView timeView;
		ImageView icon;
		ImageView thumbnail;
		LinearLayout topLayout;
		NicoidListButton infoButton;
	}
}
