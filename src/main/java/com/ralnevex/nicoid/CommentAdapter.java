/*
 * Binds a list of Comment objects to rows of a list view. A row layout is inflated only when no
 * recycled view is offered, and its child views are cached in a ViewHolder kept as the view's tag.
 * Each row shows the comment text, or a fixed string when the comment is flagged NG, plus its time
 * as minutes:seconds.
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

public final class CommentAdapter extends BaseAdapter {

	ArrayList<Comment> comments = new ArrayList<Comment>();
	private Context context;
	private LayoutInflater inflater;
	private int itemStyle = 0;

	public CommentAdapter(Context context, ArrayList<Comment> c) {
		this.context = context;
		itemStyle = 1;
		// The caller's list is kept by reference, so getCount follows whatever the caller later
		// adds to or removes from it.
		comments = c;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final int getCount() {
		return comments.size();
	}

	@Override
	public final Object getItem(int position) {
		// Returns the position itself rather than the Comment; callers that need the Comment read
		// it from comments.
		return position;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int pos, View convertView, ViewGroup parent) {

		Comment item = comments.get(pos);

		ViewHolder holder;

		// A null convertView means no recycled row is offered, so findViewById runs once per
		// inflated row rather than on every bind.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.comment_list_item, parent, false);

			// Viewホルダーの設定
			holder = new ViewHolder();
			holder.titleView = (TextView)convertView.findViewById(R.id.title);
			holder.timeView = (TextView)convertView.findViewById(R.id.time);
			holder.colorBar = convertView.findViewById(R.id.colorbar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		TextView titleView = holder.titleView;
		TextView timeView = holder.timeView;

		titleView.setText(item.isNg ? context.getString(R.string.ngapiIsNGComment) : item.text);
		titleView.setSingleLine(true);
		// item.time must be set, since unboxing a null Integer throws. Dividing by 100 gives whole
		// seconds, e.g. 12345 becomes 123 and prints as "02:03".
		int i = item.time / 100; 
		timeView.setText(String.format("%1$02d:%2$02d", i / 60, i % 60));

		titleView.setTextColor(Color.BLACK);
		
		return convertView;
	}

	public final class ViewHolder {
		TextView titleView;
		TextView timeView;
		View colorBar;
	}
}
