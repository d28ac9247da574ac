/*
 * Shows NG entries as list rows. Each row's title is the entry's source text in black, and its
 * subtitle names the kind: comment, command or user ID. Rows reuse recycled views through a holder
 * kept in the view tag. The entry list is the caller's own list, which NgManager clears and
 * refills before calling notifyDataSetChanged.
 */
package com.ralnevex.nicoid;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public final class NgAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private int layoutMode = 0;
	/**
	 * Holds the list passed to the constructor, not a copy. getCount and getView read it directly,
	 * so changes belong on the UI thread and must be followed by notifyDataSetChanged.
	 */
	ArrayList<NgEntry> items = new ArrayList<NgEntry>();

	public NgAdapter(Context context, ArrayList<NgEntry> _items) {
		super();
		this.context = context;
		layoutMode = 1;
		items = _items;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}
	/**
	 * Returns the position index rather than the NgEntry; getView reads the entry from items
	 * itself.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position , View convertView, ViewGroup parent) {
		View view = convertView;
		NgViewHolder holder;

		// A null convertView means there is no recycled row. One is inflated and its child views
		// are cached in a holder on the tag, so later rebinds skip findViewById.
		if(view == null){
			view = inflater.inflate(R.layout.text_list_item, parent, false);
			holder = new NgViewHolder();

			holder.titleView = (TextView)view.findViewById(R.id.title);
			holder.subtitleView = (TextView)view.findViewById(R.id.subtitle);
			holder.colorBar = (View)view.findViewById(R.id.colorbar);

			view.setTag(holder);
		} else {
			holder = (NgViewHolder)view.getTag();
		}
		
		NgEntry item = items.get(position);
		TextView infoView = holder.subtitleView;
		// Kinds 0, 1 and 2 map to the comment, command and user ID labels. Kind -1 or any other
		// value sets an empty subtitle, so a recycled row keeps no stale label.
		if (item.kind == 0)
			infoView.setText(context.getString(R.string.comment));
		else if (item.kind == 1)
			infoView.setText(context.getString(R.string.command));
		else if (item.kind == 2)
			infoView.setText(context.getString(R.string.userID));
		else
			infoView.setText("");
		TextView titleView = holder.titleView;
		titleView.setText(item.source);
		titleView.setTextColor(Color.BLACK);

		return view;
	}

	public final class NgViewHolder {
		TextView titleView;
		TextView subtitleView;
		View colorBar;
	}

}
