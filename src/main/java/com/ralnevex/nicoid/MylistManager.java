/*
 * Runs the mylist and viewing-history actions of a video list screen against the nicovideo web
 * API. Each action checks and sets the shared busy flag, shows the loading view, and starts a
 * worker thread. That thread builds a form with the page token, posts it, parses the JSON reply,
 * and posts UI updates back through a handler bound to the thread that built the manager. The
 * activity, adapter, handler, loading view and busy flag are package-visible so the listener and
 * task classes share the same state. loadingView starts as null and must be assigned before any
 * action runs, because every action shows it first.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnevex.nicoid.callback.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * マイリスト管理クラス
 */
public final class MylistManager{
    /** 親アクティビティ */
    Activity activity;
    /** ハンドラ */
    Handler handler = new Handler();
    /** アダプタ */
    VideoListAdapter adapter;
    /** ローディングビュー */
    LoadingView loadingView = null;
    /** ビジーフラグ */
    boolean busy = false;

    /**
     * コンストラクタ
     *
     * @param adapter VideoListAdapter
     * @param activity 親アクティビティ
     */
    public MylistManager(VideoListAdapter adapter,
                         Activity activity){
        // The constructor only stores the two references; it does no view or network work, and
        // loadingView stays null until it is assigned.
        this.activity = activity;
        this.adapter = adapter;
    }

    /**
     * videoListの各アイテムIDをnameValuePairに追加
     *
     * @param videoList ビデオリスト
     * @param nameValuePair リクエストに付加する名前と値の組のリスト
     * @return 付加された後の名前と値の組のリスト
     */
    public static List<NameValuePair> addItemIds(ArrayList<VideoItem> videoList,
                                                 List<NameValuePair> nameValuePair) {
        // Each video adds one pair under the same repeated key "id_list[0][]". Three selected
        // videos therefore give three pairs with that key, and an empty list adds nothing.
        for (VideoItem item : videoList) {
            // Every item must hold an item_id, because toString is called on whatever getValue
            // returns.
            nameValuePair.add(new BasicNameValuePair("id_list[0][]", item.getValue("item_id").toString()));
        }
        // The list passed in is changed in place and then returned, so callers can either reassign
        // the result or ignore it.
        return nameValuePair;
    }

    /**
     * マイリストグループの一覧を取得する
     *
     * @param action 0: 一覧を表示, 1: 選択したグループへコピー, 2: 選択したグループへ移動
     * @param videoList コピー・移動するビデオリスト
     * @param groupId コピー・移動元のグループID
     */
    public final void loadMylistGroups(final int action,
                                       final ArrayList<VideoItem> videoList,
                                       final String groupId){
        // A call made while any request holds busy returns silently; nothing is queued or retried.
        if ( !busy ) {
            busy = true;
            loadingView.show(
                    activity.getString(R.string.videolistapiGetMyListGroup),
                    false);
            new Thread(new Runnable(){
                public void run(){
                    // fetchMylistGroups blocks until the reply arrives, which is why the whole
                    // fetch runs on this new thread.
                    final String responseBody = NicoidUtils.fetchMylistGroups(activity);
                    // A null reply shows the failure message inside the loading view rather than
                    // as a toast. It does so only if the activity is not finishing, since the
                    // screen may be closing by the time the post runs.
                    if ( responseBody == null ) {
                        handler.post(new Runnable(){
                            public void run(){
                                if ( ! activity.isFinishing() ) {
                                    loadingView.show(activity.getString(R.string.videolistapiGetFail), true);
                                }
                            }
                        });
                        busy = false;
                        return;
                    }

                    JSONArray arr = null;
                    try{
                        JSONObject json = new JSONObject(responseBody);
                        // A missing "mylistgroup" key and a parse error both leave arr null, and
                        // both take the same failure path below.
                        arr = json.has("mylistgroup") ? json.getJSONArray("mylistgroup") : null;
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                    if ( arr == null ) {
                        handler.post(new Runnable(){
                            public void run(){
                                if ( ! activity.isFinishing() ) {
                                    loadingView.show(activity.getString(R.string.videolistapiGetFail), true);
                                }
                            }
                        });
                        busy = false;
                        return;
                    }

                    // Each group becomes a map with title, subtitle, id and public; the picker's
                    // click handler later reads the id entry by index.
                    final ArrayList<HashMap<String,Object>> groups = new ArrayList<HashMap<String,Object>>();
                    try{
                        // If an element lacks one of the four fields, the loop stops there and the
                        // exception is ignored, so groups keeps only the entries before it. For
                        // example, a missing description in the third group leaves two groups.
                        for(int i = 0; i < arr.length(); i++){
                            HashMap<String,Object> hash = new HashMap<String,Object>();
                            JSONObject item = (JSONObject) arr.get(i);
                            hash.put("title", item.getString("name"));
                            hash.put("subtitle", item.getString("description"));
                            hash.put("id", item.getString("id"));
                            hash.put("public", item.getString("public"));
                            groups.add(hash);
                        }
                    } catch(JSONException e) {}

                    // All view work happens in this posted runnable, and nothing is shown if the
                    // activity is already finishing.
                    handler.post(new Runnable(){
                        public void run(){
                            if ( ! activity.isFinishing() ) {
                                // Action 0 shows the list in the loading view, while 1 and 2 open
                                // a picker dialog. A negative action shows nothing, but the
                                // loading view is still hidden below.
                                if ( action == 0 ) {
                                    loadingView.showGroupList(groups);
                                } else if ( action > 0 ) {
                                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                                    TextListAdapter ad = new TextListAdapter(activity, groups, 0);

                                    ListView lv = new ListView(activity);
                                    lv.setBackgroundColor(Color.WHITE);
                                    lv.setAdapter(ad);
                                    b.setView(lv);
                                    // The dialog is kept in a final variable so the item click
                                    // handler can dismiss it after starting a copy or move.
                                    final AlertDialog dialog = NicoidUtils.showDialog(b);
                                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        public void onItemClick(AdapterView<?> parent, View childView, int position, long id) {
                                            // The row ID reported by the adapter is used as the
                                            // index into groups. A negative ID does nothing and
                                            // leaves the dialog open.
                                            int pos = (int) id;
                                            if ( pos >= 0 ) {
                                                if ( action == 1 ) {
                                                    // The target ID is read on the UI thread, before the
                                                    // busy check, so the worker thread receives a fixed
                                                    // final value.
                                                    final String targetGroupId = groups.get(pos).get("id").toString();
                                                    // A tap while another request holds busy starts
                                                    // nothing, but the dialog is still dismissed below.
                                                    if ( !busy ){
                                                        busy = true;
                                                        loadingView.show(
                                                                activity.getString(R.string.videolistapiCopyNow),
                                                                false);
                                                        new Thread(new Runnable(){
                                                            public void run(){
                                                                boolean deflist = false;
                                                                final String type;
                                                                // A source group of "torimylist" switches to the
                                                                // deflist endpoint and leaves out group_id. Any
                                                                // other ID, including null, uses the mylist endpoint
                                                                // and sends group_id.
                                                                if ( groupId != null && groupId.equals("torimylist") ) {
                                                                    deflist = true;
                                                                    type = "deflist";
                                                                } else {
                                                                    type = "mylist";
                                                                }

                                                                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                                                                nameValuePair.add(new BasicNameValuePair("target_group_id", targetGroupId));
                                                                if ( !deflist ) {
                                                                    nameValuePair.add(new BasicNameValuePair("group_id", groupId));
                                                                }

                                                                nameValuePair.add(new BasicNameValuePair("token", NicoidUtils.getPageHash(activity)));
                                                                // The item IDs are appended after the target, the
                                                                // group and the token, one repeated pair per video.
                                                                nameValuePair = addItemIds(videoList, nameValuePair);

                                                                // The endpoint path becomes api/deflist/copy or
                                                                // api/mylist/copy, depending on the type chosen
                                                                // above.
                                                                final String responseBody = NicoidUtils.postRequest(activity, "https://www.nicovideo.jp/api/" + type + "/copy",
                                                                                                                          nameValuePair, null);
                                                                if ( responseBody == null ) {
                                                                    handler.post(new ConnectFailRunnable(MylistManager.this));
                                                                    busy = false;
                                                                    return;
                                                                }

                                                                try{
                                                                    final JSONObject json = new JSONObject(responseBody);
                                                                    // The slots hold the counts of matched, duplicate
                                                                    // and target items, in that order, filled from the
                                                                    // reply's arrays below.
                                                                    int[] mylist_ = new int[]{0,0,0};

                                                                    final String status = json.has("status") ? json.getString("status") : null;
                                                                    // A missing or non-"ok" status refreshes the list
                                                                    // and toasts the server's error description if there
                                                                    // is one. This path returns early, so it clears busy
                                                                    // itself.
                                                                    if ( status == null || ! status.equals("ok") ) {
                                                                        // 処理が正常に終了しなかった場合
                                                                        handler.post(new Runnable(){
                                                                            public void run(){
                                                                                adapter.notifyDataSetChanged();
                                                                                String msg = null;
                                                                                if ( json.has("error") ) {
                                                                                    try{
                                                                                        JSONObject error = json.getJSONObject("error");
                                                                                        msg = error.has("description") ? error.getString("description") : null;
                                                                                    } catch(JSONException e) {
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                }
                                                                                if (msg != null) NicoidUtils.showErrorToast(msg, activity);
                                                                                loadingView.hide();
                                                                            }
                                                                        });
                                                                        busy =  false;
                                                                        return;
                                                                    }

                                                                    // getJSONObject throws if "matches" is missing; that
                                                                    // lands in the catch and shows the
                                                                    // connection-failure toast.
                                                                    JSONObject matches = json.getJSONObject("matches");
                                                                    if ( matches.has("item") ){
                                                                        mylist_[0] = matches.getJSONArray("item").length();
                                                                    }

                                                                    JSONObject targets = null;
                                                                    // An empty section can arrive as "[]" instead of an
                                                                    // object. Checking its string form first avoids
                                                                    // getJSONObject throwing on it, and the target count
                                                                    // stays zero.
                                                                    if ( json.has("targets") && ! json.get("targets").toString().equals("[]") ) {
                                                                        targets = json.getJSONObject("targets");
                                                                    }
                                                                    if ( targets != null && targets.has("item") ) {
                                                                        mylist_[2] = targets.getJSONArray("item").length();
                                                                    }

                                                                    JSONObject duplicates = null;
                                                                    // The same "[]" guard is used for duplicates, so a
                                                                    // reply with no duplicates leaves that count at
                                                                    // zero.
                                                                    if ( json.has("duplicates") && ! json.get("duplicates").toString().equals("[]") ) {
                                                                        duplicates = json.getJSONObject("duplicates");
                                                                    }
                                                                    if ( duplicates != null && duplicates.has("item") ) {
                                                                        mylist_[1] = duplicates.getJSONArray("item").length();
                                                                    }

                                                                    final int m = mylist_[0];
                                                                    final int d = mylist_[1];
                                                                    final int t = mylist_[2];
                                                                    handler.post(new Runnable(){
                                                                        public void run(){
                                                                            adapter.toggleSelection(false, false);
                                                                            adapter.notifyDataSetChanged();
                                                                            String msg;
                                                                            // With 5 matched and 5 targets, this shows full
                                                                            // success with 5. With 3 matched, 0 targets and 3
                                                                            // duplicates, it shows failure. With 4 matched, 3
                                                                            // targets and 1 duplicate, it shows partial success
                                                                            // with 3 and 1. Zero matched and zero targets also
                                                                            // counts as full success.
                                                                            if ( m == t ) {
                                                                                msg = String.format(activity.getString(R.string.videolistapiCopySuccess), m);
                                                                            } else if ( m == d ) {
                                                                                msg = activity.getString(R.string.videolistapiCopyFail);
                                                                            } else {
                                                                                msg = String.format(activity.getString(R.string.videolistapiCopySomeSuccess), t, d);
                                                                            }
                                                                            if (msg != null) NicoidUtils.showErrorToast(msg, activity);
                                                                            loadingView.hide();
                                                                        }
                                                                    });
                                                                } catch(JSONException e) {
                                                                    e.printStackTrace();
                                                                    // A parse error or a missing key posts the
                                                                    // connection-failure toast, and busy is cleared just
                                                                    // below.
                                                                    handler.post(new ConnectFailRunnable(MylistManager.this));
                                                                }
                                                                busy = false;
                                                            }
                                                        }).start();
                                                    }
                                                } else if ( action == 2 ) {
                                                    // As in the copy branch, the target ID is fixed on
                                                    // the UI thread before the worker thread starts.
                                                    final String targetGroupId = groups.get(pos).get("id").toString();
                                                    if ( !busy ){
                                                        busy = true;
                                                        loadingView.show(
                                                                activity.getString(R.string.videolistapiMoveNow),
                                                                false);
                                                        new Thread(new Runnable(){
                                                            public void run(){
                                                                boolean deflist = false;
                                                                final String type;
                                                                // The source group is switched as in the copy:
                                                                // "torimylist" uses the deflist move endpoint
                                                                // without group_id.
                                                                if ( groupId != null && groupId.equals("torimylist") ) {
                                                                    deflist = true;
                                                                    type = "deflist";
                                                                } else {
                                                                    type = "mylist";
                                                                }

                                                                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                                                                nameValuePair.add(new BasicNameValuePair("target_group_id", targetGroupId));
                                                                if ( ! deflist ) {
                                                                    nameValuePair.add(new BasicNameValuePair("group_id", groupId));
                                                                }
                                                                nameValuePair.add(new BasicNameValuePair("token", NicoidUtils.getPageHash(activity)));
                                                                nameValuePair = addItemIds(videoList, nameValuePair);

                                                                // The endpoint path becomes api/deflist/move or
                                                                // api/mylist/move.
                                                                final String responseBody = NicoidUtils.postRequest(activity, "https://www.nicovideo.jp/api/" + type + "/move",
                                                                                                                          nameValuePair, null);
                                                                if ( responseBody == null ) {
                                                                    handler.post(new ConnectFailRunnable(MylistManager.this));
                                                                    busy = false;
                                                                    return;
                                                                }

                                                                try{
                                                                    final JSONObject json = new JSONObject(responseBody);
                                                                    // Holds the IDs the server reports as moved; they
                                                                    // later decide which local rows are removed.
                                                                    HashMap<Integer, Boolean> match_hash = new HashMap<Integer, Boolean>();
                                                                    int[] mylist_ = new int[]{0,0,0};

                                                                    final String status = json.has("status") ? json.getString("status") : null;
                                                                    if ( status == null || ! status.equals("ok") ) {
                                                                        // 失敗の場合
                                                                        // 処理が正常に終了しなかった場合
                                                                        handler.post(new Runnable(){
                                                                            public void run(){
                                                                                adapter.notifyDataSetChanged();
                                                                                String msg = null;
                                                                                if ( json.has("error") ) {
                                                                                    try{
                                                                                        JSONObject error = json.getJSONObject("error");
                                                                                        msg = error.has("description") ? error.getString("description") : null;
                                                                                    } catch(JSONException e) {
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                }
                                                                                if ( msg != null ) NicoidUtils.showErrorToast(msg, activity);
                                                                                loadingView.hide();
                                                                            }
                                                                        });
                                                                        busy = false;
                                                                        return;
                                                                    }

                                                                    JSONObject matches = json.getJSONObject("matches");
                                                                    if ( matches.has("item") ){
                                                                        mylist_[0] = matches.getJSONArray("item").length();
                                                                    }

                                                                    // Unlike the copy path, each target item's "id" is
                                                                    // read as an int into match_hash. A target entry
                                                                    // without an int id throws and lands in the catch.
                                                                    if ( json.has("targets") && ! json.get("targets").toString().equals("[]") ) {
                                                                        JSONObject targets = json.getJSONObject("targets");
                                                                        if ( targets != null && targets.has("item") ) {
                                                                            JSONArray arr = targets.getJSONArray("item");
                                                                            for(int i = 0; i < arr.length(); i++) {
                                                                                JSONObject item = (JSONObject) arr.get(i);
                                                                                match_hash.put(item.getInt("id"), true);
                                                                            }
                                                                            mylist_[2] = arr.length();
                                                                        }
                                                                    }

                                                                    JSONObject duplicates = null;
                                                                    if ( json.has("duplicates") && ! json.get("duplicates").toString().equals("[]") ) {
                                                                        duplicates = json.getJSONObject("duplicates");
                                                                    }
                                                                    if ( duplicates != null && duplicates.has("item") ) {
                                                                        mylist_[1] = duplicates.getJSONArray("item").length();
                                                                    }

                                                                    ArrayList<VideoItem> deleteList = new ArrayList<VideoItem>();
                                                                    // Only videos whose item_id is among the moved IDs
                                                                    // are removed locally; duplicates and unmoved items
                                                                    // stay. For example, videos 10, 11 and 12 with
                                                                    // targets 10 and 12 leave only 11 in the list.
                                                                    for(int i = 0; i < videoList.size(); i++){
                                                                        VideoItem item = videoList.get(i);
                                                                        // item_id is looked up as an Integer key, to match
                                                                        // the int IDs read from the reply.
                                                                        if ( match_hash.get((Integer)item.getValue("item_id")) != null ) {
                                                                            deleteList.add(item);
                                                                        }
                                                                    }

                                                                    final int m = mylist_[0];
                                                                    final int d = mylist_[1];
                                                                    final int t = mylist_[2];
                                                                    handler.post(new Runnable(){
                                                                        public void run(){
                                                                            adapter.toggleSelection(false, false);
                                                                            // Removal happens on the UI thread, using the list
                                                                            // that was built on the worker thread.
                                                                            adapter.removeVideos(deleteList);
                                                                            adapter.notifyDataSetChanged();
                                                                            String msg = null;
                                                                            // The message is chosen by the same rule as the
                                                                            // copy, using the move strings instead.
                                                                            if ( m == t ) {
                                                                                msg = String.format(activity.getString(R.string.videolistapiMoveSuccess), m);
                                                                            } else if ( m == d ) {
                                                                                msg = activity.getString(R.string.videolistapiMoveFail);
                                                                            } else {
                                                                                msg = String.format(activity.getString(R.string.videolistapiMoveSomeSuccess), t, d);
                                                                            }
                                                                            if ( msg != null ) NicoidUtils.showErrorToast(msg, activity);
                                                                            loadingView.hide();
                                                                        }
                                                                    });
                                                                } catch(JSONException e) {
                                                                    e.printStackTrace();
                                                                    handler.post(new ConnectFailRunnable(MylistManager.this));
                                                                }
                                                                busy = false;
                                                            }
                                                        }).start();
                                                    }
                                                }
                                                // The dialog closes after any tap on a non-negative
                                                // row, whether or not a request was started.
                                                dialog.dismiss();
                                            }
                                        }
                                    });
                                }
                                // hide() runs for every action, right after showGroupList or the
                                // dialog, or at once when the action is negative.
                                loadingView.hide();
                            }
                        }
                    });
                    // busy is released on the worker thread after the result is posted, before the
                    // user picks a group, so a copy or move tap can set it again.
                    busy = false;
                }
            }).start();
        }
    }

    /**
     * ユーザの閲覧履歴から削除する
     *
     * @param videoId ビデオID
     * @param num インデックス
     */
    public final void deleteVideo(final String videoId,
                                  final int num){
        // ユーザの視聴履歴から動画を削除

        // 多重に処理を実行しないように
        if ( !busy ){
            // busy stays set until the worker thread finishes, which blocks the other actions on
            // this manager meanwhile.
            busy = true;

            loadingView.show(
                    activity.getString(R.string.videolistapiDeleteNow),
                    false);

            new Thread(new Runnable(){
                public void run(){
                    final String pageHash = NicoidUtils.getPageHash(activity);
                    List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                    // The history form sends mode "delete", the video ID, the page token and
                    // innerPage "1".
                    nameValuePair.add(new BasicNameValuePair("mode", "delete"));
                    nameValuePair.add(new BasicNameValuePair("video_id",  videoId));
                    nameValuePair.add(new BasicNameValuePair("token",  pageHash));
                    nameValuePair.add(new BasicNameValuePair("innerPage",  "1"));

                    // This posts to the history page rather than to the api paths used by the
                    // mylist actions.
                    final String responseBody = NicoidUtils.postRequest(activity, "https://www.nicovideo.jp/my/history", nameValuePair, null);
                    if ( responseBody == null ) {
                        handler.post(new ConnectFailRunnable(MylistManager.this));
                        busy = false;
                        return;
                    }

                    // Every top-level value is read as a string into hash. A parse error stops the
                    // copy and is ignored, so an unreadable reply has no status and counts as
                    // failure.
                    HashMap<String,String> hash = new HashMap<String,String>();
                    try{
                        JSONObject json = new JSONObject(responseBody);
                        Iterator<String> iterator = json.keys();
                        while(iterator.hasNext()){
                            String key = iterator.next();
                            hash.put(key, json.getString(key));
                        }
                    } catch(JSONException e) {}


                    String find = hash.get("status");

                    // On "ok", the row at index num is removed. num is the position given by the
                    // caller and is not checked against the list here.
                    if ( find != null && find.equals("ok")){
                        // 正常に終了した場合
                        handler.post(new Runnable(){
                            public void run(){
                                adapter.removeVideo(num);
                            }
                        });
                    } else {
                        // 失敗した場合
                        handler.post(new Runnable(){
                            public void run(){
                                NicoidUtils.showErrorToast(activity.getString(R.string.videolistapiDeleteFail), activity);
                                loadingView.hide();
                            }
                        });
                    }

                    // The handler runs posts in order, so this refresh and hide always run after
                    // the removal or the failure toast, on both outcomes.
                    handler.post(new Runnable(){
                        public void run(){
                            adapter.notifyDataSetChanged();
                            loadingView.hide();
                        }
                    });
                    // Cleared after both posts are queued, whatever the outcome.
                    busy = false;
                }
            }).start();
        }}

    /**
     * マイリストからビデオを削除
     *
     * @param videoList ビデオリスト
     * @param groupId グループID
     */
    public final void deleteMylistItems(final ArrayList<VideoItem> videoList,
                                        final String groupId){
        // マイリストから動画を削除
        // 多重に処理を実行しないように
        if ( !busy ){
            busy = true;
            loadingView.show(
                    activity.getString(R.string.videolistapiDeleteNow),
                    false);
            new Thread(new Runnable(){
                public void run(){
                    final String type;
                    boolean deflist = false;

                    // "torimylist" selects the deflist delete endpoint and leaves out group_id;
                    // any other ID uses the mylist endpoint with group_id.
                    if ( groupId != null && groupId.equals("torimylist") ) {
                        deflist = true;
                        type = "deflist";
                    } else {
                        type = "mylist";
                    }

                    List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
                    if ( !deflist ) {
                        nameValuePair.add(new BasicNameValuePair("group_id", groupId));
                    }

                    nameValuePair.add(new BasicNameValuePair("token", NicoidUtils.getPageHash(activity)));
                    // The IDs follow the token, one repeated id_list pair per video passed in.
                    nameValuePair = addItemIds(videoList, nameValuePair);

                    final String responseBody = NicoidUtils.postRequest(activity, "https://www.nicovideo.jp/api/" + type + "/delete",
                                                                              nameValuePair, null);
                    // A null reply posts the connection-failure toast, and busy is cleared here
                    // because this path returns early.
                    if ( responseBody == null ) {
                        handler.post(new ConnectFailRunnable(MylistManager.this));
                        busy = false;
                        return;
                    }

                    try{
                        final JSONObject json = new JSONObject(responseBody);

                        final String status = json.has("status") ? json.getString("status") : null;
                        // A missing or non-"ok" status refreshes the list and toasts the error
                        // description if there is one. It returns early, so it clears busy itself.
                        if ( status == null || ! status.equals("ok") ) {
                            // 処理が正常に終了しなかった場合
                            handler.post(new Runnable(){
                                public void run(){
                                    adapter.notifyDataSetChanged();
                                    String msg = null;
                                    if ( json.has("error") ) {
                                        try{
                                            JSONObject error = json.getJSONObject("error");
                                            msg = error.has("description") ? error.getString("description") : null;
                                        } catch(JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if ( msg != null ) NicoidUtils.showErrorToast(msg, activity);
                                    loadingView.hide();
                                }
                            });
                            busy =  false;
                            return;
                        }

                        // On success, all videos passed in are removed locally. The toast count
                        // comes from the reply's delete_count rather than from the list size, and
                        // no toast appears if that key is missing.
                        handler.post(new Runnable(){
                            public void run(){
                                String msg = null;
                                adapter.toggleSelection(false, false);
                                adapter.removeVideos(videoList);
                                adapter.notifyDataSetChanged();
                                try{
                                    if ( json.has("delete_count") ) {
                                        msg = String.format(activity.getString(R.string.videolistapiDeleteSuccess), json.getInt("delete_count"));
                                    }
                                } catch(JSONException e) {
                                    e.printStackTrace();
                                }

                                if (msg != null) NicoidUtils.showErrorToast(msg, activity);
                                loadingView.hide();
                            }
                        });
                    } catch(JSONException e) {
                        e.printStackTrace();
                        // A parse failure while reading the status shows the connection-failure
                        // toast instead.
                        handler.post(new ConnectFailRunnable(MylistManager.this));
                    }

                    // Reached after the success post and after a parse failure, so busy is
                    // released on both paths.
                    busy = false;
                }
            }).start();
        }
    }
}
