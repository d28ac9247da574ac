/*
 * Shows the signed-in user's mylist groups in a list and lets the user open, delete or create a
 * group. The activity is the loader's LoadingView: MylistManager reports progress through show and
 * hide and hands fetched groups to showGroupList, which appends them to items, the list the
 * adapter was built on. Tapping a row opens NicoidVideoListActivity with the group id as the
 * intent URI. A long press deletes after confirmation on a background thread, and the options menu
 * opens a creation dialog.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import com.ralnevex.nicoid.callback.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * マイリスト一覧など
 */
public class NicoidMylistGroupActivity extends NicoidActivity implements LoadingView {

	private AdView adView;

	@Override
	public final void show(String loadstatus, Boolean success) {
		LinearLayout statuslay=(LinearLayout)rootView.findViewById(R.id.loadstatuslay);
		statuslay.setVisibility(LinearLayout.VISIBLE);
		ProgressBar pb=(ProgressBar)rootView.findViewById(R.id.progressBar1);
		pb.setVisibility(success ? ProgressBar.GONE: ProgressBar.VISIBLE);
		TextView txtview=(TextView)rootView.findViewById(R.id.loadstatus);
		txtview.setText(loadstatus);
	}
	@Override
	public final void showGroupList(ArrayList<HashMap<String, Object>> addList) {
		try {
			for (HashMap<String, Object> entry: addList){
				items.add(entry);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public final void hide() {
		LinearLayout statuslay=(LinearLayout)rootView.findViewById(R.id.loadstatuslay);
		statuslay.setVisibility(LinearLayout.GONE);
	}

	private Activity activity;
	private LayoutInflater inflater;
	private ListView listView;
	private View rootView;
	/**
	 * Shared with the adapter by reference, so it must only be changed in place, followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> items=new ArrayList<HashMap<String,Object>>();
	private TextListAdapter adapter;
	/**
	 * Not read anywhere in this activity.
	 */
	private int selectedIndex=0;
	private View headerView=null;
	private View footerView=null;
	private MylistManager loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(NicoidUtils.getTheme());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setRequestedOrientation(NicoidUtils.mapDisplayOption(prefs.getString("main_rotation", "1")));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.activity=this;

		inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView=inflater.inflate(R.layout.video_list,null);
		rootView.setBackgroundColor(Color.WHITE);

		adapter=new TextListAdapter(activity, items, 0);
		loader=new MylistManager(null, activity);
		// Must be set before loadMylistGroups is called, because loading progress and results come
		// back through this activity.
		loader.loadingView = this;

		LinearLayout adLayout=(LinearLayout)rootView.findViewById(R.id.adLayout);
		adView=NicoidUtils.loadBannerAd(this, adLayout, prefs);

		NicoidUtils.prepareActionBar(getSupportActionBar()).setTitle(activity.getString(R.string.mylistGroup));


		listView=(ListView)rootView.findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(
					AdapterView<?> parent,
					View mainView,
					final int position, final long id) {
				// The row id, not the position, selects the entry in items, and a negative id is
				// ignored.
				final int index=(int)id;
				if (mainView==headerView) return;
				if (index<0) return;
				// The group's "id" value becomes the intent data URI, and type 5 together with the
				// group title tells the list activity what to load.
				Uri uri=Uri.parse(items.get(index).get("id").toString());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setClassName(
					"com.ralnevex.nicoid",
					"com.ralnevex.nicoid.NicoidVideoListActivity"
				);
				intent.putExtra("type", 5);
				intent.putExtra("name", items.get(index).get("title").toString());
				activity.startActivity(intent);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public final boolean onItemLongClick(
					AdapterView<?> parent,
					View mainView,
					final int position, final long id) {
				final int index=(int)id;
				if (mainView==headerView) return true;
				if (index<0) return true;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(String.format(getString(R.string.myListGroupDeleteMessage),
					items.get(index).get("title").toString()));
				builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface arg0, int arg1) {
						// The group id is read when the button is pressed, not when the dialog
						// opens.
						String groupId=items.get(index).get("id").toString();
						// only one request at a time
						if (!loader.busy) {
							// Set here, on the UI thread, before the thread starts, so a second
							// confirm that arrives during the delete is ignored.
							loader.busy = true;
							loader.loadingView.show(
								loader.activity.getString(R.string.videolistapiDeleteNow), false);
							new Thread(new DeleteMylistGroupTask(loader, groupId)).start();
						}
					}
				});
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface arg0, int arg1) {
					}
				});
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(true);
				alert.show();

				return true;
			}
		});

		// Loaded groups arrive through showGroupList into items, which the adapter already wraps.
		loader.loadMylistGroups(0, null, null);
		setContentView(rootView);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one onOptionsItemSelected handles.
		menu.add(0, 0, 0, "マイリスト作成");
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public void onDestroy(){
		if (adView!=null)adView.destroy();
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			try {
				// Shows a form with a public checkbox, a title and a description, all empty or
				// unchecked by default; CreateMylistGroupDialogListener receives the three widgets
				// and reads them when the create button is pressed.
				AlertDialog.Builder builder = new AlertDialog.Builder(loader.activity);
				EditText titleEdit = new EditText(loader.activity);
				titleEdit.setText("");
				titleEdit.setHint(loader.activity.getString(R.string.title));
				EditText legendEdit = new EditText(loader.activity);
				legendEdit.setText("");
				legendEdit.setHint(loader.activity.getString(R.string.videolistapiMylistLegend));
				CheckBox publicCheck = new CheckBox(loader.activity);
				publicCheck.setText(loader.activity.getString(R.string.videolistapiMylistPublic));
				publicCheck.setChecked(false);
				LinearLayout layout = new LinearLayout(loader.activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.addView(publicCheck);
				layout.addView(titleEdit);
				layout.addView(legendEdit);
				builder.setView(layout);
				builder.setPositiveButton(loader.activity.getString(R.string.videolistapiMylistMake),
					new CreateMylistGroupDialogListener(loader, titleEdit, legendEdit, publicCheck));
				builder.setNegativeButton(loader.activity.getString(R.string.cancel), new NoopDialogListener(loader));
				builder.create().show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		// Control falls through to the superclass even after the dialog is shown.
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause(){
		// adView may be null, so each lifecycle call to it is guarded.
		if (adView!=null) adView.pause();
		super.onPause();
	}
	@Override
	public void onResume(){
		super.onResume();
		if (adView!=null)adView.resume();
	}
}
