/*
 * Deletes one mylist group on the service. run() sends the page token and group ID to the delete
 * endpoint in a blocking call, then posts the outcome to the manager's handler. On "ok" it toasts
 * success, finishes the current activity and opens the group list activity. On any other status it
 * toasts the server's error description if there is one; on a null or unparsable reply it posts
 * ConnectFailRunnable. The task never sets the manager's busy flag itself, but it clears the flag
 * on every exit.
 */
package com.ralnevex.nicoid;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

final class DeleteMylistGroupTask implements Runnable{

    private final MylistManager manager;
    private final String groupId;

    DeleteMylistGroupTask(final MylistManager manager, final String groupId){
        this.manager = manager;
        this.groupId = groupId;
    }

    public void run(){
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        // The token is fetched inside run(), so it is taken on whichever thread runs this task.
        nameValuePair.add(new BasicNameValuePair("token", NicoidUtils.getPageHash(manager.activity)));
        nameValuePair.add(new BasicNameValuePair("group_id", groupId));

        final String responseBody = NicoidUtils.postRequest(manager.activity, "https://www.nicovideo.jp/api/mylistgroup/delete",
                                                                nameValuePair, null);
        // Null means there was no reply. busy is cleared here because this path returns before the
        // common reset at the end.
        if ( responseBody == null ) {
            manager.handler.post(new ConnectFailRunnable(manager));
            manager.busy = false;
            return;
        }

        try{
            final JSONObject json = new JSONObject(responseBody);
            final String status = json.has("status") ? json.getString("status") : null;
            // Only the exact status "ok" counts as success; a missing status or any other value
            // shows the error description instead.
            if ( status != null && status.equals("ok") ) {
                // 処理が完了
                manager.handler.post(new Runnable(){
                    public void run(){
                        NicoidUtils.showErrorToast(manager.activity.getString(R.string.deleteSuccess), manager.activity);
                        manager.activity.finish();
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidMylistGroupActivity");
                        manager.activity.startActivity(intent);
                    }
                });
            } else {
                manager.handler.post(new Runnable(){
                    public void run(){
                        String msg = null;
                        if ( json.has("error") ) {
                            try{
                                JSONObject error = json.getJSONObject("error");
                                msg = error.has("description") ? error.getString("description") : null;
                            } catch(JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (msg != null) NicoidUtils.showErrorToast(msg, manager.activity);
                        // The loading view is hidden even when no description was found, so the
                        // screen does not stay blocked after a failed delete.
                        manager.loadingView.hide();
                    }
                });
            }
        } catch (JSONException e){e.printStackTrace(); manager.handler.post(new ConnectFailRunnable(manager));}
        manager.busy = false;
    }
}
