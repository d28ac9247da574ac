/*
 * Runs the account actions behind a video screen: adding a video to the default list, picking a
 * list group and adding to it, and adding or removing a favorite user, plus fetching the post key
 * that CommentPostTask needs. Each action checks and sets busy on the calling thread, shows
 * progress through listener, then makes its HTTP request on a new Thread. Results come back
 * through handler, which runs toasts and listener calls on the thread that created this object.
 * Each worker clears busy when it ends. showMyListDialog hands the user's choice to
 * addToMyListGroup through the dialog's add button.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoActions {

  Activity activity = null;
  /**
   * A Handler made with no Looper argument binds to the constructing thread, so this object should
   * be built on the UI thread for the posted toasts and dialogs to run there.
   */
  Handler handler = new Handler();
  /**
   * Null unless assigned; CommentPostTask places it in its HTTP context as the cookie store.
   */
  CookieStore cookieStore = null;
  
  public VideoActions(Activity activity) {
    this.activity = activity;
  }

  /**
   * Null by default; every action calls showProgress on it before starting work, so it must be
   * assigned first.
   */
  com.ralnevex.nicoid.callback.LoadStatusListener listener = null;
  
  /**
   * Cleared by CommentPostTask at the end of each post.
   */
  public boolean commentBusy = false;
  /**
   * Guard shared by the four actions: while it is true, a new call returns at once and does
   * nothing. It is set on the calling thread and cleared on the worker thread on each exit path.
   */
  public boolean busy = false;
  
  /**
   * Fetches the post key for a comment thread. Returns null on a non-200 response or on error,
   * and an empty string when the response carries no key.
   */
  static String fetchPostKey(HttpClient client, HttpContext httpContext, String thread, String blockNo, String acceptLanguage) {  
    
    String key = null;
    
    HttpClient httpClient = null;
    
    try {
      // The request is sent with httpContext, so the caller's cookie store goes along with it.
      httpClient = new DefaultHttpClient();

      // Example: blockNo "12" and thread "345" give block_no=12&thread=345, followed by the fixed
      // device and version parameters.
      final HttpGet request = new HttpGet("http://flapi.nicovideo.jp/api/getpostkey?block_no=" + blockNo + "&thread=" + thread + "&device=1&version=1&yugi=&version_sub=2");
    
      request.setHeader("Accept-Language", acceptLanguage);  
      HttpResponse response = httpClient.execute(request, httpContext);
  
      if(response.getStatusLine().getStatusCode()==200){
        key = "";
        String responseString = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
        
        // The group takes everything after postkey= to the end of the body, excluding only '$'.
        // Because it is anchored at the end, at most one match is found. Example: a body of
        // postkey=ab%2Bc yields the key ab+c after URL decoding.
        Pattern p = Pattern.compile("postkey=([^$]+)$");
        final Matcher m = p.matcher(responseString);

        while (m.find()) {
          key = URLDecoder.decode(m.group(1), "UTF-8");
        }

      }
      
    } catch (Exception e) {
      // Any exception, including a decoding failure after a 200 response, turns the result back
      // into null.
      key = null;
      e.printStackTrace();
    } finally {
      if (httpClient != null) {
        httpClient.getConnectionManager().shutdown();
      }
    }
  
    return key;

  }

  /**
   * Adds itemId to the default list with a form POST carrying the page-hash token. It then reports
   * ok, the server's error description, or a generic failure.
   */
  public final void addToMyList(final String itemId) {
    
    if (busy)
      return;
    busy = true;

    listener.showProgress(activity.getString(R.string.videoapiMyListAdd), false);
    
    Thread thread = new Thread(new Runnable() {
      public void run() {

        List<NameValuePair> objParams = new ArrayList<NameValuePair>();
        objParams.add(new BasicNameValuePair("item_id", itemId));
        objParams.add(new BasicNameValuePair("token", NicoidUtils.getPageHash(activity)));

        String resultString = NicoidUtils.postRequest(activity, "https://www.nicovideo.jp/api/deflist/add", objParams, null);

        // A null result from postRequest is treated as no connection. The toast and hideProgress
        // are posted together, and busy is cleared before returning.
        if (resultString == null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              NicoidUtils.showErrorToast(activity.getString(R.string.videoapiNotConnection), activity);
              listener.hideProgress();
            }
          });
          busy = false;
          return;
        }
        JSONObject responseJson;
        try {
          responseJson = new JSONObject(resultString);
          
          String status = null;
          if (responseJson.has("status"))
            status = responseJson.getString("status");
          // Only the exact status "ok" counts as success; a response without a status field is a
          // failure too.
          if (status != null && status.equals("ok")) {

            handler.post(new Runnable() {
              @Override
              public void run() {
                NicoidUtils.showErrorToast(activity.getString(R.string.videoapiToriMyListAdded), activity);
              }
            });   
            
          } else {
            
            // The error description is read inside the posted Runnable on the UI thread. A missing
            // error object or description falls back to the generic failure text.
            handler.post(new Runnable() {
              @Override
              public void run() {
                String errorString = null;
                if (responseJson.has("error")) {
                  try {
                    JSONObject errorObj = responseJson.getJSONObject("error");
                    if (errorObj.has("description"))
                      errorString = errorObj.getString("description");
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }
                if (errorString != null) {
                  NicoidUtils.showErrorToast(errorString, activity);
                } else {
                  NicoidUtils.showErrorToast(activity.getString(R.string.videoapiMyListAddFail), activity);
                }
              }
            });
            
          }
          
          // Posted after the result toast, and the handler runs posts in order, so progress is
          // hidden after the message is queued.
          handler.post(new Runnable() {
            @Override
            public void run() {
              
              listener.hideProgress();
              
            }
          });   
          
        } catch (JSONException e) {
          // Reached when the body is not valid JSON; the failure toast and hideProgress are posted
          // together.
          e.printStackTrace();
          handler.post(new Runnable() {
            @Override
            public void run() {
              NicoidUtils.showErrorToast(activity.getString(R.string.videoapiMyListAddFail), activity);
              listener.hideProgress();
            }
          });
        }
        
        busy = false;
        
      }
    });
    
    thread.start();
    
  }

  /**
   * マイリストに登録する。
   */
  public final void showMyListDialog(final String itemId) {

    // Here busy covers only the group fetch. It is cleared once the dialog has been posted, which
    // leaves addToMyListGroup free to set it again when the user confirms.
    if (busy)
      return;
    busy = true;

    listener.showProgress(activity.getString(R.string.videoapiGetMyListGroup), false);
    
    Thread thread = new Thread(new Runnable() {
      public void run() {
    
        // マイリスト取得
        String resultString = NicoidUtils.fetchMylistGroups(activity);
    
        if (resultString == null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              NicoidUtils.showErrorToast(activity.getString(R.string.videoapiNotConnection), activity);
              listener.hideProgress();
            }
          });
          busy = false;
          return;
        }
        JSONArray mylistGroupArray = null;
        try {
          // A body that is not JSON or lacks a mylistgroup array leaves the array null. That ends
          // the action with hideProgress only and no message.
          mylistGroupArray = new JSONObject(resultString).getJSONArray("mylistgroup");
        } catch (JSONException e) {
          e.printStackTrace();
        }
    
        if (mylistGroupArray == null) {

          handler.post(new Runnable() {
            @Override
            public void run() {
              // The isFinishing check keeps the listener and the dialog from being used once the
              // activity has begun to close.
              if (!activity.isFinishing())
                listener.hideProgress();
            }
          });   
          
          busy = false;
          return;
        }
    
        final ArrayList<HashMap<String, Object>> mylistGroupList = new ArrayList<HashMap<String, Object>>();
    
        try {
    
          // Each group becomes a map with title, subtitle, id and public. A JSONException on any
          // item ends the loop but keeps the groups already read.
          for (int i = 0; i < mylistGroupArray.length(); i++) {
    
            final HashMap<String, Object> curItem = new HashMap<String, Object>();
            JSONObject item = (JSONObject) mylistGroupArray.get(i);
    
            curItem.put("title", item.getString("name"));
            curItem.put("subtitle", item.getString("description"));
            curItem.put("id", item.getString("id"));
            curItem.put("public", item.getString("public"));
    
            mylistGroupList.add(curItem);
    
          }
    
        } catch (final JSONException ignore) {
        }
    
        handler.post(new Runnable() {
          @Override
          public void run() {
            
            if (!activity.isFinishing()) {

              listener.hideProgress();

              final ArrayList<HashMap<String, Object>> list = mylistGroupList;

              AlertDialog.Builder builder = new AlertDialog.Builder(activity);
              LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              final View view = inflater.inflate(R.layout.dialog_mylist_layout, null, false);
              // A two-element array lets the spinner listener, an inner class, overwrite the
              // chosen id and title. Both stay empty strings if nothing is selected, for example
              // when there are no groups.
              final String[] selectedMylist = new String[] { "", "" };
              ArrayAdapter<String> mylistGroupAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item);
              mylistGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
              for (final HashMap<String, Object> obj : list) {
                // Example: a group named Music with public "1" is shown as Music followed by the
                // videoapiMyListPublic text; any other public value adds nothing.
                mylistGroupAdapter.add(obj.get("title") + ((((String) obj.get("public")).equals("1")) ? activity.getString(R.string.videoapiMyListPublic) : ""));
              }
              final Spinner spinner = (Spinner) view.findViewById(R.id.spinner1);
              spinner.setAdapter(mylistGroupAdapter);
              spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                  // position indexes list directly, because the adapter was filled from list in
                  // the same order.
                  selectedMylist[0] = list.get(position).get("id").toString();
                  selectedMylist[1] = list.get(position).get("title").toString();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
              });
              spinner.setSelection(0);
              final EditText text = (EditText) view.findViewById(R.id.editText1);
              text.setText("");
              text.setHint(activity.getString(R.string.videoapiMyListComment));
              builder.setView(view);
              builder.setPositiveButton(activity.getString(R.string.videoapiMyListAddButton), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Passes the typed note as the description and the chosen title for the success
                  // message; the request itself runs in addToMyListGroup.
                  VideoActions.this.addToMyListGroup(selectedMylist[0], itemId, text.getText().toString(), selectedMylist[1]);
                }
              });
              builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
              });
              AlertDialog aDialog = builder.create();
              aDialog.setCanceledOnTouchOutside(true);
              aDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); // ソフトキーボードを開かせない
              // A zero value with FLAG_DIM_BEHIND as the mask clears the dimming behind the
              // dialog.
              aDialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
              aDialog.show();
              
            }
            
          }
          
        });
        
        // Cleared on the worker right after the dialog is posted, not when the dialog is closed.
        busy = false;

      }
    });      
    thread.start();
    
  }

  /**
   * Adds itemId to group groupId through the list add API, with item_type 0 and the user's note as
   * description. title is used only in the success toast, through String.format.
   */
  private void addToMyListGroup(final String groupId, final String itemId, final String description, final String title) {

    if (busy)
      return;
    busy = true;

    listener.showProgress(activity.getString(R.string.videoapiMyListAdd), false);
    
    Thread thread = new Thread(new Runnable() {
      public void run() {

        List<NameValuePair> objParams = new ArrayList<NameValuePair>();
        objParams.add(new BasicNameValuePair("group_id", groupId));
        objParams.add(new BasicNameValuePair("item_type", "0"));
        objParams.add(new BasicNameValuePair("item_id", itemId));
        objParams.add(new BasicNameValuePair("description", description));
        // The token is read from NicoidUtils.getPageHash on the worker for each request, as in the
        // other actions.
        objParams.add(new BasicNameValuePair("token", NicoidUtils.getPageHash(activity)));

        String resultString = NicoidUtils.postRequest(activity, "https://www.nicovideo.jp/api/mylist/add", objParams, null);

        if (resultString == null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              NicoidUtils.showErrorToast(activity.getString(R.string.videoapiNotConnection), activity);
              listener.hideProgress();
            }
          });
          busy = false;
          return;
        }
        JSONObject responseJson;
        try {
          responseJson = new JSONObject(resultString);
          
          String status = null;
          if (responseJson.has("status"))
            status = responseJson.getString("status");
          // Response handling matches addToMyList; only the success text differs, naming the group
          // through the format string.
          if (status != null && status.equals("ok")) {

            handler.post(new Runnable() {
              @Override
              public void run() {
                NicoidUtils.showErrorToast(String.format(activity.getString(R.string.videoapiMyListAdded), title), activity);
              }
            });   
            
          } else {
            
            handler.post(new Runnable() {
              @Override
              public void run() {
                String errorString = null;
                if (responseJson.has("error")) {
                  try {
                    JSONObject errorObj = responseJson.getJSONObject("error");
                    if (errorObj.has("description"))
                      errorString = errorObj.getString("description");
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }
                if (errorString != null) {
                  NicoidUtils.showErrorToast(errorString, activity);
                } else {
                  NicoidUtils.showErrorToast(activity.getString(R.string.videoapiMyListAddFail), activity);
                }
              }
            });
            
          }
          
          handler.post(new Runnable() {
            @Override
            public void run() {
              
              listener.hideProgress();
              
            }
          });   
          
        } catch (JSONException e) {
          e.printStackTrace();
          handler.post(new Runnable() {
            @Override
            public void run() {
              NicoidUtils.showErrorToast(activity.getString(R.string.videoapiMyListAddFail), activity);
              listener.hideProgress();
            }
          });
        }
        
        busy = false;
        
      }
    });
    
    thread.start();
    
  }

  /**
   * Adds or removes a favorite user through the watchitem API, choosing add or delete from remove.
   * position is used only to tell the listener which row to drop after a removal.
   */
  public final void setFavorite(final String userId, final boolean remove, final int position) {

    if (busy)
      return;
    busy = true;

    if (remove) {
      listener.showProgress(activity.getString(R.string.videoapiUserFavDel), false);
    } else {
      listener.showProgress(activity.getString(R.string.videoapiUserFavAdd), false);
    }
    
    Thread thread = new Thread(new Runnable() {
      public void run() {

        List<NameValuePair> objParams = new ArrayList<NameValuePair>();
        objParams.add(new BasicNameValuePair("item_type", "1"));
        // The delete call names the user in id_list[1][], while the add call uses item_id;
        // item_type is 1 in both.
        if (remove)
          objParams.add(new BasicNameValuePair("id_list[1][]", userId));
        else
          objParams.add(new BasicNameValuePair("item_id", userId));
        objParams.add(new BasicNameValuePair("token", NicoidUtils.getPageHash(activity)));

        // Example: remove=true posts to the watchitem delete path, and remove=false to the
        // watchitem add path.
        String resultString = NicoidUtils.postRequest(activity, "https://www.nicovideo.jp/api/watchitem/" + (remove ? "delete" : "add"), objParams, null);

        if (resultString == null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              NicoidUtils.showErrorToast(activity.getString(R.string.videoapiNotConnection), activity);
              listener.hideProgress();
            }
          });
          busy = false;
          return;
        }
        JSONObject responseJson;
        try {
          responseJson = new JSONObject(resultString);
          
          String status = null;
          if (responseJson.has("status"))
            status = responseJson.getString("status");
          if (status != null && status.equals("ok")) {

            handler.post(new Runnable() {
              @Override
              public void run() {
                // A successful removal updates the list through removeItem(position) and shows no
                // toast; a successful add shows the success text.
                if (remove)
                  listener.removeItem(position);
                else
                  NicoidUtils.showErrorToast(String.format(activity.getString(R.string.videoapiUserFavSuccess)), activity);
              }
            });   
            
          } else {
            
            handler.post(new Runnable() {
              @Override
              public void run() {
                String errorString = null;
                if (responseJson.has("error")) {
                  try {
                    JSONObject errorObj = responseJson.getJSONObject("error");
                    if (errorObj.has("description"))
                      errorString = errorObj.getString("description");
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }
                if (errorString != null) {
                  NicoidUtils.showErrorToast(errorString, activity);
                } else {
                  NicoidUtils.showErrorToast(activity.getString(R.string.videoapiUserFavFail), activity);
                }
              }
            });
            
          }
          
          handler.post(new Runnable() {
            @Override
            public void run() {
              
              listener.hideProgress();
              
            }
          });   
          
        } catch (JSONException e) {
          e.printStackTrace();
          handler.post(new Runnable() {
            @Override
            public void run() {
              NicoidUtils.showErrorToast(activity.getString(R.string.videoapiUserFavFail), activity);
              listener.hideProgress();
            }
          });
        }
        
        // As in the other actions, busy is cleared here after both success and a JSON failure.
        busy = false;
        
      }
    });
    
    thread.start();
    
  }

}
