/*
 * Shows a list of video ranking categories under a header with two spinners, one for the time span
 * and one for the sort order, and opens a ranking video list when a category is tapped. The
 * spinner listeners set the span and sortType fields and save each chosen index to the default
 * preferences. The row click handler then reads those two fields to build the ranking API URI and
 * the subtitle passed to NicoidVideoListActivity. The category rows are built in onCreate before
 * the list receives its adapter. The banner ad is paused, resumed and destroyed along with the
 * activity.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

public class NicoidRankingActivity extends NicoidActivity{

	private Activity activity;
	private LayoutInflater inflater;

	private View rootView;
	private ListView listView;

	private TextListAdapter categoryAdapter;

	/**
	 * Holds the span string for the request. It is null until the span spinner reports a
	 * selection, and the click handler reads it.
	 */
	String span;
	/**
	 * Holds the sort key for the request. It is null until the sort spinner reports a selection.
	 */
	String sortType;

	/**
	 * Each row map's index in this list is the index the click handler looks up, so the order of
	 * the addItem calls defines which category a row opens.
	 */
	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

	private View spareView = null;
	/**
	 * The click handler compares the tapped view with this header so that taps on the spinners are
	 * ignored.
	 */
	private View headerView = null;

	private AdView adView;


	/**
	 * Builds one row map. The click handler reads "id" and "title" back by row index.
	 */
	private void addItem(boolean label, String title, String subtitle, String categoryId, int type) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("title", title);
		item.put("subtitle", subtitle);
		item.put("islabel", label);
		item.put("type", type);
		item.put("id",categoryId);
		items.add(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(NicoidUtils.getTheme());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// This default applies only when "main_rotation" has never been saved.
		// NicoidUtils.mapDisplayOption turns the stored string into the requested orientation.
		String defaultValue = "1";

		String displayOption = prefs.getString("main_rotation", defaultValue);


		setRequestedOrientation(NicoidUtils.mapDisplayOption(displayOption));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		activity = this;

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		rootView = inflater.inflate(R.layout.video_list, null);
		rootView.setBackgroundColor(Color.WHITE);

		// items is still empty at this point. It is filled below before the list is given this
		// adapter.
		categoryAdapter = new TextListAdapter(activity, items, 1);

		LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.adLayout);
		// loadBannerAd's result is stored so the lifecycle methods can forward to it, and each of
		// them checks it for null first.
		adView = NicoidUtils.loadBannerAd(this, layout, prefs);

		NicoidUtils.prepareActionBar(getSupportActionBar()).setTitle(getString(R.string.ranking));

		// Group rows are added with label true, type 3 and ranking_allsub as subtitle. Each
		// group's child rows use label false, type 4 and the group's own title string as subtitle.
		// The g_politics group has no child rows.
		addItem(true, activity.getString(R.string.ranking_all), activity.getString(R.string.ranking_allsub), "all",3);
		addItem(true, activity.getString(R.string.ranking_g_ent2), activity.getString(R.string.ranking_allsub), "g_ent2",3);
		addItem(false, activity.getString(R.string.ranking_ent), activity.getString(R.string.ranking_g_ent2), "ent",4);
		addItem(false, activity.getString(R.string.ranking_music), activity.getString(R.string.ranking_g_ent2), "music",4);
		addItem(false, activity.getString(R.string.ranking_sing), activity.getString(R.string.ranking_g_ent2), "sing",4);
		addItem(false, activity.getString(R.string.ranking_play), activity.getString(R.string.ranking_g_ent2), "play",4);
		addItem(false, activity.getString(R.string.ranking_dance), activity.getString(R.string.ranking_g_ent2), "dance",4);
		addItem(false, activity.getString(R.string.ranking_vocaloid), activity.getString(R.string.ranking_g_ent2), "vocaloid",4);
		addItem(false, activity.getString(R.string.ranking_nicoindies), activity.getString(R.string.ranking_g_ent2), "nicoindies",4);
		addItem(true, activity.getString(R.string.ranking_g_life2), activity.getString(R.string.ranking_allsub), "g_life2",3);
		addItem(false, activity.getString(R.string.ranking_animal), activity.getString(R.string.ranking_g_life2), "animal",4);
		addItem(false, activity.getString(R.string.ranking_cooking), activity.getString(R.string.ranking_g_life2), "cooking",4);
		addItem(false, activity.getString(R.string.ranking_nature), activity.getString(R.string.ranking_g_life2), "nature",4);
		addItem(false, activity.getString(R.string.ranking_travel), activity.getString(R.string.ranking_g_life2), "travel",4);
		addItem(false, activity.getString(R.string.ranking_sport), activity.getString(R.string.ranking_g_life2), "sport",4);
		addItem(false, activity.getString(R.string.ranking_lecture), activity.getString(R.string.ranking_g_life2), "lecture",4);
		addItem(false, activity.getString(R.string.ranking_drive), activity.getString(R.string.ranking_g_life2), "drive",4);
		addItem(false, activity.getString(R.string.ranking_history), activity.getString(R.string.ranking_g_life2), "history",4);		
		addItem(true, activity.getString(R.string.ranking_g_politics), activity.getString(R.string.ranking_allsub), "g_politics",3);
		addItem(true, activity.getString(R.string.ranking_g_tech), activity.getString(R.string.ranking_allsub), "g_tech",3);
		addItem(false, activity.getString(R.string.ranking_science), activity.getString(R.string.ranking_g_tech), "science",4);
		addItem(false, activity.getString(R.string.ranking_tech), activity.getString(R.string.ranking_g_tech), "tech",4);
		addItem(false, activity.getString(R.string.ranking_handcraft), activity.getString(R.string.ranking_g_tech), "handcraft",4);
		addItem(false, activity.getString(R.string.ranking_make), activity.getString(R.string.ranking_g_tech), "make",4);
		addItem(true, activity.getString(R.string.ranking_g_culture2), activity.getString(R.string.ranking_allsub), "g_culture2",3);
		addItem(false, activity.getString(R.string.ranking_anime), activity.getString(R.string.ranking_g_culture2), "anime",4);
		addItem(false, activity.getString(R.string.ranking_game), activity.getString(R.string.ranking_g_culture2), "game",4);
		addItem(false, activity.getString(R.string.ranking_jikkyo), activity.getString(R.string.ranking_g_culture2), "jikkyo",4);
		addItem(false, activity.getString(R.string.ranking_toho), activity.getString(R.string.ranking_g_culture2), "toho",4);
		addItem(false, activity.getString(R.string.ranking_imas), activity.getString(R.string.ranking_g_culture2), "imas",4);
		addItem(false, activity.getString(R.string.ranking_radio), activity.getString(R.string.ranking_g_culture2), "radio",4);
		addItem(false, activity.getString(R.string.ranking_draw), activity.getString(R.string.ranking_g_culture2), "draw",4);
		addItem(true, activity.getString(R.string.ranking_g_other), activity.getString(R.string.ranking_allsub), "g_other",3);
		addItem(false, activity.getString(R.string.ranking_are), activity.getString(R.string.ranking_g_other), "are",4);
		addItem(false, activity.getString(R.string.ranking_diary), activity.getString(R.string.ranking_g_other), "diary",4);
		addItem(false, activity.getString(R.string.ranking_other), activity.getString(R.string.ranking_g_other), "other",4);

		listView = (ListView) rootView.findViewById(R.id.listView1);

		// A new activity instance starts with headerView null, so this branch runs on every
		// onCreate.
		if (headerView == null) {


			headerView = activity.getLayoutInflater().inflate(
					R.layout.ranking_layout_header, null);
			
			SharedPreferences prefs0 = PreferenceManager.getDefaultSharedPreferences(activity);
			// One editor is shared by both spinner listeners. Each listener commits right after
			// putting its index.
			final SharedPreferences.Editor editor0 = prefs0.edit();

			// Entry order must match the index-to-span mapping in the span listener below, which
			// also stores the index. Reordering would change what saved preferences mean.
			ArrayAdapter<String> spanAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			spanAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spanAdapter.add(activity.getString(R.string.rankingSorthourly));
			spanAdapter.add(activity.getString(R.string.rankingSortdaily));
			spanAdapter.add(activity.getString(R.string.rankingSortweekly));
			spanAdapter.add(activity.getString(R.string.rankingSortmonthly));
			spanAdapter.add(activity.getString(R.string.rankingSorttotal));

			Spinner spanSpinner = (Spinner) headerView.findViewById(R.id.spinner1);

			spanSpinner.setAdapter(spanAdapter);

			spanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public final void onItemSelected(AdapterView adapterview, View view, int i, long l)
				{
					// Indices 0 to 4 match the five spanAdapter entries in order. Any other index
					// leaves span unchanged but is still saved.
					if(i == 0)
						span = "hourly";
					else
					if(i == 1)
						span = "daily";
					else
					if(i == 2)
						span = "weekly";
					else
					if(i == 3)
						span = "monthly";
					else
					if(i == 4)
						span = "total";
					// The list index is stored rather than the span string, so restoring depends
					// on spanAdapter keeping the same entry order.
					editor0.putInt("ranking_sort_span", i);
					editor0.commit();
				}

				public final void onNothingSelected(AdapterView adapterview)
				{
				}
			});
			
			// Restores the saved span index, or uses 1 (daily) when none has been saved.
			spanSpinner.setSelection(prefs0.getInt("ranking_sort_span", 1));
		
			// Entry order must match the index-to-sort mapping in the sort listener below.
			ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
			sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			sortAdapter.add(activity.getString(R.string.rankingSortfav));
			sortAdapter.add(activity.getString(R.string.rankingSortview));
			sortAdapter.add(activity.getString(R.string.rankingSortres));
			sortAdapter.add(activity.getString(R.string.rankingSortmylist));

			Spinner sortSpinner = (Spinner) headerView.findViewById(R.id.spinner2);

			sortSpinner.setAdapter(sortAdapter);

			sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public final void onItemSelected(AdapterView adapterview, View view, int i, long l)
				{
					// Indices 0 to 3 map to the four sortAdapter entries in order.
					if(i == 0)
						sortType = "fav";
					else
					if(i == 1)
						sortType = "view";
					else
					if(i == 2)
						sortType = "res";
					else
					if(i == 3)
						sortType = "mylist";
					// The stored value is again the index, which is read back by setSelection
					// below.
					editor0.putInt("ranking_sort_type", i);
					editor0.commit();
				}

				public final void onNothingSelected(AdapterView adapterview)
				{
				}
			});
			
			// Restores the saved sort index, or uses 0 (fav) when none has been saved.
			sortSpinner.setSelection(prefs0.getInt("ranking_sort_type", 0));
		}
		
		// The header is added before setAdapter, because on older platform versions ListView
		// rejects addHeaderView once an adapter is set.
		listView.addHeaderView(headerView);
		listView.setAdapter(categoryAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
				// The click uses id rather than position because position counts the header row.
				// ListView reports the header with id -1, which the index check below skips. Other
				// ids are treated as the row's index in items.
				final int index = (int) id;
				if(view != headerView){
					if (index >= 0) {
						// Any exception thrown while building or starting the intent is caught,
						// and the tap then does nothing.
						try {
							String categoryId = (String) items.get(index).get("id");
							String categoryName = (String) items.get(index).get("title");

							// Converts sortType back to its localized label for the subtitle. The
							// label stays empty if sortType matches none of the four keys.
							String order = "";

							if(sortType.equals("fav")){
								order = activity.getString(R.string.rankingSortfav);
							}
							if(sortType.equals("view")){
								order = activity.getString(R.string.rankingSortview);
							}
							if(sortType.equals("res")){
								order = activity.getString(R.string.rankingSortres);
							}
							if(sortType.equals("mylist")){
								order = activity.getString(R.string.rankingSortmylist);
							}
							// Converts span back to its localized label in the same way.
							String timeSpan = "";

							if(span.equals("hourly")){
								timeSpan = activity.getString(R.string.rankingSorthourly);
							}
							if(span.equals("daily")){
								timeSpan = activity.getString(R.string.rankingSortdaily);
							}
							if(span.equals("weekly")){
								timeSpan = activity.getString(R.string.rankingSortweekly);
							}
							if(span.equals("monthly")){
								timeSpan = activity.getString(R.string.rankingSortmonthly);
							}
							if(span.equals("total")){
								timeSpan = activity.getString(R.string.rankingSorttotal);
							}										

							// For example, sortType "view", span "daily" and the row "music" give
							// by_ranking?pageSize=100&order=view&span=daily&category=music.
							Uri data = Uri.parse("http://api.gadget.nicovideo.jp/video/videos/by_ranking?pageSize=100&order="+ sortType + "&span=" + span + "&category=" + categoryId);

							Intent intent = new Intent("android.intent.action.VIEW", data);
							// Names the target component explicitly, so the VIEW intent opens
							// NicoidVideoListActivity with the URI as its data.
							intent.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoListActivity");
							intent.putExtra("name", categoryName);
							// Builds the subtitle as span label, a space, then the order label
							// followed directly by the ranking string, with no space between the
							// last two.
							intent.putExtra("subtitle", timeSpan + " " + order + activity.getString(R.string.ranking));
							intent.putExtra("type", 6);
							activity.startActivity(intent);

						} catch (Exception e) {
						}							
					}
				}
			}
		});

		// The content view is set only after the header, adapter and click listener are attached
		// to rootView.
		setContentView(rootView);
	}

	@Override
	public void onDestroy() {
		// The ad is destroyed before super.onDestroy, while the activity is still intact.
		if (adView != null) adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
        // Pauses the ad before the activity pauses. onResume resumes it after super.onResume, so
        // the calls mirror each other.
        if (adView != null) adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
        if (adView != null) adView.resume();
	}
}
