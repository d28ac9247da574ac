/*
 * Lists Cast-capable routes found by the support MediaRouter and starts
 * NicoidChormecastSenderService for the tapped one. onCreate builds the list, a banner ad, and a
 * route selector for one Cast control category. onResume registers a callback with active
 * scanning, and onPause removes it only when the activity is finishing or changing configuration.
 * The callback keeps routeItems in step with added, changed and removed routes and notifies the
 * adapter after each change.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cast可能デバイスを選択することができる
 * 選択すると、NicoidChormecastSenderServiceを起動
 *
 */
public class NicoidChromecastReceiverSelect extends NicoidActivity {
	private Activity activity;
	private View rootView;
	private LayoutInflater layoutInflater;
	private ListView listView;
	private AdView adView;
	/**
	 * Read through this.applicationId in onCreate, where it becomes the suffix of the selector's
	 * control category.
	 */
	public static String applicationId = "FAB5A9D8";
	private MediaRouter mediaRouter;
	private MediaRouteSelector routeSelector;
	private MediaRouter.Callback mediaRouterCallback;

	private TextListAdapter adapter;
	/**
	 * Rows for the adapter, each a map holding title, subtitle, id, the RouteInfo itself, islabel
	 * false and type 4; the callbacks keep at most one row per route id.
	 */
	private ArrayList<HashMap<String,Object>> routeItems=new ArrayList<HashMap<String,Object>>();
	private ArrayList<HashMap<String,MediaRouter.RouteInfo>> routeInfos=new ArrayList<HashMap<String,MediaRouter.RouteInfo>>();;


	/**
	 * Ends the searching state set up in onCreate by making the list tappable and hiding the
	 * loading panel; the route callbacks call it on every add or change, not just the first.
	 */
	public final void finishLoading() {
		listView.setEnabled(true);
		((LinearLayout)rootView.findViewById(R.id.loadstatuslay)).setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity=this;
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		rootView = layoutInflater.inflate(R.layout.video_list, null);
		rootView.setBackgroundColor(Color.WHITE);

		adapter = new TextListAdapter(activity, routeItems,1);
		listView = (ListView) rootView.findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only non-negative row ids start the sender service, and the row in routeItems is
				// picked by position, not by id.
				if ((int)id >= 0) {
					Intent intent = new Intent(activity, NicoidChormecastSenderService.class);

					MediaRouter.RouteInfo info=(MediaRouter.RouteInfo)routeItems.get(position).get("RouteInfo");
					intent.putExtra("castdevice",info.getExtras());
					intent.putExtra("castdevicename",info.getName());

					activity.startService(intent);
				}
			}
		});

		setContentView(rootView);
		// The later lifecycle methods check adView for null before each use.
		adView=NicoidUtils.loadBannerAd(activity, (LinearLayout)rootView.findViewById(R.id.adLayout), null);


		// loaded is always false here, so the progress bar shows and the list stays disabled under
		// a searching message until finishLoading runs.
		Boolean loaded=false;
		listView.setEnabled(false);
		((LinearLayout)rootView.findViewById(R.id.loadstatuslay)).setVisibility(View.VISIBLE);
		((ProgressBar)rootView.findViewById(R.id.progressBar1)).setVisibility((loaded)?View.GONE:View.VISIBLE);
		((TextView)rootView.findViewById(R.id.loadstatus)).setText("端末を検索中");

		this.mediaRouter = MediaRouter.getInstance(this);

		MediaRouteSelector.Builder selectorBuilder = new MediaRouteSelector.Builder();
		String applicationId = this.applicationId;
		if(applicationId == null)
			throw new IllegalArgumentException("applicationId cannot be null");
		// For example, an ID of ab12 gives the category CATEGORY_CAST/AB12, while an ID with any
		// character outside the hex digits, such as x1, throws IllegalArgumentException before any
		// selector exists.
		StringBuilder categoryBuilder = new StringBuilder("com.google.android.gms.cast.CATEGORY_CAST");
		if(applicationId != null) {
			String upperCaseId = applicationId.toUpperCase();
			if(!upperCaseId.matches("[A-F0-9]+")) {
				String invalidId = String.valueOf(applicationId);
				throw new IllegalArgumentException(invalidId.length() != 0?"Invalid application ID: ". concat(invalidId):new String("Invalid application ID: "));
			}

			categoryBuilder.append("/").append(upperCaseId);
		}
		// The selector and callback are only built here; scanning starts when onResume registers
		// them.
		this.routeSelector = selectorBuilder.addControlCategory(categoryBuilder.toString()).build();
		this.mediaRouterCallback = new MediaRouter.Callback() {
			// Rows whose id is already present are skipped, so a route reported twice still yields
			// a single row.
			public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
				finishLoading();

				HashMap<String,Object> videoItemMap = new HashMap<String,Object>();
				videoItemMap.put("title", route.getName());
				videoItemMap.put("subtitle", route.getDescription());
				videoItemMap.put("id", route.getId());
				videoItemMap.put("RouteInfo", route);
				videoItemMap.put("islabel", false);
				videoItemMap.put("type",4);

				Boolean isexists=false;
				for (HashMap<String,Object> item:routeItems){
					if (((String)videoItemMap.get("id")).equals((String)item.get("id"))){
						isexists=true;
					}
				}
				if (!isexists) routeItems.add(videoItemMap);
				adapter.notifyDataSetChanged();
			}

			// Rebuilds routeItems from a shallow copy, keeping each row whose id differs from the
			// removed route; iterating the copy lets the live list be cleared and refilled.
			public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
				String id=route.getId();
				ArrayList<HashMap<String,Object>> backroutes=(ArrayList<HashMap<String,Object>>)routeItems.clone();
				routeItems.clear();
				for (HashMap<String,Object> item:backroutes){
					if (!id.equals((String)item.get("id"))){
						routeItems.add(item);
					}
				}
				adapter.notifyDataSetChanged();
			}

			// Drops any row with this route's id and appends a fresh one, so an updated name or
			// description replaces the old row and the route moves to the end of the list.
			public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
				finishLoading();


				String id=route.getId();
				ArrayList<HashMap<String,Object>> backroutes=(ArrayList<HashMap<String,Object>>)routeItems.clone();
				routeItems.clear();
				for (HashMap<String,Object> item:backroutes){
					if (!id.equals((String)item.get("id"))){
						routeItems.add(item);
					}
				}
				adapter.notifyDataSetChanged();


				HashMap<String,Object> videoItemMap = new HashMap<String,Object>();
				videoItemMap.put("title", route.getName());
				videoItemMap.put("subtitle", route.getDescription());
				videoItemMap.put("id", route.getId());
				videoItemMap.put("RouteInfo", route);
				videoItemMap.put("islabel", false);
				videoItemMap.put("type",4);

				Boolean isexists=false;
				for (HashMap<String,Object> item:routeItems){
					if (((String)videoItemMap.get("id")).equals((String)item.get("id"))){
						isexists=true;
					}
				}
				if (!isexists) routeItems.add(videoItemMap);
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * リソースの解放.
	 */
	public void onDestroy() {
		if(adView != null) {
			this.adView.destroy();
		}

		super.onDestroy();
	}

	/* 一時停止時 */
	@Override
	public void onPause() {
		if(adView != null) {
			this.adView.pause();
		}
		// The callback stays registered across an ordinary pause and is only removed once the
		// activity is finishing or being recreated for a configuration change.
		if(this.isFinishing() || this.isChangingConfigurations()) {
			this.mediaRouter.removeCallback(this.mediaRouterCallback);
		}
		super.onPause();
	}

	/* 再開時 */
	@Override
	public void onResume() {
		super.onResume();
		if(adView != null) {
			this.adView.resume();
		}
		// Active scanning is requested on each resume, and the selector limits callbacks to routes
		// in the Cast category built in onCreate.
		this.mediaRouter.addCallback(this.routeSelector, this.mediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
	}
}
