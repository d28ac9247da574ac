/*
 * Keeps the NG list in the static ngList and applies it to comments. loadNgList fills ngList from
 * the configurengclient API when logged in, caching the raw reply in preferences, or from that
 * cache when offline. addNg, replaceNg and removeNgInBackground run uploadNg or removeNg on one
 * background thread, with progress and list-disabling steps posted to the UI handler around them.
 * After a change, a posted refresh copies ngList into ngAdapter and reruns markHidden to rebuild
 * feedAdapter's visible comments. cookies, the adapters, the list views, feed and progressListener
 * are never assigned in this class and have to be set by the caller.
 */
package com.ralnevex.nicoid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.message.BasicNameValuePair;

import com.ralnevex.nicoid.callback.CookieListener;

public final class NgManager {

	CookieStore cookies;
	NgAdapter ngAdapter;
	CommentAdapter feedAdapter;
	CommentPanel feed;
	ListView ngListView;
	ListView feedListView;
	boolean loggedIn;
	/**
	 * Static, so every NgManager and getNgList share one list. It is changed on the executor
	 * thread in uploadNg and removeNg, and read on the UI thread by the posted refreshes.
	 */
	static ArrayList<NgEntry> ngList = new ArrayList<NgEntry>();
	Context context;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private ExecutorService executor = null;
	/**
	 * Bound to the Looper of the thread that constructs NgManager. The posted progress and refresh
	 * runnables run there, so that thread needs to be the UI thread.
	 */
	private Handler handler = new Handler();
	CookieListener progressListener = null;
	private String language;
	
	public NgManager (Context _context, Boolean _loggedIn) {
		context = _context;
		// A null flag means the state is unknown, so network availability stands in for the
		// logged-in state.
		if(_loggedIn == null) {
			loggedIn = NicoidUtils.isNetworkAvailable(context);
		}else {
			loggedIn = _loggedIn;
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefsEditor = prefs.edit();
		String defaultLanguage = context.getString(R.string.settingDefaultCommentLanguage);
		language = prefs.getString("player_lang", defaultLanguage);
		// A stored "-1" counts as unset and is replaced by the default comment language.
		if(language.equals("-1")) language = defaultLanguage;
	}
	
	public static ArrayList<NgEntry> getNgList() {
		return ngList;
	}
	
	/**
	 * Creates a single-thread executor lazily, and creates a new one if the old one was shut down,
	 * so queued NG requests run one at a time in submission order. The method is synchronized so
	 * two concurrent callers cannot create two executors.
	 */
	private synchronized void execute(Runnable runnable) {
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newSingleThreadExecutor();
		}
		executor.execute(runnable);
	}
	
	//NG追加
	public synchronized void addNg(final int type, final String source) {
		// progressListener must be set before this runs. The progress view and the disabled
		// lists keep the user from starting another NG edit while the request is in flight.
		execute(new Runnable() {
			@Override
			public void run() {
				// Posted before the blocking request. Handler posts run first in, first out, so
				// this show step runs before the hide step posted afterwards.
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressListener.showProgress(context.getString(R.string.ngapiAdding), false);
						if (feedListView != null)
							feedListView.setEnabled(false);
						if (ngListView != null)
							ngListView.setEnabled(false);
					}
				});
				// The network request runs on the executor thread. overwrite false makes uploadNg
				// post its own list refresh.
				uploadNg(type, source, false);
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressListener.hideProgress();
						if (feedListView != null)
							feedListView.setEnabled(true);
						if (ngListView != null)
							ngListView.setEnabled(true);
					}
				});
			}
		});
	}

	//NG再設定
	public synchronized void replaceNg(final int type, final String source, final NgEntry oldEntry) {
		execute(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressListener.showProgress(context.getString(R.string.ngapiAdding), false);
						if (feedListView != null)
							feedListView.setEnabled(false);
						if (ngListView != null)
							ngListView.setEnabled(false);
					}
				});
				// overwrite true suppresses uploadNg's refresh. The old entry is deleted only if
				// the add succeeded, and removeNg's refresh then shows both changes at once. If
				// the delete fails, ngList holds both entries and no refresh is posted.
				if (uploadNg(type, source, true)) {
					removeNg(oldEntry);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressListener.hideProgress();
						if (feedListView != null)
							feedListView.setEnabled(true);
						if (ngListView != null)
							ngListView.setEnabled(true);
					}
				});
			}
		});
	}

	//NGダイアログ
	public void showNgDialog(final Comment comment, final NgEntry oldEntry) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final EditText input;
			// A one-element array lets the anonymous spinner listener change the chosen kind. Its
			// index equals NgEntry.kind (0 comment, 1 command, 2 user ID) because the spinner
			// items are added in that order.
			final int[] selectedType = {
				0
			};
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View ngDialogView = inflater.inflate(R.layout.dialog_ng_layout, null, false);
			input = (EditText) ngDialogView.findViewById(R.id.editText1);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			if (oldEntry != null)
				input.setText(oldEntry.source);
			ArrayAdapter<CharSequence> ngAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item);
			ngAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ngAdapter.add(context.getString(R.string.comment));
			ngAdapter.add(context.getString(R.string.command));
			ngAdapter.add(context.getString(R.string.userID));
			Spinner ngSpinner = (Spinner) ngDialogView.findViewById(R.id.spinner1);
			ngSpinner.setAdapter(ngAdapter);
			ngSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					selectedType[0] = position;
					String text = "";
					// When a source comment is given, choosing a kind prefills the matching
					// comment field. When editing with a null comment, the text stays as set from
					// oldEntry.source.
					if (comment != null) {
						switch (position) {
						case 0:
							text = comment.text;
							break;

						case 1:
							text = comment.mail;
							break;

						case 2:
							text = comment.userId;
							break;

						default:
							break;
						}
						input.setText(text == null ? "" : text);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			if (oldEntry != null) {
				ngSpinner.setSelection(oldEntry.kind);
			} else {
				ngSpinner.setSelection(0);
			}
			builder.setView(ngDialogView);
			builder.setPositiveButton(context.getString(R.string.ngapiAdd), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!loggedIn) {
						NicoidUtils.showErrorToast(context.getString(R.string.playerOffline), context);
					} else if (input.getText().length() <= 0) {
						NicoidUtils.showErrorToast(context.getString(R.string.wordNoInput), context);
					} else {
						if (oldEntry != null) {
							//編集
							if (selectedType[0] != oldEntry.kind || !("" + input.getText()).equals(oldEntry.source)) {
								replaceNg(selectedType[0], "" + input.getText(), oldEntry);
							}
						} else {
							addNg(selectedType[0], "" + input.getText());
						}
					}
				}
			});
			builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog dialog = builder.create();
			// Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed, and the
			// keyboard stays hidden when the dialog opens.
			dialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//NGをセット
	public synchronized void markHidden(ArrayList<Comment> list) {
		//すべてのコメントにNGをセット
		if (ngList == null || list == null || list.size() <= 0) {
			return;
		}

		// Each comment is tested against the entries in order until the first hit. isNg is written
		// for every comment, so a comment that no longer matches is unhidden. Matching is a
		// case-sensitive substring test: a word entry "abc" hides the text "xabcx" because indexOf
		// returns 1.
		for (Comment tmp : list) {
			//NGチェック
			try {
				boolean ng = false;
				Iterator<NgEntry> it = ngList.iterator();
				while (it.hasNext()) {
					NgEntry nltmp = it.next();
					// A whitespace-only command entry is skipped; the entries after it are still
					// checked.
					if(nltmp.kind == 1 && nltmp.source.matches("^[\\s]+$")) {
						//コマンドで半角スペースのみはNG対象にしない
						continue;
					}
					String source = "";
					// Each kind is matched against a different comment field: 0 text, 1 mail, 2
					// userId. An unknown kind matches against "".
					switch (nltmp.kind) {
					case 0:
						source = tmp.text;
						break;

					case 1:
						source = tmp.mail;
						break;

					case 2:
						source = tmp.userId;
						break;

					default:
						break;
					}
					// A command entry "all", in any letter case, hides each comment whose hasNoIds
					// is false, whatever its mail field holds.
					if (nltmp.kind == 1 && nltmp.source.equalsIgnoreCase("all") && !tmp.hasNoIds) {
						ng = true;
					}
					// A null comment field cannot match. An unknown kind is tested against "",
					// which only an empty entry source would match.
					if (!ng && source != null && source.indexOf(nltmp.source) != -1) {
						ng = true;
					}
					if (ng) {
						break;
					}
				}
				tmp.isNg = ng;
			} catch (Exception e) {
				// An exception skips only this comment, which keeps its previous isNg value.
				e.printStackTrace();
			}
		}
	}

	//NGをアップロード
	public synchronized boolean uploadNg(int type, String source, boolean overwrite) {
		try {
			boolean result = true;
			String typestr = "";
			// An unknown type code sends an empty type string.
			switch (type) {
			case 0:
				typestr = "word";
				break;

			case 1:
				typestr = "command";
				break;

			case 2:
				typestr = "id";
				break;

			default:
				break;
			}

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("source", source));
			params.add(new BasicNameValuePair("mode", "add"));
			params.add(new BasicNameValuePair("token", NicoidUtils.getPageHash(context)));
			params.add(new BasicNameValuePair("language", language));
			params.add(new BasicNameValuePair("type", typestr));
			String res = NicoidUtils.postRequest(context, "https://flapi.nicovideo.jp/api/configurengclient", params, cookies);
			// A null reply, or one matching the <error> pattern, counts as failure. An error toast
			// is posted and false is returned without touching ngList.
			if (res == null || res.matches(".*?<error>.*?")) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						NicoidUtils.showErrorToast(context.getString(R.string.ngapiAddFail), context);
					}
				});
				return false;
			} else {
				String[] arr = {
					typestr, source, "0"
				};
				// The new entry is appended locally with register time 0 instead of reloading the
				// list from the server.
				ngList.add(new NgEntry(arr));
				final boolean _overwrite = overwrite;
				// When replacing, this refresh is left to removeNg so it runs once after both
				// steps.
				if (!_overwrite) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// On the UI thread, the adapter's list is refilled from ngList. Then
							// the feed is rebuilt from feed.getComments() with the NG comments
							// left out.
							if (ngAdapter != null) {
								ArrayList<NgEntry> items = ngAdapter.items;
								items.clear();
								for (final NgEntry item : ngList) {
									items.add(item);
								}
								ngAdapter.notifyDataSetChanged();
							}

							// The feed is rebuilt only once it reports ready. markHidden runs
							// first so that isNg reflects the changed list before filtering.
							if (feedAdapter != null && feed != null && feed.isReady()) {
								markHidden(feed.getComments());
								ArrayList<Comment> items = feedAdapter.comments;
								items.clear();
								for (final Comment item : feed.getComments()) {
									if (!item.isNg) {
										items.add(item);
									}
								}
								feedAdapter.notifyDataSetChanged();
							}
						}
					});
				}
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	//NGを解除
	public synchronized boolean removeNg(NgEntry entry) {
		try {
			boolean result = false;
			String typestr = "";
			switch (entry.kind) {
			case 0:
				typestr = "word";
				break;

			case 1:
				typestr = "command";
				break;

			case 2:
				typestr = "id";
				break;

			default:
				break;
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("source", entry.source));
			params.add(new BasicNameValuePair("mode", "delete"));
			params.add(new BasicNameValuePair("token", NicoidUtils.getPageHash(context)));
			params.add(new BasicNameValuePair("language", language));
			params.add(new BasicNameValuePair("type", typestr));
			String res = NicoidUtils.postRequest(context, "https://flapi.nicovideo.jp/api/configurengclient", params, cookies);
			// On failure only the toast is posted, and result stays false.
			if (res == null || res.matches(".*?<error>.*?")) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						NicoidUtils.showErrorToast(context.getString(R.string.ngapiDeleteFail), context);
					}
				});
			} else {
				// remove relies on equals, which NgEntry does not override. entry must therefore
				// be the same object held in ngList, not an equal copy.
				ngList.remove(entry);
				result = true;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (ngAdapter != null) {
							ArrayList<NgEntry> items = ngAdapter.items;
							items.clear();
							for (final NgEntry item : ngList) {
								items.add(item);
							}
							ngAdapter.notifyDataSetChanged();
						}

						if (feedAdapter != null && feed != null && feed.isReady()) {
							markHidden(feed.getComments());
							ArrayList<Comment> items = feedAdapter.comments;
							items.clear();
							for (final Comment item : feed.getComments()) {
								if (!item.isNg) {
									items.add(item);
								}
							}
							feedAdapter.notifyDataSetChanged();
						}
					}
				});
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public synchronized void loadNgList() {
		try {
			// Cleared first, so a null reply or one with no matching blocks leaves the list empty.
			ngList.clear();

			String httpRes = null;
			// Offline, it reads the last raw reply cached under "NGList"; online, it asks the
			// server with mode get. In both cases any network call runs on the calling thread.
			if (!loggedIn) {
				httpRes = prefs.getString("NGList", null);
			} else {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mode", "get"));
				params.add(new BasicNameValuePair("token", NicoidUtils.getPageHash(context)));
				httpRes = NicoidUtils.postRequest(context, "https://flapi.nicovideo.jp/api/configurengclient", params, cookies);
			}

			if (httpRes != null) {

				if (loggedIn) {
					// Only online replies are cached, so the offline copy is the last non-null
					// reply from the server.
					prefsEditor.putString("NGList", httpRes);
					prefsEditor.commit();
				}

				// Each block must give type, source and register_time in that order, with no
				// whitespace between the tags. For example,
				// <ngclient><type>word</type><source>abc</source><register_time>123</register_time></ngclient>
				// gives kind 0, source "abc" and registerTime 123.
				Pattern pt = Pattern.compile("<ngclient><type>([^<]+)</type><source>([^<]+)</source><register_time>([0-9]+)</register_time></ngclient>");

				Matcher mc = pt.matcher(httpRes);
				while (mc.find()) {
					String[] tmp = {
						mc.group(1), mc.group(2), mc.group(3)
					};
					ngList.add(new NgEntry(tmp));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//NG解除をスレッドで実行
	public synchronized void removeNgInBackground(final NgEntry entry) {
		// Follows the same show, run and hide sequence as addNg, but with the deleting message.
		// removeNg posts the list refresh itself.
		execute(new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressListener.showProgress(context.getString(R.string.ngapiDeleting), false);
						if (feedListView != null)
							feedListView.setEnabled(false);
						if (ngListView != null)
							ngListView.setEnabled(false);
					}
				});
				removeNg(entry);
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressListener.hideProgress();
						if (feedListView != null)
							feedListView.setEnabled(true);
						if (ngListView != null)
							ngListView.setEnabled(true);
					}
				});
			}
		});
	}

}
