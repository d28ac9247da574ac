/*
 * Adapts a list of map-based items into rows that show a styled title and an icon loaded through
 * ImageLoader2. Network availability is checked once in the constructor, and that result switches
 * the loader on or off for the adapter's lifetime. getView recycles rows through a view holder
 * stored in each row's tag and hands each icon to the loader together with its position.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public final class FavUserAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	private LayoutInflater inflater;
	private Activity activity;
	private boolean online = false;

	public int selectedCount = 0;
	public int page = 0, pageCount = 0;
	private ImageLoader2 imageLoader;

	public FavUserAdapter(Context context, ArrayList<HashMap<String, Object>> items, ImageLoader2 imageLoader) {
		super();
		this.activity = (Activity) context;
		this.items = items;
		this.imageLoader = imageLoader;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Checked once here; a later change in connectivity is not picked up.
		online = NicoidUtils.isNetworkAvailable(context);
		this.imageLoader.enabled = online;
	}
	
	public void onPageRequested(int scrollState) {
		imageLoader.preloadRange(page, pageCount, scrollState);
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		// Returns the position itself, not the map.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position,final View contentView,ViewGroup parent) {
		View v = null;
		HashMap<String, Object> item = items.get(position);
		FavUserViewHolder holder; 
		
		if (contentView == null) {
			v = inflater.inflate(R.layout.favuser_list_item, parent, false);
			holder = new FavUserViewHolder();
			holder.title = (TextView) v.findViewById(R.id.title);
			holder.icon = (ImageView) v.findViewById(R.id.icon);
			v.setTag(holder);
		} else {
			// Recycled row: reuse the holder stored by setTag when the row was first inflated.
			holder = (FavUserViewHolder)(v = contentView).getTag();
		}

		//holder setup
		final TextView title = holder.title;
		final ImageView icon = holder.icon;

		title.setText((Spanned) item.get("title"));
		// The icon is hidden and its tag replaced before loadImage, so a recycled row drops the
		// previous item's state; each item needs a Spanned "title" and a non-null "icon".
		icon.setVisibility(View.INVISIBLE);
		icon.setTag(item.get("icon").toString());

		imageLoader.loadImage(icon, position);
		return v;
	}

	//リストビューのビューホルダー
	public final class FavUserViewHolder {
		TextView title;
		ImageView icon;
	}
}
