/*
 * Binds a list of maps to text rows, each with a title, a subtitle and a color bar. Row views are
 * reused through a ViewHolder kept in each view's tag. When labelMode is not 0, rows flagged as
 * labels are styled by their type. With labelMode 0, only the texts and the title color are set.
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
import java.util.HashMap;

public final class TextListAdapter extends BaseAdapter {
	private  LayoutInflater inflater;
	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String,Object>>();
	private int labelMode=0;
	public final class ViewHolder {
		TextView title;
		TextView subtitle;
		View colorBar;
	}
	public TextListAdapter(Context context, ArrayList<HashMap<String, Object>> items,int labelMode) {
		super();
		this.labelMode=labelMode;
		this.items = items;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final int getCount() {
		return items.size();
	}
	public final Object getItem(int position) {
		// Returns the position itself, not the row's map.
		return position;
	}
	public final long getItemId(int position) {
		return position;
	}
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Each map is read by the keys "title", "subtitle", "islabel" and "type", with casts to
		// String, Boolean and Integer.
		HashMap<String, Object> data = items.get(position);
		ViewHolder holder = null;
		// Child views are looked up only for newly inflated rows; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.text_list_item, parent, false);
			holder = new ViewHolder();
			holder.title = ((TextView) convertView.findViewById(R.id.title));
			holder.subtitle = ((TextView) convertView.findViewById(R.id.subtitle));
			holder.colorBar = convertView.findViewById(R.id.colorbar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final TextView t=holder.title;
		final TextView st=holder.subtitle;
		final View v=holder.colorBar;
		t.setText((String)data.get("title"));
		st.setText((String)data.get("subtitle"));
		t.setTextColor(Color.BLACK);
		// Every branch below sets the background, the bar color and the subtitle visibility,
		// because a recycled view may still carry another row's styling.
		if(labelMode!=0){
			final Boolean islabel=(Boolean)data.get("islabel");
			final Integer type=(Integer)data.get("type");
			// A row counts as a label only when both keys are present and islabel is true. For
			// example, type 3 gives a transparent row with a mint bar and a visible subtitle,
			// while type 1 shades the row with black at alpha 51 of 255 (about 20%) and hides the
			// subtitle.
			if(islabel!=null && type!=null && islabel){
				if(type==3){
					convertView.setBackgroundColor(Color.alpha(0));
					v.setBackgroundColor(Color.rgb(102, 255, 204));
					st.setVisibility(View.VISIBLE);
				}else{
					convertView.setBackgroundColor(Color.argb(51, 0, 0, 0));
					v.setBackgroundColor(Color.alpha(0));
					st.setVisibility(View.GONE);
				}
			}else{
				//ラベルじゃない項目
				convertView.setBackgroundColor(Color.alpha(0));
				v.setBackgroundColor(Color.alpha(0));
				st.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}
}
