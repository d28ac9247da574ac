/*
 * Builds a scrollable video list screen from fragment arguments and fills it from one of several
 * sources. onCreateView reads the url and type code, creates the adapter over the shared
 * videoItems list, and either loads local history or the video cache on a worker thread, copies
 * the shared playlist, or goes straight to loadList. loadList sorts the URL into a loader type and
 * page size and attaches the callback that appends loaded pages. It also wires tap, long-press and
 * scroll handling and requests the first page. The listLoaded flag records that the list is
 * already filled, so a later loadList call only rebuilds the view. Selection mode adds a toolbar
 * for deleting, copying or moving mylist items.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralnevex.nicoid.callback.LoadStatusListener;
import com.ralnevex.nicoid.callback.LoadingView;
import com.ralnevex.nicoid.callback.PlayerEventListener2;
import com.ralnevex.nicoid.callback.SuspendCallback;

/**
 * Serves as the LoadingView for MylistManager and the LoadStatusListener for VideoActions, so both
 * report status through this fragment's own status bar.
 */
public class NicoidVideoListFragment extends Fragment implements LoadingView, LoadStatusListener {

	/**
	 * Set from getActivity in onCreateView and left package-visible so the dialog listener classes
	 * can reach it.
	 */
	Activity activity;
	private LayoutInflater inflater;
	private SharedPreferences preferences;
	/**
	 * Worker threads post back through this Handler, so list setup and view changes run on the
	 * looper that created the fragment.
	 */
	Handler handler = new Handler();

	private View rootView;

	String url;
	/**
	 * Copied from the loader's page size; zero turns off paging on scroll.
	 */
	private int pageSize;

	VideoListAdapter adapter;
	/**
	 * The adapter holds this same list instance, so adding or removing here and then calling
	 * notifyDataSetChanged updates the rows.
	 */
	ArrayList<VideoItem> videoItems = new ArrayList<VideoItem>();
	private ListView listView;

	private int folderId = 0;
	/**
	 * Type code from the arguments; it chooses how onCreateView fills the list, and 5, 7, 8, 9 and
	 * 12 also change long-press and tap behaviour.
	 */
	private int listType = 0;
	/**
	 * The loader's own type when a loader exists, otherwise listType; it drives titles, header
	 * rows, adapter.sortMode and the history long-press.
	 */
	private int listMode = 0;
	private String title, subtitle;
	private int tapAction = 0;
	/**
	 * Set when a header row is added, so onScroll can shift firstVisibleItem back by one.
	 */
	private boolean hasHeaderView;

	/**
	 * Sampled only once, in onCreateView.
	 */
	boolean online;
	boolean selectionMode = false;
	/**
	 * Once true, loadList skips building a loader and fetching the first page and only sets up the
	 * views.
	 */
	boolean listLoaded = false;

	VideoListLoader listLoader;

	private ImageLoader2 imageLoader;
	MylistManager mylistManager;
	VideoActions videoActions;

	PlayerEventListener2 linkHandler = null;
	private View footerView = null;
	private View headerView = null;
	/**
	 * Index of the playlist item to mark selected; the list scrolls to the row just above it.
	 */
	private int playlistPosition;

	/**
	 * True only when the host is exactly NicoidVideoListActivity; it decides action bar versus
	 * in-layout title bar, menu actions in the adapter, and whether tap action 2 is allowed.
	 */
	private boolean hostedInActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		activity = getActivity();

		// getArguments must return a bundle here; every mode reads at least url, type and
		// folderid.
		Bundle args = getArguments();
		url = args.getString("url");
		listType = args.getInt("type");
		folderId = args.getInt("folderid");

		this.inflater = inflater;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// The preference is stored as a string and parsed; the switch in the tap handler handles 0
		// to 3, and a non-numeric value throws NumberFormatException here.
		tapAction = Integer.parseInt(preferences.getString("videolist_tap", "0"));
		// Network availability is checked only once, at creation. It decides which thumbnail local
		// history items use and whether the adapter gets videoActions.
		online = NicoidUtils.isNetworkAvailable(activity);
		imageLoader = new ImageLoader2(activity);

		// Inflated with no parent, so the layout's root parameters are not applied until the
		// fragment attaches the view.
		rootView = this.inflater.inflate(R.layout.video_list, null);
		rootView.setBackgroundColor(Color.WHITE);

		if (url == null) {
			// History
			url = "https://www.nicovideo.jp/my/history";
		}
		// The adapter, the mylist manager and the video actions are built before any loading
		// starts, so every path below can fill videoItems and report progress.
		adapter = new VideoListAdapter(activity, videoItems, tapAction, imageLoader);
		mylistManager = new MylistManager(adapter, activity);
		// Progress from mylist operations goes to this fragment's status bar through show and
		// hide.
		mylistManager.loadingView = this;

		videoActions = new VideoActions(activity);
		videoActions.listener = this;

		if (listType == 6 || listType == 9) {
			title = args.getString("name");
			if(listType == 6) {
				subtitle = args.getString("subtitle");
			}
		}
		if (listType == 2) {
			subtitle = args.getString("subtitle");
		}
		// Type 5 passes its url, which is expected to be a bare number, matching the custom mylist
		// pattern in loadList.
		if (listType == 5) {
			title = args.getString("name");
			loadList(url);
		} else if (listType == 7) {
			// Nothing to load
		} else if (listType == 8) {
			// Local history
			title = args.getString("name");
			// The progress message appears before the thread starts and is hidden only by the
			// posted runnable, so a failure inside the thread leaves it on screen.
			showProgress(activity.getString(R.string.videolistLoading), false);
			new Thread(new Runnable() {
				public void run() {
					try {
						JSONArray nicoidHistory = NicoidUtils.loadHistory(activity);
						// Walks the stored array from the end, so the last stored entry becomes
						// the first row.
						for (int j = nicoidHistory.length() - 1; j >= 0; j--) {
							JSONObject videoinfo = (JSONObject) nicoidHistory.get(j);

							VideoItem item = new VideoItem();
							Object videoid = videoinfo.get("videourl");
							item.setValue("videourl", "http://www.nicovideo.jp/watch/" + videoid);
							item.setValue("videoid", videoid);
							// Offline, the thumbnail value is the video id rather than the stored
							// thumbnail value.
							if(online) {
								item.setValue("thumbnail", videoinfo.get("thumbnail"));
							} else {
								item.setValue("thumbnail", videoid);
							}
							item.setValue("length", Html.fromHtml("<b>" + videoinfo.get("length") + "</b>"));
							item.setValue("videoinfo", Html.fromHtml((String) videoinfo.get("videoinfo")));

							final int viewCount = videoinfo.getInt("viewCount");
							final SimpleDateFormat dateformat = new SimpleDateFormat(activity.getString(R.string.dateFormat));
							// posttime must be stored as a Long; any other type throws, which ends
							// the whole loop in the catch below.
							final Date date = new Date((Long) videoinfo.get("posttime"));
	
							item.setValue("posttime", Html.fromHtml(String.format(activity.getString(R.string.videolistViewTime), dateformat.format(date), viewCount)));
							item.setValue("title", org.apache.commons.lang.StringEscapeUtils.unescapeHtml((String) videoinfo.get("title")));
							// Adding from the worker thread happens before the adapter is attached
							// to the ListView, which loadList does afterwards.
							videoItems.add(item);
	
						}

						// Set before posting so that loadList treats the list as filled and
						// creates no network loader.
						listLoaded = true;
						handler.post(new Runnable() {
							public void run() {
								hideProgress();
								// With listLoaded set, loadList never reads this URL; the call
								// only builds titles, listeners and the adapter binding.
								loadList("http://");
							}
						});
					} catch (Exception e) {
						// On failure, items already added stay in the list, listLoaded stays false
						// and nothing is posted back.
						e.printStackTrace();
					}
				}
			}).start();
		} else if (listType == 11) {
			// Video cache
			title = args.getString("name");
			showProgress(activity.getString(R.string.videolistLoading), false);
			new Thread(new Runnable() {
				public void run() {
					try {
						// Fills videoItems directly on the worker thread, before the adapter is
						// bound in loadList.
						VideoCache.listCachedVideos(videoItems, activity);
						listLoaded = true;
						handler.post(new Runnable() {
							public void run() {
								hideProgress();
								loadList("http://");
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} else if(listType == 12) {
			// Playlist
			title = "";
			playlistPosition = args.getInt("playlistposition");
			// The list comes from the shared playlist, which the player opens this page for.
			loadSelectedItems(NicoidUtils.getPlaylist(), playlistPosition);
		} else {
			loadList(url);
		}
		return rootView;
	}

	/**
	 * Copies the list references into videoItems once, clears every selected flag and sets it on
	 * the item at position, then builds the view through loadList. The flags change on the objects
	 * from the passed list, not on copies. A position outside the list throws
	 * IndexOutOfBoundsException before listLoaded is set.
	 */
	private void loadSelectedItems(ArrayList<VideoItem> list, final int position) {
		if(!listLoaded) {
			showProgress(activity.getString(R.string.videolistLoading), false);
			for(VideoItem video : list) {
				video.selected = false;
				videoItems.add(video);
			}
			VideoItem selectedVideo = videoItems.get(position);
			selectedVideo.selected = true;
			videoItems.set(position, selectedVideo);
			hideProgress();
			listLoaded = true;
		}
		loadList("http://");
	}

	/**
	 * Sets up the list view and, on the first call, the network loader. It detects the host, sorts
	 * the URL into a loader type and page size, and installs the callback that fills videoItems.
	 * It then picks titles and header rows from listMode, wires the click, long-press and scroll
	 * listeners, requests the first page and binds the adapter. Callers reach it from onCreateView
	 * or from posted runnables after a local load.
	 */
	private void loadList(final String url) {
		if(!isDetached()) {
			hostedInActivity = false;
			try {
				// The class is loaded by name and compared for exact equality, so a subclass of
				// NicoidVideoListActivity does not count as the host.
				Class<?> activityClass = getClass().getClassLoader().loadClass("com.ralnevex.nicoid.NicoidVideoListActivity");
				hostedInActivity = (activity.getClass() == activityClass);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			if(!hostedInActivity) {
				// ActivityがNicoidVideoListActivity以外の場合、タイトルバーを有効にする
				((LinearLayout)rootView.findViewById(R.id.titlebar)).setVisibility(View.VISIBLE);
			}
			adapter.allowMenuActions = hostedInActivity;

			listView = (ListView) rootView.findViewById(R.id.listView1);
			// The loading footer is added only for network types. Local lists (7, 8, 11, 12) never
			// get one, and onLastPage removes it.
			if(listType != 12 && listType != 11 && listType != 7 && listType != 8) {
				if(footerView == null) footerView = activity.getLayoutInflater().inflate(R.layout.list_layout_footer, null);
				listView.addFooterView(footerView);
			}
			if (!listLoaded) {
				listLoader = new VideoListLoader(activity);
				listLoader.pageUrl = url;
				listLoader.baseUrl = url;
				if (listLoader.baseUrl != null) {
					// matches requires the whole string to match, and the first branch of this
					// chain that matches wins; the two ifs after it are checked on their own and
					// override type and size. A search value is "search:" followed by JSON whose
					// "query" becomes the search query.
					if (listLoader.pageUrl.matches("search:.+?")) {
						// Search
						listLoader.listType = 1;
						listLoader.pageSize = 32;
						listLoader.pageIndex = -1;
						listLoader.keyword = NicoidUtils.getSearchSummary(listLoader.context);
						try {
							listLoader.searchParams = new JSONObject(listLoader.pageUrl.replaceAll("search:", ""));
							listLoader.searchQuery = listLoader.searchParams.getString("query");
						} catch (Exception e) {
							// If the JSON does not parse, searchParams or searchQuery stay unset,
							// and the search title later falls back to that unset query.
							e.printStackTrace();
						}
					} else if (listLoader.pageUrl.matches("http://flapi.nicovideo.jp/api/getrelation.+?")) {
						// Related videos
						listLoader.listType = 2;
						listLoader.pageSize = 15;
					} else if (listLoader.pageUrl.matches("http://www.nicovideo.jp/mylist/.+?")) {
						// Mylist
						listLoader.listType = 3;
						listLoader.pageSize = 0;
					} else if (listLoader.pageUrl.matches("https://www.nicovideo.jp/my/history")) {
						// History
						listLoader.listType = 4;
						listLoader.pageSize = 0;
					} else if (listLoader.pageUrl.matches("[0-9]+")) {
						// Custom mylist
						listLoader.keyword = listLoader.context.getString(R.string.topmenuAccountMyList);
						listLoader.listType = 5;
						listLoader.pageSize = 0;
					} else if (listLoader.pageUrl.matches("torimylist")) {
						// Default mylist
						listLoader.listType = 9;
						listLoader.pageSize = 0;
					} else if (listLoader.pageUrl.matches("http://www.nicovideo.jp/ranking/[^/]+/[^/]+/all\\?rss=2.0")) {
						// Ranking
						listLoader.listType = 6;
						listLoader.pageSize = 100;
					} else if (listLoader.pageUrl.matches("http://www.nicovideo.jp/ranking/[^/]+/[^/]+/[^\\?]+\\?rss=2.0")) {
						// Ranking(with Tag)
						listLoader.listType = 6;
						listLoader.pageSize = 0;
					}
					if (listLoader.pageUrl.matches("http://api.gadget.nicovideo.jp/video/videos/by_ranking.+?")) {
						// Ranking(v2api)
						listLoader.pageIndex = -1;
						listLoader.listType = 6;
						listLoader.pageSize = 0;
					}
					if (listLoader.pageUrl.matches("http://www.nicovideo.jp/user/[0-9]+.*?")) {
						// Posted videos
						listLoader.baseUrl = listLoader.pageUrl = listLoader.pageUrl.replaceAll("http://www.nicovideo.jp/user/([0-9]+).*?$", "http://www.nicovideo.jp/api/watch/uploadedvideo?user_id=$1");
						listLoader.listType = 10;
						listLoader.pageSize = 0;
					}
				}
				listLoader.listener = new SuspendCallback() {
					@Override
					public void onListInfoLoaded(HashMap<String, String> propertyMap) {
						// Relies on headerView already existing; loadList creates it through
						// getHeaderView for modes 3, 5 and 9 before the first page is requested.
						String description = propertyMap.get("description");
						title = org.apache.commons.lang.StringEscapeUtils.unescapeHtml(propertyMap.get("name"));
						if(title != null) setTitles(title, subtitle);
						TextView descriptionField = (TextView) headerView.findViewById(R.id.description);
						// A description made of just two quote characters is treated as absent,
						// which hides the description field.
						if(description != null && description.equals("\"\"")) description = null;
						if (description != null) {
							descriptionField.setText(Html.fromHtml(description.replaceAll("<a href=\"http://([^\"]+)\"[^>]*>", "<motoweblink \"$1\">").replaceAll("(h?ttps?|)(://[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)", "<weblink>$2")
									.replaceAll("(<weblink>://www.nicovideo.jp/|)(mylist|user|watch)/([0-9]+)", "<font color='#44ddaa'><a href='http://www.nicovideo.jp/$2/$3'>$2/$3</a></font>")
									.replaceAll("(<weblink>://www.nicovideo.jp/watch/|)(sm|so|nm)([0-9]+)", "<font color='#44ddaa'><a href='http://www.nicovideo.jp/watch/$2$3'>$2$3</a></font>")
									.replaceAll("<weblink>(://[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)", "<font color='#44ddaa'><a href='http$1'>http$1</a></font>").replaceAll("<motoweblink \"([^\"]+)\">", "<a href='http://$1'>")
									.replaceAll("\n", "<br>")));
							descriptionField.setLinksClickable(true);
							descriptionField.setMovementMethod(new UrlClickMovementMethod(activity, linkHandler));
							descriptionField.setVisibility(View.VISIBLE);
						} else {
							descriptionField.setVisibility(View.GONE);
						}
						// Twelve sort choices; their order must match the position-to-sortMode
						// mapping in onItemSelected.
						ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
						sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						sortAdapter.add(activity.getString(R.string.sortNewest));
						sortAdapter.add(activity.getString(R.string.sortOldest));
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
						Spinner sortSpinner = (Spinner) headerView.findViewById(R.id.sortspinner);
						sortSpinner.setAdapter(sortAdapter);
						sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
								// Maps spinner position to a sortMode code, for example position 4
								// gives 8, which sorts by "rawplay" in descending order.
								int sortMode = 0;
								if (position == 0) {
									sortMode = 6;
								} else if (position == 1) {
									sortMode = 7;
								} else if (position == 2) {
									sortMode = 4;
								} else if (position == 3) {
									sortMode = 5;
								} else if (position == 4) {
									sortMode = 8;
								} else if (position == 5) {
									sortMode = 9;
								} else if (position == 6) {
									sortMode = 12;
								} else if (position == 7) {
									sortMode = 13;
								} else if (position == 8) {
									sortMode = 14;
								} else if (position == 9) {
									sortMode = 15;
								} else if (position == 10) {
									sortMode = 16;
								} else if (position == 11) {
									sortMode = 17;
								}
								// [0]: item key, [1]: descending, [2]: value used when the key is missing
								final Object[] sortPatterns = new Object[3];
								if (sortMode == 6) {
									sortPatterns[0] = "posttime";
									sortPatterns[1] = true;
								} else if (sortMode == 7) {
									sortPatterns[0] = "posttime";
									sortPatterns[1] = false;
								} else if (sortMode == 4) {
									sortPatterns[0] = "title";
									sortPatterns[1] = true;
								} else if (sortMode == 5) {
									sortPatterns[0] = "title";
									sortPatterns[1] = false;
								} else if (sortMode == 8) {
									sortPatterns[0] = "rawplay";
									sortPatterns[1] = true;
								} else if (sortMode == 9) {
									sortPatterns[0] = "rawplay";
									sortPatterns[1] = false;
								}
								if (sortMode == 12) {
									sortPatterns[0] = "rawres";
									sortPatterns[1] = true;
								}
								if (sortMode == 13) {
									sortPatterns[0] = "rawres";
									sortPatterns[1] = false;
								}
								if (sortMode == 14) {
									sortPatterns[0] = "rawmylis";
									sortPatterns[1] = true;
								}
								if (sortMode == 15) {
									sortPatterns[0] = "rawmylis";
									sortPatterns[1] = false;
								}
								if (sortMode == 16) {
									sortPatterns[0] = "length";
									sortPatterns[1] = true;
								} else if (sortMode == 17) {
									sortPatterns[0] = "length";
									sortPatterns[1] = false;
								}
								sortPatterns[2] = "0";
								// Keys starting with "raw" get an Integer 0 as the missing value
								// so they compare as numbers; the other keys get the string "0".
								if(((String)sortPatterns[0]).startsWith("raw")) {
									sortPatterns[2] = 0;
								}
								Collections.sort(videoItems, new Comparator<Object>() {
									@Override
									public int compare(Object src, Object target) {
										int result = 0;
										try {
											// The source falls back to the default when its key is
											// missing. The target uses the default only when the
											// source had its value, so a missing source is
											// compared against the target's raw value.
											Object srcComparator = ((VideoItem) src).getValue((String) sortPatterns[0]) == null ? sortPatterns[2] : ((VideoItem) src).getValue((String) sortPatterns[0]);
											Object tarComparator = ((VideoItem) src).getValue((String) sortPatterns[0]) == null ? ((VideoItem) target).getValue((String) sortPatterns[0]) : ((VideoItem) target).getValue((String) sortPatterns[0]) == null ? sortPatterns[2] : ((VideoItem) target).getValue((String) sortPatterns[0]);
											Boolean isDesc = (Boolean) sortPatterns[1];
											// The source value's type decides the comparison:
											// Integers compare numerically, Spanned and String
											// compare by text, and any other type gives 0. For
											// example rawplay 10 against 25 in descending order
											// returns 1, so 25 sorts first. A cast or null failure
											// is caught and also gives 0.
											if (srcComparator instanceof Integer) {
												if(((Integer)srcComparator).intValue() < ((Integer)tarComparator).intValue()) result = isDesc ? 1 : -1;
												if(((Integer)srcComparator).intValue() > ((Integer)tarComparator).intValue()) result = isDesc ? -1 : 1;
											} else if (srcComparator instanceof Spanned || srcComparator instanceof String) {
												if(isDesc) {
													result = tarComparator.toString().compareTo(srcComparator.toString());
												} else {
													result = srcComparator.toString().compareTo(tarComparator.toString());
												}
											}
										} catch(Exception e) {
											e.printStackTrace();
										}
										return result;
									}
								});
								adapter.notifyDataSetChanged();
								// The chosen position is stored under one preference key that
								// every list shares, and it is restored by setSelection below.
								preferences.edit().putInt("sortlast", position).commit();
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});
						// Setting the saved position on the spinner also runs onItemSelected once
						// the spinner reports it, so the list is sorted by the last choice.
						sortSpinner.setSelection(preferences.getInt("sortlast", 0));
					}

					@Override
					public void onLastPage() {
						// Called when the loader has no more pages, so the footer no longer shows
						// loading.
						listView.removeFooterView(footerView);
					}

					@Override
					public void onItemsLoaded(ArrayList<VideoItem> items) {
						// videoActions is attached only when the network was available at
						// creation.
						if(online) {
							videoActions.cookieStore = listLoader.cookieStore;
							adapter.videoActions = videoActions;
						}
						// Each page is appended to the shared list and the adapter is refreshed;
						// any exception is swallowed, leaving whatever was added.
						try {
							for(VideoItem item : items) {
								videoItems.add(item);
							}
							adapter.notifyDataSetChanged();
						} catch(Exception e) { }
					}

					@Override
					public void showMessage(String errormsg) {
						// Loader messages are shown as final status, with the spinner hidden.
						showProgress(errormsg, true);
					}
				};
			} else if (listLoader != null && listLoader.endReached) {
				if (listLoader.loadedCount <= 0) {
					switch(listLoader.listType) {
					case 1:
						showProgress(activity.getString(R.string.loadvideolistVideoNotFound), true);
						break;
					case 2:
						showProgress(activity.getString(R.string.loadvideolistNoRelatedVideos), true);
						break;
					case 10:
						showProgress(activity.getString(R.string.loadvideolistPrivatePostedVideo), true);
						break;
					default:
						showProgress(activity.getString(R.string.loadvideolistListLoadFail), true);
					}
				}
				try {
					listView.removeFooterView(footerView);
				} catch(Exception e) {
					// ignore
				}
			}

			// Local lists have no loader, so their own type code doubles as listMode.
			if(listLoader != null) {
				listMode = listLoader.listType;
				pageSize = listLoader.pageSize;
				if(hostedInActivity) {
					if(listLoader.keyword != null) ((NicoidVideoListActivity) activity).actionBar.setSubtitle(listLoader.keyword);
				}
			} else {
				listMode = listType;
			}
			adapter.sortMode = listMode;

			// Titles from the arguments take priority; each mode supplies a default only when
			// title is still null.
			if (listMode == 1) {
				// Search
				if (title == null) {
					title = listLoader.searchQuery;
				}
				// Search hides the in-layout title bar only when it is not hosted; modes 2, 10 and
				// 12 hide it in every host.
				if(!hostedInActivity) {
					((LinearLayout)rootView.findViewById(R.id.titlebar)).setVisibility(View.GONE);
				}
			} else if (listMode == 2) {
				// Related videos
				if (title == null) {
					title = "関連動画";
				}
				((LinearLayout)rootView.findViewById(R.id.titlebar)).setVisibility(View.GONE);
			} else if (listMode == 3) {
				// Public mylist
				if (title == null) {
					title = activity.getString(R.string.videolistPublicMyList);
				}
				// Public, custom and default mylists get the header with description and sort
				// spinner, and hasHeaderView makes onScroll shift its index.
				listView.addHeaderView(getHeaderView());
				hasHeaderView = true;
			} else if (listMode == 4) {
				// History
				if (title == null) {
					title = activity.getString(R.string.topmenuAccountHistorySub);
				}
			} else if (listMode == 5 |
					   listMode == 9) {
				// Custom mylist / default mylist
				listView.addHeaderView(getHeaderView());
				hasHeaderView = true;
			} else if (listMode == 10) {
				// Posted videos
				if(title == null) title = this.url.replaceAll("http://www.nicovideo.jp/user/([0-9]+).*?$", "user/$1");
				((LinearLayout)rootView.findViewById(R.id.titlebar)).setVisibility(View.GONE);
			} else if(listMode == 12) {
				if(title == null) title = "";
				((LinearLayout)rootView.findViewById(R.id.titlebar)).setVisibility(View.GONE);
			}
			setTitles(title, subtitle);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The adapter's item id is used as the index into videoItems; header and
					// footer rows in ListView's header wrapper report id -1, which the >= 0 check
					// filters out.
					position = (int) id;
					if (view != footerView && position >= 0) {
						try {
							// In selection mode a tap only toggles the item's isselect flag and
							// shades the row.
							if (selectionMode == true) {
								VideoItem item = videoItems.get(position);
								Boolean isselected = (Boolean) item.getValue("isselect");
								if (isselected != null && isselected.booleanValue()) {
									item.setValue("isselect", false);
									view.setBackgroundColor(Color.alpha(0));
								} else {
									item.setValue("isselect", true);
									view.setBackgroundColor(Color.argb(25, 0, 0, 0));
								}
							} else if(NicoidPopupViewService.running) {
								String videoId = videoItems.get(position).getValue("videourl").toString().replaceAll("^.*?/watch/(nm|sm|so|)([0-9]+).*?$", "$1$2");
								Intent intent = new Intent(activity, NicoidPopupViewService.class);
								intent.putExtra("url", videoId);
								intent.putExtra("isBackgroundPlay", NicoidPopupViewService.isBackgroundPlay);
								if(NicoidPopupViewService.isBackgroundPlay) {
									intent.putExtra("tickerText", videoItems.get(position).getValue("title").toString());
								}
								if(NicoidVideoListActivity.continuousPlay) {
									NicoidUtils.putPlaylistExtras(intent, videoItems, position);
								}
								activity.startService(intent);
							} else {
								String videoUrl = videoItems.get(position).getValue("videourl").toString();
								// Outside NicoidVideoListActivity tap action 2 becomes 0; the
								// change is written to the field, so it holds for later taps as
								// well.
								if(!hostedInActivity && tapAction == 2) tapAction = 0;
								switch (tapAction) {
									case 0: // Start video intent
										Uri uri = Uri.parse(videoUrl);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										intent.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoActivity");
										intent.putExtra("intentselect", true);
										intent.putExtra("title", videoItems.get(position).getValue("title").toString());
										if(NicoidVideoListActivity.continuousPlay) {
											// A playlist page outside the list activity passes
											// false as the last argument, then closes itself with
											// no transition once the player starts.
											NicoidUtils.putPlaylistExtras(intent, videoItems, position, listType == 12 && !hostedInActivity ? false : true);
										}
										activity.startActivity(intent);
										if(listType == 12 && !hostedInActivity) {
											activity.overridePendingTransition(0, 0);
											activity.finish();
										}
										break;
									case 1: // Start videoInfo intent
										Uri uri2 = Uri.parse(videoUrl);
										Intent intent2 = new Intent(Intent.ACTION_VIEW, uri2);
										intent2.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoInfoActivity");
										if(NicoidVideoListActivity.continuousPlay) {
											NicoidUtils.putPlaylistExtras(intent2, videoItems, position);
										}
										activity.startActivity(intent2);
										break;
									case 2:
									case 3:
										String videoId = videoUrl.replaceAll("^.*?/watch/(nm|sm|so|)([0-9]+).*?$", "$1$2");
										Intent intent3 = new Intent(activity, NicoidPopupViewService.class);
										intent3.putExtra("url", videoId);
										if(tapAction == 3) {
											intent3.putExtra("isBackgroundPlay", true);
											intent3.putExtra("tickerText", videoItems.get(position).getValue("title").toString());
										}
										if(NicoidVideoListActivity.continuousPlay) {
											NicoidUtils.putPlaylistExtras(intent3, videoItems, position);
										}
										activity.startService(intent3);
										break;
								}
							}
						} catch(Exception ee) {
							ee.printStackTrace();
						}
					}
				}
			});
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int p, long id) {
					final int position = (int) id;
					if (view != footerView && position >= 0) {
						// listMode 4 covers both the default-URL history and any URL matching the
						// history pattern.
						if (listMode == 4) {
							// History
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage(String.format(activity.getString(R.string.videolistDelete), videoItems.get(position).getValue("title").toString()));
							builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									mylistManager.deleteVideo(videoItems.get(position).getValue("videourl").toString().replaceAll("^.+?watch/", ""), position);
								}
							});
							builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							NicoidUtils.showDialog(builder);
						} else if(listType == 5 |
								  listType == 9) {
							// Custom mylist / default mylist
							if(selectionMode == false) {
								toggleToolbar();

								VideoItem item = videoItems.get(position);
								Boolean isselected = (Boolean) item.getValue("isselect");
								if (isselected != null && isselected.booleanValue()) {
									item.setValue("isselect", false);
									view.setBackgroundColor(Color.alpha(0));
								} else {
									item.setValue("isselect", true);
									view.setBackgroundColor(Color.argb(25, 0, 0, 0));
								}
							}
						} else if(listType == 7) {
							// Nothing to do
						} else if(listType == 8) {
							// ローカル履歴
							final String videoId = videoItems.get(position).getValue("videoid").toString();
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							final CheckBox checkbox = new CheckBox(activity);
							checkbox.setText(activity.getString(R.string.videolistDeleteCache));
							checkbox.setChecked(true);
							builder.setMessage(String.format(activity.getString(R.string.videolistDelete), videoItems.get(position).getValue("title").toString()));
							// The cache checkbox is offered only when the first value from
							// getCacheInfo is positive, and confirmation checks the same value
							// again before deleting files.
							if(VideoCache.getCacheInfo(videoId, activity)[0] > 0L) {
								builder.setView(checkbox);
							}
							builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									int result = NicoidUtils.removeFromHistory(videoId, activity);
									if(checkbox.isChecked() && VideoCache.getCacheInfo(videoId, activity)[0] > 0L) {
										VideoCache.deleteVideoFiles(videoId, activity);
									}
									// Return code 1 removes the row, -3 shows the not-exist
									// message, and any other code shows the generic failure.
									if(result == 1) {
										adapter.removeVideo(position);
										adapter.notifyDataSetChanged();
									} else if(result == -3) {
										NicoidUtils.showErrorToast(activity.getString(R.string.videolistVideoNotExist), activity);
									} else {
										NicoidUtils.showErrorToast(activity.getString(R.string.videolistDeleteFail), activity);
									}
								}
							});
							builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							NicoidUtils.showDialog(builder);
						}
						// Returning true consumes the long-press so no tap follows; header and
						// footer rows return false.
						return true;
					} else {
						return false;
					}
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					adapter.setPage(scrollState);
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// With a header row, the index is shifted down by one so that adapter.page and
					// pageCount count video rows only.
					if (hasHeaderView) {
						firstVisibleItem--;
					}
					adapter.pageCount = firstVisibleItem + visibleItemCount;
					adapter.page = firstVisibleItem;
					if (firstVisibleItem <= 0) {
						adapter.setPage(0);
					}
					if (pageSize != 0 && listLoader != null) {
						// Load the next page once the end of the list is visible
						if (totalItemCount != 0 && totalItemCount == firstVisibleItem + visibleItemCount) {
							listLoader.loadNextPage();
						}
					}
				}
			});
			// The first page is requested only when no loader has run yet; listLoader was created
			// in the branch above, so it exists here.
			if (!listLoaded) {
				listLoader.loadNextPage();
				listLoaded = true;
			}
			// Header and footer are added before setAdapter, which older Android versions require.
			listView.setAdapter(adapter);
			if(listMode == 12) {
				// The selected playlist item lands as the second visible row; for example position
				// 5 selects row 4, and position 0 stays at 0.
				int pos = playlistPosition - 1;
				if(pos < 0) pos = 0;
				listView.setSelection(pos);
			}
		}

	}

	/**
	 * Inflated once and reused, so the description and sort spinner found through it stay the same
	 * views across loadList calls.
	 */
	private View getHeaderView() {
		if (headerView == null) {
			headerView = activity.getLayoutInflater().inflate(R.layout.list_layout_header, null);
		}
		return headerView;
	}

	private Button createToolbarButton(String text) {
		Button button = new Button(activity);
		button.setBackgroundResource(R.drawable.btn_toolbar);
		button.setText(text);
		button.setTextColor(Color.BLACK);
		// Weight 1.0 with fill width makes the buttons share their row equally.
		button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
		return button;
	}

	/**
	 * When hosted, a null subtitle leaves the action bar's current subtitle as it is; otherwise
	 * only the in-layout title text is set.
	 */
	private void setTitles(String title, String subtitle) {
		if(hostedInActivity) {
			((NicoidVideoListActivity) activity).actionBar.setTitle(title);
			if(subtitle != null) ((NicoidVideoListActivity) activity).actionBar.setSubtitle(subtitle);
		} else {
			((TextView)(rootView.findViewById(R.id.ctitle))).setText(title);
		}
	}

	/**
	 * Flips selectionMode and shows or hides the toolbar. The buttons are built the first time it
	 * opens, guarded by toolbar being null, so reopening adds no duplicates.
	 */
	public void toggleToolbar() {
		LinearLayout toolbarlay = (LinearLayout) rootView.findViewById(R.id.toolbarlay);
		if (selectionMode == true) {
			selectionMode = false;
			toolbarlay.setVisibility(View.GONE);
		} else {
			selectionMode = true;
			toolbarlay.setVisibility(View.VISIBLE);
			if(toolbar == null) {
				toolbar = (LinearLayout) rootView.findViewById(R.id.toolbar);
				Button deleteButton = createToolbarButton(activity.getString(R.string.delete));
				deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final ArrayList<VideoItem> items = getSelectedItems();
						if (items.size() > 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage(String.format(activity.getString(R.string.videolistSelectDelete), items.size()));
							builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Deletes the selected items from the mylist at this
									// fragment's url, then leaves selection mode.
									mylistManager.deleteMylistItems(items, url);
									toggleToolbar();
								}
							});
							builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							NicoidUtils.showDialog(builder);
						} else {
							NicoidUtils.showErrorToast(activity.getString(R.string.videolistNoSelect), activity);
						}
					}
				});
				toolbar.addView(deleteButton);
				Button copyButton = createToolbarButton(activity.getString(R.string.copy));
				copyButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final ArrayList<VideoItem> items = getSelectedItems();
						if (items.size() > 0) {
							// Opens the mylist group choice with mode 1 for copy; the move button
							// below passes 2.
							mylistManager.loadMylistGroups(1, items, url);
						} else {
							NicoidUtils.showErrorToast(activity.getString(R.string.videolistNoSelect), activity);
						}
					}
				});
				toolbar.addView(copyButton);
				Button moveButton = createToolbarButton(activity.getString(R.string.move));
				moveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final ArrayList<VideoItem> items = getSelectedItems();
						if (items.size() > 0) {
							mylistManager.loadMylistGroups(2, items, url);
						} else {
							NicoidUtils.showErrorToast(activity.getString(R.string.videolistNoSelect), activity);
						}
					}
				});
				toolbar.addView(moveButton);
				LinearLayout subtoolbar = (LinearLayout) rootView.findViewById(R.id.subtoolbar);
				Button allSelectButton = createToolbarButton(activity.getString(R.string.allSelect));
				allSelectButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						adapter.toggleSelection(true, true);
					}
				});
				subtoolbar.addView(allSelectButton);
				Button allDeselectButton = createToolbarButton(activity.getString(R.string.allDeselect));
				allDeselectButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						adapter.toggleSelection(false, true);
					}
				});
				subtoolbar.addView(allDeselectButton);
			}
		}
	}

	/**
	 * Collects items whose isselect flag is Boolean true; with none selected it returns an empty
	 * list, and the buttons then show the no-selection toast.
	 */
	final ArrayList<VideoItem> getSelectedItems() {
		ArrayList<VideoItem> list = new ArrayList<VideoItem>();
		for (VideoItem item : videoItems) {
			Boolean isselected = (Boolean) item.getValue("isselect");
			if (isselected != null && isselected.booleanValue()) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * Stays null until selection mode first opens, and toggleToolbar uses that to build its
	 * buttons only once.
	 */
	LinearLayout toolbar;

	/**
	 * forceStop true hides the spinner, so the text reads as a final message and not ongoing
	 * loading.
	 */
	@Override
	public void showProgress(String status, Boolean forceStop) {
		((LinearLayout) rootView.findViewById(R.id.loadstatuslay)).setVisibility(View.VISIBLE);
		((ProgressBar) rootView.findViewById(R.id.progressBar1)).setVisibility(forceStop ? View.GONE : View.VISIBLE);
		((TextView) rootView.findViewById(R.id.loadstatus)).setText(status);

	}

	@Override
	public void hideProgress() {
		((LinearLayout) rootView.findViewById(R.id.loadstatuslay)).setVisibility(View.GONE);

	}

	/**
	 * The LoadingView calls route to the same status bar used by showProgress and hideProgress.
	 */
	@Override
	public void show(String status, Boolean forceStop) {
		showProgress(status, forceStop);
	}

	@Override
	public void hide() {
		hideProgress();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the image loader's pools on each pause.
		imageLoader.shutdownPools();
	}

	/**
	 * Items flagged isad must carry a nativeAdView, which is destroyed before the list is cleared.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		for(VideoItem item : videoItems) {
			Boolean isad = (Boolean) item.getValue("isad");
			if(isad != null && isad.booleanValue()) {
				item.nativeAdView.destroy();
			}
		}
		videoItems.clear();
	}

	/**
	 * These callbacks are left empty, so the fragment takes no action for them.
	 */
	@Override
	public void removeItem(int actionId) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCommentPosted() {
	}

	@Override
	public void showGroupList(ArrayList<HashMap<String, Object>> data) {
	}

}
