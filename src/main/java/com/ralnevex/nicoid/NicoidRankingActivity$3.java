package com.ralnevex.nicoid;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

final class NicoidRankingActivity$3 implements AdapterView.OnItemSelectedListener {
	/**
	 * Maps the sort spinner index to the order value used in the ranking request and persists that
	 * index.
	 */
	NicoidRankingActivity$3(NicoidRankingActivity activity, SharedPreferences.Editor editor) {
		this.activity = activity;
		this.editor = editor;
	}

	public final void onItemSelected(AdapterView adapterview, View view, int i, long l)
	{
		// An index outside 0–3 leaves sortType unchanged but is still saved.
		if(i == 0)
			activity.sortType = "fav";
		else
		if(i == 1)
			activity.sortType = "view";
		else
		if(i == 2)
			activity.sortType = "res";
		else
		if(i == 3)
			activity.sortType = "mylist";
		editor.putInt("ranking_sort_type", i);
		editor.commit();
	}

	public final void onNothingSelected(AdapterView adapterview)
	{
	}

	final SharedPreferences.Editor editor;
	final NicoidRankingActivity activity;
}
