/*
 * Creates a new mylist group when the dialog button is clicked. The click reads the name,
 * description and public checkbox. Unless the shared manager is already busy, it sets the busy
 * flag, shows a loading view that cannot be cancelled, and starts a worker thread. That thread
 * adds the page token, posts the form and reports back through the manager's handler. On "ok" it
 * closes the current activity and opens the group list activity; otherwise it toasts the server's
 * error description or falls back to ConnectFailRunnable. The busy flag is cleared on every exit
 * from the thread.
 */
package com.ralnevex.nicoid;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

final class CreateMylistGroupDialogListener implements DialogInterface.OnClickListener{

    private final MylistManager manager;
    private final EditText nameField;
    private final EditText descriptionField;
    private final CheckBox publicBox;

    CreateMylistGroupDialogListener(final MylistManager manager, final EditText nameField,
                                    final EditText descriptionField, final CheckBox publicBox){
        this.manager = manager;
        this.nameField = nameField;
        this.descriptionField = descriptionField;
        this.publicBox = publicBox;
    }

    public void onClick(final DialogInterface dialog, final int which){
        // The form is built on the UI thread from the values shown at click time, before the busy
        // check. If the manager is busy, the form is simply dropped.
        final List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("name", nameField.getText().toString()));
        nameValuePair.add(new BasicNameValuePair("description", descriptionField.getText().toString()));
        // The checkbox is sent as "1" when checked and "0" when not; the sort order and icon are
        // always sent as the same fixed values.
        nameValuePair.add(new BasicNameValuePair("public", publicBox.isChecked() ? "1" : "0"));
        nameValuePair.add(new BasicNameValuePair("default_sort", "1"));
        nameValuePair.add(new BasicNameValuePair("icon_id", "0"));

        // Only one request may run through the shared manager at a time, so a click during another
        // request is ignored without any message.
        if ( manager.busy ) {
            return;
        }
        manager.busy = true;
        manager.loadingView.show(
                manager.activity.getString(R.string.videolistapiMylistMakeNow),
                false);

        new Thread(new Runnable(){
            public void run(){
                // The token is fetched inside the worker thread, so getPageHash never runs on the
                // UI thread here.
                nameValuePair.add(new BasicNameValuePair("token", NicoidUtils.getPageHash(manager.activity)));
                final String responseBody =
                        NicoidUtils.postRequest(manager.activity, "https://www.nicovideo.jp/api/mylistgroup/add",
                                                    nameValuePair, null);

                // A null body means the request failed. The posted runnable hides the loading
                // view, and busy is cleared here because this path returns before the reset at the
                // end.
                if ( responseBody == null ) {
                    manager.handler.post(new ConnectFailRunnable(manager));
                    manager.busy =  false;
                    return;
                }

                try{
                    final JSONObject json = new JSONObject(responseBody);
                    // A missing status key is treated the same as any value other than "ok", so
                    // both take the error branch.
                    final String status = json.has("status") ? json.getString("status") : null;

                    if ( status != null && status.equals("ok") ) {
                        // 処理が完了
                        manager.handler.post(new Runnable(){
                            public void run(){
                                NicoidUtils.showErrorToast(manager.activity.getString(R.string.videolistapiMylistMakeSuccess), manager.activity);
                                // The current activity is finished before the group list activity
                                // is started, so this screen does not stay beneath the new list.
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
                                // The error object is read on the UI thread from the captured
                                // json. If the error or its description is missing, no toast
                                // appears, but the loading view is still hidden.
                                if ( json.has("error") ) {
                                    try{
                                        JSONObject error = json.getJSONObject("error");
                                        msg = error.has("description") ? error.getString("description") : null;
                                    } catch(JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (msg != null) NicoidUtils.showErrorToast(msg, manager.activity);
                                manager.loadingView.hide();
                            }
                        });
                    }

                } catch (JSONException e){e.printStackTrace(); manager.handler.post(new ConnectFailRunnable(manager));}
                // Reached after the ok branch, the error branch and a parse failure alike, so busy
                // is always released once the result has been posted.
                manager.busy =  false;
            }
        }).start();
    }
}
