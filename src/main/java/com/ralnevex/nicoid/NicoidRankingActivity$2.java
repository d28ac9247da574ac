package com.ralnevex.nicoid;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

final class NicoidRankingActivity$2 implements AdapterView.OnItemSelectedListener {
	/**
	 * Maps the span spinner index to the value used in the ranking request and persists that
	 * index.
	 */
	NicoidRankingActivity$2(NicoidRankingActivity activity, SharedPreferences.Editor editor) {
		this.activity = activity;
		this.editor = editor;
	}

	public final void onItemSelected(AdapterView adapterview, View view, int i, long l)
	{
		// An index outside 0–4 leaves span unchanged but is still saved.
		if(i == 0)
			activity.span = "hourly";
		else
		if(i == 1)
			activity.span = "daily";
		else
		if(i == 2)
			activity.span = "weekly";
		else
		if(i == 3)
			activity.span = "monthly";
		else
		if(i == 4)
			activity.span = "total";
		editor.putInt("ranking_sort_span", i);
		editor.commit();
	}

	public final void onNothingSelected(AdapterView adapterview)
	{
	}

	final SharedPreferences.Editor editor;
	final NicoidRankingActivity activity;
}
