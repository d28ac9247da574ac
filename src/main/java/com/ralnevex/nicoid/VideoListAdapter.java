/*
 * Adapts a list of VideoItem entries into rows with thumbnail, title, info, post time, length and
 * an optional rank, and tints selected rows. Ad entries get a cached layout that wraps their
 * native ad view, while other rows are inflated anew on each getView call. Each row's info button
 * opens a popup menu. Its entries depend on listType, on whether NicoidPopupViewService is running
 * and in background mode, and on allowMenuActions and videoActions. Picking an entry starts an
 * activity or a service, or opens the my-list dialog. Thumbnails load through ImageLoader2, which
 * is enabled only when the network was available at construction.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * リストビューをサポートするデータアダプタークラス
 */
public final class VideoListAdapter extends BaseAdapter {
	ArrayList<VideoItem> videos = new ArrayList<VideoItem>();
	/**
	 * When this is 6, getView also fills the rank column.
	 */
	int sortMode = 0; 
	/**
	 * Used as an index into the four menu flags in getView, so it must be 0 to 3.
	 */
	private int listType = 0;
	private LayoutInflater inflater;
	
	public int page = 0;
	public int pageCount = 0;
	public int scrollState = 0;
	private ImageLoader2 imageLoader;
	
	private boolean online = false;
	boolean allowMenuActions = true;//falseのときバックグラウンド再生・ポップアップ・マイリストの項目を出さない
	VideoActions videoActions;
	Activity activity;

	public void setPage(int scrollState) {
		this.scrollState = scrollState;
		// Stores scrollState and passes it to the loader as the preload argument, together with the
		// current page and pageCount.
		imageLoader.preloadRange(page, pageCount, scrollState);
	}

	/**
	 * A non-null set writes that value to every item's "isselect"; null flips each item, and a
	 * missing value counts as false, so it becomes true.
	 */
	public void toggleSelection(Boolean set, boolean doInvalidate) {
		for(VideoItem e: videos) {
			if(set != null)
				e.setValue("isselect", set);
			else if(Boolean.TRUE.equals(e.getValue("isselect")))
				e.setValue("isselect", false);
			else
				e.setValue("isselect", true);
		}
		if(doInvalidate)
			notifyDataSetChanged();
	}

	public void removeVideo(int pos) {
		// The else belongs to the inner if: an index in range removes that item, -1 clears the
		// whole list, and any other value does nothing. Callers must call notifyDataSetChanged
		// themselves.
		if(videos.size() > pos) if(pos >= 0) videos.remove(pos);
		else if(pos == -1) videos.removeAll(videos);
	}

	public void removeVideos(ArrayList<VideoItem> entries) {
		// Removes the first equal entry for each given item; entries not in the list are ignored.
		for(VideoItem v: entries)
			videos.remove(v);
	}

	public VideoListAdapter(Context context, ArrayList<VideoItem> videos, int listType, ImageLoader2 imageLoader) {
		super();
		this.activity = (Activity) context;
		this.videos = videos;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		online = NicoidUtils.isNetworkAvailable(context);
		this.listType = listType;
		this.imageLoader = imageLoader;
		this.imageLoader.enabled = online;
	}
	
	@Override
	public int getCount() {
		return videos.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position, not the VideoItem.
		return position ;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * 各viewの生成メソッド
	 * @param position リスト位置
	 */
	@Override
	public View getView(final int position, final View contentView, ViewGroup parent) {
		View v = null;
		VideoItem video;
		// If the lookup or the isad cast fails, the catch below returns contentView unchanged.
		try {
			video = videos.get(position);
			Boolean isAd = (Boolean) video.getValue("isad");
			// An ad row is built once and cached in video.layout, so later calls return that same
			// layout. Its native view is added with WRAP_CONTENT for both width and height.
			if(isAd != null && isAd) {
				if(video.layout == null) {
					LinearLayout l = new LinearLayout(activity);
					v = l;
					l.setOrientation(LinearLayout.VERTICAL);
					l.addView(video.nativeAdView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					video.layout = l;
					video.isMarked = true;
				} else {
					v = video.layout;
				}
				return v;
			}
		} catch(Exception err) {
			err.printStackTrace();
			return contentView;
		}
		try {
			VideoViewHolder holder;
			// contentView is never reused for video rows; a fresh row and holder are built on
			// every call.
			v = inflater.inflate(R.layout.video_list_item, parent, false);
			holder = new VideoViewHolder();
			holder.title = (TextView) v.findViewById(R.id.title);
			holder.videoInfo = (TextView) v.findViewById(R.id.videoinfo);
			holder.postTime = (TextView) v.findViewById(R.id.postime);
			holder.length = (TextView) v.findViewById(R.id.length);
			holder.rank = (TextView) v.findViewById(R.id.rank);
			holder.thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
			holder.infoButton = (NicoidListButton) v.findViewById(R.id.infoview);
			v.setTag(holder);

			//holder setup
			final ImageView thumbnail = holder.thumbnail;
			// Starts hidden; its tag is set to the thumbnail URL before loadImage is called.
			thumbnail.setVisibility(View.INVISIBLE);

			//非同期読み込み用のデータ
			String imageUrl = videos.get(position).getValue("thumbnail").toString();
			final String videoUrl = (String)videos.get(position).getValue("videourl");
			// Keeps an optional nm, sm or so prefix and the digits after /watch/, so
			// "…/watch/sm12345?from=x" gives "sm12345" and "…/watch/12345" gives "12345". A URL
			// without this pattern is returned unchanged.
			final String videoId = videoUrl.replaceAll("^.*?/watch/(nm|sm|so|)([0-9]+).*?$", "$1$2");
			thumbnail.setTag(imageUrl);

			imageLoader.loadImage(thumbnail, position);

			{
				//set up holder
				final TextView title = holder.title;
				final TextView videoInfo = holder.videoInfo;
				final TextView postTime = holder.postTime;
				final TextView length = holder.length;

				//set up data
				final String titleText = (String) videos.get(position).getValue("title");
				final Spanned videoInfoText = (Spanned) videos.get(position).getValue("videoinfo");
				final Spanned postTimeText = (Spanned) videos.get(position).getValue("posttime");
				final Spanned lengthText = (Spanned) videos.get(position).getValue("length");
				title.setText(titleText);
				videoInfo.setText(videoInfoText);
				postTime.setText(postTimeText);
				length.setText(lengthText);

				length.setTextColor(Color.WHITE);
				holder.infoButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Flags in order: play, info, popup, background play; they gate the
							// menu items added below.
							boolean[] allowItemType = {true, true, true, true};
							PopupMenu popup;

							// The entry matching listType is shown only while the popup service
							// runs in foreground mode. For listType 0 with the service stopped,
							// play is hidden while info, popup and background play stay on.
							allowItemType[listType] = NicoidPopupViewService.running && !NicoidPopupViewService.isBackgroundPlay;

							// For listType 2 popup is turned off here, though the background-play
							// case below can turn it back on; for other types it is on when the
							// service is stopped or in background mode.
							if(listType == 2)
								allowItemType[2] = false;
							else
								allowItemType[2] = !NicoidPopupViewService.running || NicoidPopupViewService.isBackgroundPlay ? true: false;

							// While background playback runs, play and popup are forced on and
							// background play is hidden.
							if(NicoidPopupViewService.running && NicoidPopupViewService.isBackgroundPlay) {
								allowItemType[0] = allowItemType[2] = true;
								allowItemType[3] = false;
							}

							popup = new PopupMenu(activity, v);
							//orderは下の分岐で使う固定値
							if(allowItemType[0]) popup.getMenu().add(0, 5, 0, activity.getString(R.string.popupmenuVideoPlay));
							if(allowItemType[1]) popup.getMenu().add(0, 6, 1, activity.getString(R.string.popupmenuVideoInfo));
							if(allowItemType[3] && allowMenuActions) popup.getMenu().add(0, 9, 3, activity.getString(R.string.popupmenuBackgroundPlay));
							if(allowItemType[2] && allowMenuActions) popup.getMenu().add(0, 7, 2, activity.getString(R.string.popupmenuPopup));
							if(allowMenuActions && videoActions != null) popup.getMenu().add(0, 8, 4, activity.getString(R.string.playremenuMyList));
							// The cache item is added regardless of the flags.
							popup.getMenu().add(0, 10, 5, activity.getString(R.string.popupmenuGetCache));

							popup.show();
							popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									Intent i;
									switch(item.getOrder()) {
										case 0: //plain play
											i = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
										i.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoActivity");
										i.putExtra("intentselect", true);
										i.putExtra("title", titleText);
										//連続再生時はリストと位置を渡す
										if(NicoidVideoListActivity.continuousPlay) {
											NicoidUtils.putPlaylistExtras(i, videos, position);
										}
										activity.startActivity(i);
										break;
										case 1: //video info
											i = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
										i.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoInfoActivity");
										//連続再生時はリストと位置を渡す
										if(NicoidVideoListActivity.continuousPlay) {
											NicoidUtils.putPlaylistExtras(i, videos, position);
										}
										activity.startActivity(i);
										break;
										case 3: //background play
										// Background play and popup share one path to
										// NicoidPopupViewService, which receives the bare video
										// id; only order 3 adds the background flag and the title
										// as ticker text.
										case 2: //popup view action
											i = new Intent(activity, NicoidPopupViewService.class);
										i.putExtra("url", videoId);
										if(item.getOrder() == 3) {
											i.putExtra("isBackgroundPlay", true);
											i.putExtra("tickerText", titleText);
										}
										//連続再生時はリストと位置を渡す
										if(NicoidVideoListActivity.continuousPlay) {
											NicoidUtils.putPlaylistExtras(i, videos, position);
										}
										activity.startService(i);
										break;
										case 4: //myList
											// videoActions is non-null here, because this item is
											// added only when videoActions is set.
											videoActions.showMyListDialog(videoId);
										break;
										case 5: //cache
											// For videoId "sm12345" the file checked is
											// <cacheDir>/nicoid/nicoid_cache/sm12345.mp4. If that
											// file exists, or videoId is the key being cached now, a
											// toast is shown instead of starting a download.
											String videoPrefix = VideoCache.getCacheDir(activity) + "/nicoid/nicoid_cache/";
										File cacheFile = new File(videoPrefix+videoId+".mp4");
										if(cacheFile.exists())
											NicoidUtils.showErrorToast(activity.getString(R.string.cacheCompleted), activity);
									else if(videoId.equals(LocalVideoServer.currentCacheKey == null ? "": LocalVideoServer.currentCacheKey))
										NicoidUtils.showErrorToast(activity.getString(R.string.cacheNow), activity);
									else {
										Intent cache = new Intent(activity, NicoidDownloadCache.class);
										cache.putExtra("id", videoId);
										activity.startService(cache);
									}
									break;
									}
									return true;
								}
							});
						}
					}
				);
				title.setTextColor(Color.rgb(0, 0, 0));
				videoInfo.setTextColor(Color.parseColor("#aaaaaa"));
			}
			
			// Selected rows get a black tint at alpha 0x19, about 10%; otherwise Color.alpha(0),
			// which is 0, makes the background fully transparent.
			Boolean isSelect = (Boolean)videos.get(position).getValue("isselect");
			if(isSelect != null && isSelect) v.setBackgroundColor(Color.argb(0x19, 0,0,0));
			else v.setBackgroundColor(Color.alpha(0));

			// The rank view is written only in sortMode 6; otherwise it is left untouched.
			if(sortMode == 6) {
				TextView rank = holder.rank;
				String rankNum = (String)videos.get(position).getValue("rank");
				rank.setTextColor(Color.argb(0x33, 0,0,0));
				rank.setText(rankNum);
			}
		} catch(Exception e) {
			// Any failure while filling the row is logged, and the possibly partly filled row is
			// still returned.
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * 動画リストのビューホルダー
	 */
	public final class VideoViewHolder {
		TextView title;
		TextView videoInfo;
		TextView postTime;
		TextView length;
		TextView rank;
		ImageView thumbnail;
		NicoidListButton infoButton;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
