/*
 * Hosts a video list fragment and passes on the list description it gets from the launching
 * intent: data URL, type, folder id, subtitle, name and item. Options menu items depend on that
 * URL and list type. Back presses are intercepted while the fragment is selecting videos, and the
 * continuous-play flag is read from and written to shared preferences. The banner ad's lifecycle
 * follows the activity's pause, resume and destroy.
 */
package com.ralnevex.nicoid;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

public class NicoidVideoListActivity extends NicoidActivity
{
	private SharedPreferences preferences;
	private AdView adView;
	private String dataUrl, videoName, itemName;
	private int listType, folderId;
	/**
	 * Static, so the value is shared by every instance. It is reloaded from preferences in each
	 * onCreate and updated when the menu item is toggled.
	 */
	static boolean continuousPlay;
	static int continuousPlayMode = 0;
	private LinearLayout videoFragmentLayout, videoListFragmentLayout;
	private RelativeLayout videoListLayout;
	private NicoidVideoListFragment listFragment;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// Passing null instead of savedInstanceState keeps the base class from restoring saved
		// fragments, so the list fragment added below is created fresh each time.
		super.onCreate(null);
		setTheme(NicoidUtils.getTheme());
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setRequestedOrientation(NicoidUtils.mapDisplayOption(preferences.getString("main_rotation", "1")));
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		setContentView(R.layout.fragment_layout);
		continuousPlay = preferences.getBoolean("continuous_play", false);
		continuousPlayMode = preferences.getInt("continuous_play_mode", 0);
		final Intent intent = getIntent();
		dataUrl = intent.getDataString();
		listType = intent.getIntExtra("type", 0);
		videoName = intent.getStringExtra("name");
		itemName = intent.getStringExtra("item");
		// -1 marks an intent that carries no folder id.
		folderId = intent.getIntExtra("folderid", -1);
		final String subtitle = intent.getStringExtra("subtitle");
		adView = NicoidUtils.loadBannerAd(this, (LinearLayout)findViewById(R.id.adLayout), preferences);
		videoFragmentLayout = (LinearLayout)findViewById(R.id.videofragment);
		videoListFragmentLayout = (LinearLayout)findViewById(R.id.videolistfragment);
		videoListLayout = (RelativeLayout)findViewById(R.id.videolistlay);
		// The list layout starts hidden; the fragment is placed in the videofragment container
		// instead.
		videoListLayout.setVisibility(View.GONE);
		Bundle args = new Bundle();
		args.putString("url", dataUrl);
		args.putInt("type", listType);
		args.putInt("folderid", folderId);
		args.putString("subtitle", subtitle);
		// Null name or item become "", so the fragment always receives non-null strings for these
		// keys.
		args.putString("name", videoName == null ? "" : videoName);
		args.putString("item", itemName == null ? "" : itemName);
		listFragment = new NicoidVideoListFragment();
		listFragment.setArguments(args);
		android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.videofragment, listFragment);
		transaction.commit();
	}

	/**
	 * Back handling goes in order: leave selection mode first, then confirm if items are still
	 * selected, otherwise let the superclass handle the key.
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event)
	{
		if (listFragment != null)
		{
			boolean handled = false;
			// Only the key-down event is intercepted; the matching key-up still goes to the
			// superclass.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
			{
				if (listFragment.selectionMode)
				{
					// Back leaves multiple choice mode first
					listFragment.toggleToolbar();
					handled = true;
				}
				else if (listFragment.adapter != null)
				{
					// Requires listFragment.adapter to be set, which the enclosing check ensures;
					// a count of 0 falls through to the normal back behaviour.
					final int count = listFragment.getSelectedItems().size();
					if (count > 0)
					{
						// Ask before leaving while videos are still selected
						final AlertDialog.Builder builder = new AlertDialog.Builder(listFragment.activity);
						// The count is inserted as a string, e.g. three selected videos put "3"
						// into the format's placeholder.
						builder.setMessage(String.format(listFragment.activity.getString(R.string.videolistapiVideoSelected), String.valueOf(count)));
						builder.setPositiveButton(listFragment.activity.getString(R.string.yes), new FinishActivityClickListener(listFragment));
						builder.setNegativeButton(listFragment.activity.getString(R.string.no), new NoopClickListener(listFragment));
						final AlertDialog dialog = builder.create();
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
						handled = true;
					}
				}
			}
			if (handled)
				return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev)
	{
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The ad is paused before the superclass pause; onResume resumes it after the superclass
	 * resume, mirroring the order.
	 */
	@Override
	public void onPause()
	{
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onDestroy()
	{
		// Releases the ad view before the activity is torn down; adView can be null if
		// loadBannerAd returned none.
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu pMenu)
	{
		// matches() must cover the whole string, so "search:cat" gets a search item but a bare
		// "search:" does not.
		if (dataUrl != null && dataUrl.matches("search:.+?"))
		{
			final MenuItem searchItem = pMenu.add(0, R.string.search, 0, getString(R.string.search));
			android.support.v4.view.MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
			searchItem.setIcon(R.drawable.abc_ic_search_api_material);
		}
		// Type 4 adds the delete-all item. Type 8 uses the videolistHistory id with the same
		// delete-all title. Types 5 and 9 add the multiple-choice item with id 1; the single | on
		// booleans gives the same result as ||.
		if (listType == 4)
		{
			pMenu.add(0, R.string.videolistHistAllDeleteMenu, 0, getString(R.string.videolistHistAllDeleteMenu));
		}
		else if (listType == 8)
		{
			pMenu.add(0, R.string.videolistHistory, 0, getString(R.string.videolistHistAllDeleteMenu));
		}
		else if (listType == 5 | listType == 9)
			pMenu.add(0, 1, 0, getString(R.string.videolistapiMultipleChoice));
		// Always present; its check mark mirrors the static continuousPlay flag loaded in
		// onCreate.
		final MenuItem playItem = pMenu.add(0, R.string.videolistContinuousPlay, 0, getString(R.string.videolistContinuousPlay));
		android.support.v4.view.MenuItemCompat.setShowAsAction(playItem, MenuItem.SHOW_AS_ACTION_NEVER);
		playItem.setCheckable(true).setChecked(
				continuousPlay);
		return super.onCreateOptionsMenu(pMenu);
	}

	/**
	 * Item ids mix string resource ids with the small literal ids 1, 2 and 3. Every branch falls
	 * through to the superclass after handling.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.string.search:
				NicoidUtils.openSearchFromUrl(this, dataUrl);
				break;
			// Id 1 is the multiple-choice item added for list types 5 and 9.
			case 1:
				if (listFragment != null)
					listFragment.toggleToolbar();
				break;
			case R.string.videolistHistAllDeleteMenu:
			{
				if (listFragment != null)
				{
					// Reads adapter.videos directly, so the adapter has to exist when this item is
					// chosen; an empty list shows no dialog at all.
					if (listFragment.adapter.videos.size() != 0)
					{
						final AlertDialog.Builder builder = new AlertDialog.Builder(listFragment.activity);
						builder.setMessage(listFragment.activity.getString(R.string.videolistHistAllDelete));
						builder.setPositiveButton(listFragment.activity.getString(R.string.yes), new DeleteAllClickListener(listFragment));
						builder.setNegativeButton(listFragment.activity.getString(R.string.no), new NoopClickListener2(listFragment));
						final AlertDialog dialog = builder.create();
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
					}
				}
			}
				break;
			case R.string.videolistHistory:
			{
				if (listFragment != null)
				{
					if (listFragment.adapter.videos.size() != 0)
					{
						final AlertDialog.Builder builder = new AlertDialog.Builder(listFragment.activity);
						builder.setMessage(listFragment.activity.getString(R.string.videolistHistAllDelete));
						builder.setPositiveButton(listFragment.activity.getString(R.string.yes), new DeleteHistoryClickListener(listFragment));
						builder.setNegativeButton(listFragment.activity.getString(R.string.no), new NoopClickListener3(listFragment));
						final AlertDialog dialog = builder.create();
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
					}
				}
			}
				break;
			case R.string.videolistContinuousPlay:
				// The new state is the opposite of the current check mark. It goes into the static
				// flag, into preferences via a synchronous commit, and back onto the item.
				final boolean enabled = !item.isChecked();
				continuousPlay = enabled;
				final SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("continuous_play", enabled);
				editor.commit();
				item.setChecked(enabled);
				break;
			case R.string.videolistContinuousPlayMode:
				NicoidUtils.showContinuousPlayDialog(this, preferences, continuousPlayMode);
				break;
			// Starts the settings activity by explicit package and class name.
			case 2:
			{
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidSetting");
				startActivity(intent);
			}
				break;
			case 3:
			{
				try
				{
					// Opens the list's data URL with whatever app the user picks from a chooser.
					// Any failure, including a null dataUrl, is silently ignored.
					final Uri uri = Uri.parse(dataUrl);
					final Intent browserIntent = new Intent("android.intent.action.VIEW", uri);
					final Intent chooser = Intent.createChooser(browserIntent, null);
					startActivity(chooser);
				}
				catch (final Exception e)
				{
				}
			}
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
