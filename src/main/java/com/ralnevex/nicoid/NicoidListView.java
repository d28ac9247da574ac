/*
 * A ListView that applies the app's view_selecter drawable from every constructor on devices below
 * API 21, and keeps the platform's default selector on API 21 and later.
 */
package com.ralnevex.nicoid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NicoidListView extends ListView {

	public NicoidListView(Context context) {
		super(context);
		this.applySelector();
	}
	
	public NicoidListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.applySelector();
	}

	public NicoidListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.applySelector();
	}
	
	private void applySelector() {
		if (NicoidUtils.getSdkVersion() < 21)
			this.setSelector(R.drawable.view_selecter);
		//21以上はAndroidデフォルトでOK
	}
}
