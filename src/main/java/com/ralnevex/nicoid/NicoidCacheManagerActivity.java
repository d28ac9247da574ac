/*
 * Shows the videos held in the local cache as a list, lets the user sort, open, or play them, and
 * deletes the chosen ones from storage. onCreate builds the views, reads preferences and loads the
 * cache on a worker thread. The result is posted back through the shared handler into videoList,
 * which the adapter reads directly, so each change ends with notifyDataSetChanged. Select mode,
 * entered from the menu or by a long press, marks items through the "isselect" value. A toolbar
 * that is built once deletes the marked items on another worker thread and then refreshes the list
 * and the cache-usage subtitle.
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
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NicoidCacheManagerActivity extends NicoidActivity {
	private LayoutInflater inflater;
	private View rootView;
	/**
	 * Backing list shared with the adapter, which is built over this same instance in onCreate; it
	 * is only mutated on the UI thread, followed by notifyDataSetChanged.
	 */
	ArrayList<VideoItem> videoList = new ArrayList<VideoItem>();
	private ImageLoader2 imageLoader;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * worker threads run where views may be touched.
	 */
	Handler handler = new Handler();
	private boolean isBusy = false;

	private boolean isSelectMode = false;
	/**
	 * Stays null until select mode is first entered; a non-null value marks the toolbar buttons as
	 * already added, and dispatchKeyEvent also uses it as a sign that selection has been possible.
	 */
	private LinearLayout toolbarLayout;
	private SharedPreferences prefs;

	Activity activity;
	private ListView listView;
	VideoListAdapter adapter;

	/**
	 * Chosen from the "videolist_tap" preference; 0 opens the player, 1 the info screen, 2 the
	 * popup, 3 the popup in background mode.
	 */
	private int tapAction = 0;
	private AdView adView;

	/**
	 * Limit in megabytes, straight from the preference; cacheUsed is in bytes and is converted
	 * only for display.
	 */
	long cacheLimit = 0;
	long cacheUsed = 0;

	ActionBar actionBar;

	/**
	 * Weight 1 with fill-parent sizes makes every button added to a toolbar row take an equal
	 * share of it.
	 */
	private Button createToolbarButton(String str) {
		Button button = new Button(activity);
		button.setBackgroundResource(R.drawable.btn_toolbar);
		button.setText(str);
		button.setTextColor(Color.BLACK);
		button.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1));
		return button;
	}

	/**
	 * Items whose "isselect" value is null count as unselected, so items never tapped in select
	 * mode are skipped.
	 */
	private ArrayList<VideoItem> getSelectedItems() {
		ArrayList<VideoItem> selected = new ArrayList<VideoItem>();
		for (VideoItem video : videoList) {
			Boolean result = (Boolean) video.getValue("isselect");
			if (result != null && result) {
				selected.add(video);
			}
		}
		return selected;
	}
	
	/**
	 * Disables the list so taps are ignored while work runs; passing false shows the progress bar
	 * and passing true hides it, and every caller here passes false.
	 */
	public final void showLoadStatus(String statusText, Boolean visible) {
		listView.setEnabled(false);
		LinearLayout loadStatusLayout = (LinearLayout) rootView
				.findViewById(R.id.loadstatuslay);
		loadStatusLayout.setVisibility(View.VISIBLE);
		ProgressBar progressBar = (ProgressBar) rootView
				.findViewById(R.id.progressBar1);
		progressBar.setVisibility((visible) ? View.GONE : View.VISIBLE);
		TextView loadStatus = (TextView) rootView
				.findViewById(R.id.loadstatus);
		loadStatus.setText(statusText);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// Only the key-down half is handled, so a single back press acts once.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (isSelectMode) {
					// Leaving select mode keeps the "isselect" marks, so a later back press can
					// still find selected items.
					toggleSelectMode();
					return true;
				} else {
					if (toolbarLayout != null) {
						ArrayList<VideoItem> selected = getSelectedItems();
						// With marks still present, finishing is confirmed first; with none, the
						// event falls through and the activity closes normally.
						if (selected.size() > 0) {
							String countStr = String.valueOf(selected.size());
							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);
							builder.setMessage(String.format(
									activity.getString(R.string.videolistapiVideoSelected), countStr));
							builder.setPositiveButton(
									activity.getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											activity.finish();
										}
									});
							builder.setNegativeButton(
									activity.getString(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							AlertDialog dialog = builder.create();
							dialog.setCanceledOnTouchOutside(true);
							dialog.show();
							return true;
						}
					}
				}
			}
			break;
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Switches select mode and shows or hides the toolbar row; on the first entry it also creates
	 * the delete, select-all and deselect-all buttons.
	 */
	public final void toggleSelectMode() {
		LinearLayout toolbar = (LinearLayout) rootView
				.findViewById(R.id.toolbarlay);
		if (isSelectMode) {
			isSelectMode = false;
			toolbar.setVisibility(View.GONE);
		} else {
			isSelectMode = true;
			toolbar.setVisibility(View.VISIBLE);
			// The buttons are created only on the first entry; later toggles just change
			// visibility, so no button is added twice.
			if (toolbarLayout == null) {
				// buttons on toolbar
				toolbarLayout = (LinearLayout) rootView
						.findViewById(R.id.toolbar);

				Button deleteButton = createToolbarButton(activity.getString(R.string.delete));
				deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						final ArrayList<VideoItem> list = getSelectedItems();
						if (list.size() <= 0) {
							NicoidUtils.showErrorToast(activity.getString(R.string.videolistNoSelect),
									activity);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);
							builder.setMessage(String
									.format(activity.getString(R.string.videolistSelectDelete),
											list.size()));
							builder.setPositiveButton(
									activity.getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The list is disabled and the status shown before the
											// thread starts, so no taps reach a list that is being
											// rebuilt.
											showLoadStatus(activity.getString(R.string.videolistapiDeleteNow),
													false);
											new Thread(new Runnable() {
												public void run() {
													try {
														// Works on a copy so videoList is never changed off
														// the UI thread; the copy replaces the contents in
														// the posted runnable.
														final ArrayList<VideoItem> remaining = (ArrayList<VideoItem>)videoList.clone();
														for (VideoItem video : list) {
															String videoId = video.getValue("videourl").toString();
															// Reduces the URL to the id used by the cache,
															// keeping an optional nm, sm or so prefix with its
															// digits: a URL ending in /watch/sm9?x becomes sm9,
															// and one ending in /watch/1234 becomes 1234. A URL
															// without /watch/ does not match and is used
															// unchanged.
															videoId = videoId.replaceAll("^.*?/watch/(nm|sm|so|)([0-9]+).*?$", "$1$2");
															long[] cacheData = VideoCache
																	.getCacheInfo(videoId, activity);
															// Files are deleted only when the cache reports a
															// positive first value for this id; otherwise the
															// item stays in the list.
															if (cacheData[0] > 0) {
																long result = VideoCache
																		.deleteVideoFiles(videoId, activity);
																// The returned byte count is subtracted from the
																// running total, and the item is dropped from the
																// list only when something was actually deleted.
																cacheUsed -= result;
																if (result > 0) {
																	remaining.remove(video);
																}
															}
														}
														handler.post(new Runnable() {
															public void run() {
																videoList.clear();
																// Integer division to whole megabytes: 3,670,016
																// bytes shows as 3MB next to the limit, which is
																// already in MB.
																actionBar.setSubtitle(cacheUsed / (1024 * 1024) + "MB / " + cacheLimit + "MB");
																for (VideoItem video : remaining) {
																	videoList.add(video);
																}
																adapter.notifyDataSetChanged();
																hideLoadStatus();
															}
														});
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}).start();

											// Runs on the UI thread right after the thread starts,
											// so select mode closes at once while the deletion
											// goes on in the background.
											toggleSelectMode();
										}
									});
							builder.setNegativeButton(
									activity.getString(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							NicoidUtils.showDialog(builder);
						}
					}
				});
				toolbarLayout.addView(deleteButton);

				// buttons on sub toolbar
				LinearLayout subToolbarLayout = (LinearLayout) rootView
						.findViewById(R.id.subtoolbar);

				Button allSelectButton = createToolbarButton(activity.getString(R.string.allSelect));
				allSelectButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						adapter.toggleSelection(true, true);
					}
				});
				subToolbarLayout.addView(allSelectButton);

				Button allDeselectButton = createToolbarButton(activity.getString(R.string.allDeselect));
				allDeselectButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						adapter.toggleSelection(false, true);
					}
				});
				subToolbarLayout.addView(allDeselectButton);

			}
		}
	}

	public final void hideLoadStatus() {
		listView.setEnabled(true);
		LinearLayout loadStatusLayout = (LinearLayout) rootView
				.findViewById(R.id.loadstatuslay);
		loadStatusLayout.setVisibility(View.GONE);
	}
	
	private View excludedView = null;
	private View headerView = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(NicoidUtils.getTheme());
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		NicoidVideoListActivity.continuousPlay = prefs.getBoolean(
				"continuous_play", false);
		NicoidVideoListActivity.continuousPlayMode = prefs.getInt("continuous_play_mode", 0);

		// The preference is stored as a string; a value that is not a number makes parseInt throw.
		tapAction = Integer.parseInt(prefs.getString("videolist_tap", "0"));
		setRequestedOrientation(NicoidUtils.mapDisplayOption(prefs.getString("main_rotation", "1")));
	
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Megabytes as text, 2048 when unset.
		String cacheStr = prefs.getString("cache_size", "2048"); // in MB
		cacheLimit = Integer.parseInt(cacheStr);
		
		activity = this;
		imageLoader = new ImageLoader2(activity);
		// layout
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.video_list, null);
		rootView.setBackgroundColor(Color.WHITE);
		// adapter
		adapter = new VideoListAdapter(activity, videoList, tapAction, imageLoader);
		// Ad
		
		adView = NicoidUtils.loadBannerAd(activity, (LinearLayout) rootView.findViewById(R.id.adLayout), prefs);
		
		
		// ActionBar
        actionBar = NicoidUtils.prepareActionBar(getSupportActionBar());
		// Listview
		listView = (ListView) rootView.findViewById(R.id.listView1);
	
		// The header holds the sort spinner; its description text is hidden here because this
		// screen has none.
		if (headerView == null) {
			headerView = activity.getLayoutInflater().inflate(R.layout.list_layout_header, null);
			Spinner sortSpinner = (Spinner)headerView.findViewById(R.id.sortspinner);
            sortSpinner.setVisibility(View.VISIBLE);
			TextView descText = (TextView)headerView.findViewById(R.id.description);
			descText.setVisibility(View.GONE);
		}
		// Added before setAdapter so the list wraps the adapter with the header; the header takes
		// position 0, which the click and scroll handlers account for.
		listView.addHeaderView(headerView);
		listView.setAdapter(adapter);
        
		ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortAdapter.add(activity.getString(R.string.sortNewest));
		sortAdapter.add(activity.getString(R.string.sortOldest));
		sortAdapter.add(activity.getString(R.string.sortFileSizeDes));
		sortAdapter.add(activity.getString(R.string.sortFileSizeAsc));
		sortAdapter.add(activity.getString(R.string.sortCached));
		sortAdapter.add(activity.getString(R.string.sortCacheing));
		sortAdapter.add(activity.getString(R.string.sortTitleAscending));
		sortAdapter.add(activity.getString(R.string.sortTitleDescending));
		sortAdapter.add(activity.getString(R.string.sortMostViewed));
		sortAdapter.add(activity.getString(R.string.sortLeastViewed));
		sortAdapter.add(activity.getString(R.string.sortMostComment));
		sortAdapter.add(activity.getString(R.string.sortLeastComment));
		sortAdapter.add(activity.getString(R.string.sortMostMyListed));
		sortAdapter.add(activity.getString(R.string.sortLeastMyListed));
		sortAdapter.add(activity.getString(R.string.sortLongestDuration));
		sortAdapter.add(activity.getString(R.string.sortShortestDuration));
		
		// ArrayAdapter ids equal positions, so the id passed to onItemSelected is the index of the
		// chosen label in the order added above.
		Spinner spinner = (Spinner)headerView.findViewById(R.id.sortspinner);
		spinner.setAdapter(sortAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Holds the key to sort on and whether the order is descending; the 16 cases match
				// the 16 labels added in order.
				final Object[] sortArgs = new Object[2];
				switch ((int)id) {		
					case 0: sortArgs[0] = "posttime"; sortArgs[1] = true; break;
					case 1: sortArgs[0] = "posttime"; sortArgs[1] = false; break;
					case 2: sortArgs[0] = "cachesize"; sortArgs[1] = true; break;
					case 3: sortArgs[0] = "cachesize"; sortArgs[1] = false; break;
					case 4: sortArgs[0] = "cached"; sortArgs[1] = false; break;
					case 5: sortArgs[0] = "cached"; sortArgs[1] = true; break;
					case 6: sortArgs[0] = "title"; sortArgs[1] = false; break;
					case 7: sortArgs[0] = "title"; sortArgs[1] = true; break;
					case 8: sortArgs[0] = "rawplay"; sortArgs[1] = true; break;
					case 9: sortArgs[0] = "rawplay"; sortArgs[1] = false; break;
					case 10: sortArgs[0] = "rawres"; sortArgs[1] = true; break;
					case 11: sortArgs[0] = "rawres"; sortArgs[1] = false; break;
					case 12: sortArgs[0] = "rawmylis"; sortArgs[1] = true; break;
					case 13: sortArgs[0] = "rawmylis"; sortArgs[1] = false; break;
					case 14: sortArgs[0] = "length"; sortArgs[1] = true; break;
					case 15: sortArgs[0] = "length"; sortArgs[1] = false; break;
				}
				// Sorts videoList in place, then the adapter is told to redraw.
				Collections.sort(videoList, new Comparator<Object>() {
					public final int compare(Object item1, Object item2) {
						// Both values are read with the same key; value2 is cast to the type found
						// in value1, so this relies on every item storing the key with the same
						// type.
						final Object value1 = ((VideoItem)item1).getValue((String)sortArgs[0]);
						final Object value2 = ((VideoItem)item2).getValue((String)sortArgs[0]);
						final Boolean descending = (Boolean)sortArgs[1];
						
						int result = 0;
						
						if (value1 instanceof Integer) {
							if (((Integer)value1).intValue() < ((Integer)value2).intValue()) {
								// With descending true and values 3 and 5, item1 gets 1 and sorts
								// after item2, so larger values come first.
								result = (descending ? 1 : -1);
							}
							if (((Integer)value1).intValue() > ((Integer)value2).intValue()) {
								result = (descending ? -1 : 1);
							}
						} else if (value1 instanceof Long) {
							if ((Long)value1 < (Long)value2) {
								result = (descending ? 1 : -1);
							}
							if ((Long)value1 > (Long)value2) {
								result = (descending ? -1 : 1);
							}
						} else if (value1 instanceof Spanned ||
								value1 instanceof String) {
							// Text is compared through toString, so Spanned titles sort by their
							// plain characters; descending swaps the operands.
							result = (descending ? 
									value2.toString().compareTo(value1.toString()) :
									value1.toString().compareTo(value2.toString()));
						}

						// Values of other types, null included, leave 0, so such items keep their
						// relative order.
						return result;
					}
				});
				adapter.notifyDataSetChanged();
			}
			@Override
			public final void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The id is used as an index into videoList; negative ids, which the header row
				// gives, are ignored.
				if (view == excludedView || (int) id < 0) {
					return;
				}
				try {
					if (isSelectMode) {
						VideoItem video = videoList.get((int) id);
						Boolean selected = (Boolean) video.getValue("isselect");
						// A tap in select mode flips the mark and the row tint: argb(25, 0, 0, 0)
						// is a faint grey, and Color.alpha(0) is 0, which is fully transparent.
						if (selected != null && selected) {
							video.setValue("isselect", false);
							view.setBackgroundColor(Color.alpha(0));
						} else {
							video.setValue("isselect", true);
							view.setBackgroundColor(Color.argb(25, 0, 0, 0));
						}
					} else {
						// While the popup player is running, every tap goes to it, whatever the
						// tapAction setting.
						if (NicoidPopupViewService.running) {
							// when Popup View
							String url = videoList.get((int) id)
									.getValue("videourl").toString();
							url = url.replaceAll("^.*?/watch/(nm|sm|so|)([0-9]+).*?$","$1$2");
							Intent intent = new Intent(activity,
									NicoidPopupViewService.class);
							intent.putExtra("url", url);
							// The ticker title is only sent in background mode, the case in which
							// it is read.
							intent.putExtra("isBackgroundPlay",
									NicoidPopupViewService.isBackgroundPlay);
							if (NicoidPopupViewService.isBackgroundPlay) {
								String tickerText =videoList.get((int)id).getValue("title").toString();
								intent.putExtra("tickerText",tickerText);
							}
							if (NicoidVideoListActivity.continuousPlay) {
								// With continuous play on, the whole list and this item's index
								// are passed so playback can go on to the next items.
								NicoidUtils.putPlaylistExtras(intent, videoList, (int) id);
							}
							activity.startService(intent);
						} else {
							String url = videoList.get((int) id)
									.getValue("videourl").toString();
							switch (tapAction) {
							case 0:
								// The player receives the full URL, while the popup cases further
								// down receive only the id taken from it.
								Uri uri = Uri.parse(url);
								Intent i = new Intent(android.content.Intent.ACTION_VIEW,
										uri);
								i.setClassName("com.ralnevex.nicoid",
										"com.ralnevex.nicoid.NicoidVideoActivity");
								i.putExtra("title", videoList.get((int) id).getValue("title").toString());
								if (NicoidVideoListActivity.continuousPlay) {
								   NicoidUtils.putPlaylistExtras(i, videoList, (int) id);
								}
								activity.startActivity(i);
								break;
							case 1:
								uri = Uri.parse(url);
								i = new Intent(android.content.Intent.ACTION_VIEW,
										uri);
								i.setClassName("com.ralnevex.nicoid",
										"com.ralnevex.nicoid.NicoidVideoInfoActivity");
								activity.startActivity(i);
								break;
							case 2:
							// Both popup actions share this path; 3 also requests background play
							// and sends the title for the ticker.
							case 3:
								url = url.replaceAll("^.*?/watch/(nm|sm|so|)([0-9]+).*?$","$1$2");
								Intent intent = new Intent(activity,
										NicoidPopupViewService.class);
								intent.putExtra("url", url);
								if (tapAction == 3) {
									intent.putExtra("isBackgroundPlay", true);
									String tickerText =videoList.get((int)id).getValue("title").toString();
									intent.putExtra("tickerText",tickerText);
								}
								if (NicoidVideoListActivity.continuousPlay) {
									NicoidUtils.putPlaylistExtras(intent, videoList, (int) id);
								}
								activity.startService(intent);
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true for a handled long press stops the normal click from also firing
				// on release.
				if (view == excludedView || (int) id < 0) {
					return false;
				}
				// A long press only enters select mode and marks the pressed item; while already
				// selecting it is consumed without changing any mark.
				if (!isSelectMode) {
					toggleSelectMode();
					VideoItem video = videoList.get((int) id);
					Boolean selected = (Boolean) video.getValue("isselect");
					if (selected != null && selected) {
						video.setValue("isselect", false);
						view.setBackgroundColor(Color.alpha(0));
					} else {
						video.setValue("isselect", true);
						view.setBackgroundColor(Color.argb(25, 0, 0, 0));
					}
				}
				return true;
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public final void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount,int totalItemCount) {
					// Subtracts one for the header so the adapter's indexes match videoList; with
					// firstVisibleItem 5 and 10 rows visible, page becomes 4 and pageCount 14.
					final int adjustedFirst = firstVisibleItem - 1;
					adapter.pageCount = adjustedFirst
							+ visibleItemCount;
					adapter.page = adjustedFirst;
					// At the top of the list, where the header is visible, the adapter is sent to
					// page 0.
					if (adjustedFirst <= 0) {
						adapter.setPage(0);
					}
			}
			@Override
			public final void onScrollStateChanged(AbsListView view, int scrollState) {
				// Passes the raw scroll state, 0 when the list comes to rest, on to the adapter.
				adapter.setPage(scrollState);
			}
		});

		actionBar.setTitle(activity.getString(R.string.topmenuCacheList));
		showLoadStatus(activity.getString(R.string.videolistLoading), false);
		new Thread(new Runnable() {
			public final void run() {
				try {
					final ArrayList<VideoItem> list = new ArrayList<VideoItem>();
					// Fills the local list on this worker thread and returns the bytes in use;
					// videoList itself is only touched in the posted runnable.
					cacheUsed = VideoCache.listCachedVideos(list, activity);
					handler.post(new Runnable() {
						public final void run() {
							actionBar.setSubtitle(cacheUsed / (1024 * 1024) + "MB / " + cacheLimit + "MB");
							for (VideoItem video : list) {
								videoList.add(video);
							}
							adapter.notifyDataSetChanged();
							hideLoadStatus();
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		// The content view is set after the thread starts, but the posted runnable cannot run
		// until onCreate returns to the main looper, so the views are in place by then.
		setContentView(rootView);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// String resource ids serve as menu item ids, which onOptionsItemSelected matches against.
		menu.add(0, R.string.videolistapiMultipleChoice, 0, getString(R.string.videolistapiMultipleChoice));
		MenuItem item = menu.add(0, R.string.videolistContinuousPlay, 0, getString(R.string.videolistContinuousPlay));
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		item.setCheckable(true);
		item.setChecked(NicoidVideoListActivity.continuousPlay);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case R.string.videolistapiMultipleChoice:
					toggleSelectMode();
					break;
				case R.string.videolistContinuousPlay:
					// The new value is the opposite of the current check mark; it is saved with a
					// synchronous commit before the check mark is flipped to match.
					NicoidVideoListActivity.continuousPlay = !item.isChecked() ? true : false;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("continuous_play", NicoidVideoListActivity.continuousPlay);
					editor.commit();
					item.setChecked(item.isChecked() ? false : true);
					break;
				case R.string.videolistContinuousPlayMode:
					NicoidUtils.showContinuousPlayDialog(this, prefs, NicoidVideoListActivity.continuousPlayMode);
					break;
				default:
					break;
			}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
		// Image loading pools are shut down on every pause, after the ad has been paused.
		imageLoader.shutdownPools();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}
}
