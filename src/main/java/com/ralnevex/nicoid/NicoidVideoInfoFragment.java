/*
 * Builds a screen of details for one video from the fragment's argument Bundle: title, thumbnail,
 * view/comment/mylist counts, posted time, category or ranking line, uploader name and icon with a
 * favourite button, an HTML description with tappable links, and one button per tag. onCreateView
 * reads the arguments, works out tapType and the site data version, and fills the title area
 * through fillInfoView, which uses the view's tag so each view is filled only once. The thumbnail
 * and the uploader icon load on their own background threads, and the finished bitmaps reach the
 * views on the handler's thread through BitmapUpdater. The host sets listener, infoView, isSide
 * and spaceVisible before the view is created, and they decide which views get filled and which
 * dialog buttons appear.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralnevex.nicoid.callback.PlayerEventListener2;

public class NicoidVideoInfoFragment extends Fragment {
	  private View rootView;
	  private Activity activity;
	  private Bundle arguments;
	  private SharedPreferences preferences;
	  /**
	   * Read from the "taptype" argument and forced to 1 when infoOnly is set; it is handed to
	   * every UrlClickMovementMethod this fragment creates.
	   */
	  private int tapType = 0;
	  /**
	   * Sampled once in onCreateView. It decides whether images are fetched by URL or read from
	   * the local cache by video ID, and whether user details are shown.
	   */
	  private boolean online;
	  /**
	   * A view outside this fragment's own layout. When isSide is set and infoOnly is not,
	   * onCreateView fills it with fillInfoView, so it must be assigned before the view is
	   * created.
	   */
	  public View infoView;
	  PlayerEventListener2 listener = null; // タブ操作などの通知先
	  /**
	   * Created with the no-argument constructor, so it posts to the Looper of the thread that
	   * builds the fragment; the image threads rely on it to touch views on that thread.
	   */
	  private Handler handler = new Handler();  // バックグラウンドからの画像読み込み用
	  private boolean infoOnly; // 情報のみの場合はtapTypeを1にする
	  public boolean isSide = false;  // 横画面ならば最初から情報表示
	  public boolean spaceVisible = false;  // Spaceのレイアウトを表示するか
	  
	  public boolean isReady = false;
	  
	  LinearLayout titleLayout; // タイトル用レイアウト
	  /**
	   * Steers the layout. 0 shows user info with favourite button and rankings; 2 shows a login
	   * notice and user info without favourite; 1 hides user info and the ranking line. Versions 1
	   * and 2 also read the posted time from a different key and format.
	   */
	  private int nicovideoVersion; // ニコニコ動画APIのバージョン
	  /**
	   * Starts as the raw uploader ID, then is replaced by the user video-list URL or a channel
	   * URL. The dialog buttons read the field when clicked, so they see whichever value was
	   * written last.
	   */
	  private String userUrl; // urlクリック用
	  /**
	   * Stays null until onCreateView runs; setSpaceVisible checks for that.
	   */
	  private LinearLayout spaceLayout; // 現状のSpaceのレイアウト取得
	  
	  // リソース画像を指定サイズに拡大縮小してDrawableで返す
	  private Drawable createScaledDrawable(int id,int dp){
		  // The target size is applied to width and height separately, so the aspect ratio is not
		  // kept. For example, a 70x50 source with dp 105 scales by 1.5 and 2.1 into a 105x105
		  // square. The caller passes pixels already converted from dp.
		  Bitmap	src=BitmapFactory.decodeResource(getResources(), id);	
		  	  int width=src.getWidth();
		  	  int height=src.getHeight();
				Matrix matrix =	new Matrix();
				matrix.postScale((float)dp/width,(float)dp/height);
				Bitmap resized=Bitmap.createBitmap(src, 0, 0,width, height, matrix, false);
				Drawable	d= new BitmapDrawable(resized);
				return d;
	  }
	  
	  @Override
	  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflated without a parent, so layout parameters on the root element are not resolved
	    // against the container.
	    rootView = inflater.inflate(R.layout.videoinfo_fragment, null);
	    

	    activity = getActivity();
	    arguments = getArguments();
	    // Checked only here; a later change in connectivity has no effect until the view is
	    // recreated.
	    online = NicoidUtils.isNetworkAvailable(activity);
	    

	    tapType = arguments.getInt("taptype",0);
	    
	    infoOnly = arguments.getBoolean("isInfoOnly", false);
	    isSide = arguments.getBoolean("isSide", false);
	    if(infoOnly) tapType = 1;
	    preferences = PreferenceManager.getDefaultSharedPreferences(activity);

		// The type of "nicovideo_version" in the arguments depends on where the info came from: an
		// int from the site's loader, a numeric string from the offline cache's JSON. A missing
		// value reads as 0; a non-numeric string makes parseInt throw out of onCreateView.
		if(!(arguments.get("nicovideo_version") instanceof String))
			nicovideoVersion = arguments.getInt("nicovideo_version",0);
		else{
	    String versionText = arguments.getString("nicovideo_version");
	    nicovideoVersion = Integer.parseInt(versionText);
		}

	    TextView infoMessageTextView = (TextView) rootView.findViewById(R.id.infomessage);
	    // Only version 2 shows this notice. Link taps in it go through UrlClickMovementMethod,
	    // which receives the listener as it stands at this moment.
	    if(nicovideoVersion == 2){
	    	infoMessageTextView.setVisibility(View.VISIBLE);
	    	infoMessageTextView.setText(Html.fromHtml(activity.getString(R.string.videoinfoInfoMessageNoLogin)));
	    	infoMessageTextView.setLinksClickable(true);  // リンク有効化
	    	infoMessageTextView.setMovementMethod(new UrlClickMovementMethod(activity, listener, tapType));  // タブやブラウザに飛ばす
	    }
	    
	    
	    titleLayout = (LinearLayout) rootView.findViewById(R.id.videoinfotitlelay); // タイトル用レイアウト取得
	    spaceLayout = (LinearLayout) rootView.findViewById(R.id.space);
	    
	    // 横画面どうかで表示非表示判定
	    if(isSide && !infoOnly){ // 横画面では情報ビュー側にタイトル類を表示
	    	// Both infoView and rootView pass through fillInfoView. The title row of rootView is
	    	// hidden because the titles now appear in infoView.
	    	fillInfoView(infoView);
	    	titleLayout.setVisibility(View.GONE);
	    }
	    
	    // The flag may have been set through setSpaceVisible before the layout existed. Only the
	    // visible case is applied here; otherwise the layout keeps its inflated visibility.
	    if(spaceVisible)
	    	spaceLayout.setVisibility(View.VISIBLE);
	    
	        // Runs even when the title row is hidden, so thumbnail, counts and time are always
	        // filled in rootView.
	        fillInfoView(rootView);
	    
	    // Any exception in the user section drops to the catch below, which hides the whole
	    // user-info block rather than leaving it half-filled.
	    try{
	    	// ユーザー情報処理開始
	    	
	    		TextView userNameTextView = (TextView) rootView.findViewById(R.id.username);
	    		// お気に入りボタンの取得
	    		final Button userFavButton = (Button) rootView.findViewById(R.id.userfavbutton);
	    		// ユーザーアイコンの取得
	    		final ImageView userIconImageView = (ImageView) rootView.findViewById(R.id.usericon);
	    		

	        if(nicovideoVersion == 0 || nicovideoVersion == 2){ // ユーザー情報はバージョン0と2のみ表示
	    	    String userNameText = arguments.getString("nickname");
	    	    if(userNameText == null) userNameText = "";
	    	    userNameTextView.setText(userNameText);
	    	    
	    	    // Offline, only the name is shown. The icon, favourite state and dialogs all
	    	    // depend on network data.
	    	    if(online){
	    	    	// お気に入り登録済みならボタン無効化
	    	    	String use = arguments.getString("is_favorited");
	    	    	// The favourite flag arrives as text; only the exact string "true" disables
	    	    	// the button.
	    	    	if(use != null && use.equals("true")){
	    	    		userFavButton.setEnabled(false);
	    	    	}
	    	    	
	    	    	String userIconUrlText = arguments.getString("icon_url");
	    	    	
	    	    	// Without an icon URL, the whole user block is hidden by the else branch
	    	    	// below, name included.
	    	    	if(userIconUrlText != null){
	    	    		// The URL is stored on the view and read back inside the thread, so the
	    	    		// worker loads whatever key the view carries.
	    	    		userIconImageView.setTag(userIconUrlText); // urlを設定
	    	    		
	    	    		// Worker steps: look in the shared bitmap cache, then download a key that
	    	    		// starts with "http" up to three times, or else read a cached .thm file. A
	    	    		// decoded bitmap is posted to the UI thread.
	    	    		new Thread(new Runnable(){
	    	    			@Override
	    	    		    public final void run(){
	    	    				String imgUrl = (String) userIconImageView.getTag(); // URLまたは動画IDを取得
		    	    			// A cached, non-recycled bitmap skips both the download and the
		    	    			// file read.
		    	    			Bitmap bitMap = (Bitmap) ImageLoader2.bitmapCache.get(imgUrl);
		    	    			
		    	    			if(imgUrl.startsWith("http")){ // URLならダウンロード
		    	    				// The loop repeats while there is no usable bitmap. Trace:
		    	    				// attempt 1 fails so i becomes 1, attempt 2 fails so i is 2,
		    	    				// attempt 3 fails so i is 3 and the check breaks. That gives
		    	    				// at most three tries, and none if the cache hit.
		    	    				for (int i=0; bitMap == null || bitMap.isRecycled(); i++) { // 最大3回まで試行
		    	    				    if (i>=3) break; 
		    	    					
		    	    					try
		    	    				    {
		    	    				        // 通信
		    	    				        byte[] imageBytes = null;
		    	    				        HttpURLConnection connection = null;
		    	    				        URL uri = new URL(imgUrl);
		    	    				        connection   = (HttpURLConnection) uri.openConnection();
		    	    				        connection.setRequestMethod("GET");
		    	    				        connection.setInstanceFollowRedirects(true);
		    	    				        connection.setRequestProperty("Accept-Language", "jp");
		    	    				        // This 5-second limit covers only setting up the
		    	    				        // connection; running out of it throws the
		    	    				        // SocketTimeoutException caught below.
		    	    				        connection.setConnectTimeout(5000);
		    	    				        connection.connect();
		    	    				        BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
		    	    				        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    	    				        try
		    	    				        {
		    	    				            // A non-200 reply leaves the bitmap null, so the
		    	    				            // loop tries again.
		    	    				            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
		    	    				            {
		    	    				                byte[] buf = new byte[4096];
		    	    				                int bytesRead = -1;
		    	    				                while((bytesRead = bis.read(buf)) != -1) {
		    	    				                    try
		    	    				                    {
		    	    				                        baos.write(buf, 0, bytesRead);
		    	    				                    }
		    	    				                    catch (Exception e)
		    	    				                    {
		    	    				                        e.printStackTrace();
		    	    				                        break;
		    	    				                    }
		    	    				                }
		    	    				                imageBytes = baos.toByteArray();
		    	    				                BitmapFactory.Options options = new BitmapFactory.Options();
		    	    				                // RGB_565 uses 2 bytes per pixel and no alpha, so a
		    	    				                // 96x96 icon takes 18,432 bytes instead of 36,864
		    	    				                // with ARGB_8888.
		    	    				                options.inPreferredConfig = Bitmap.Config.RGB_565;
		    	    				                // decodeByteArray returns null for bytes it cannot
		    	    				                // decode, which also sends the loop round again.
		    	    				                bitMap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
		    	    				            }
		    	    				            else
		    	    				            {
		    	    				                bitMap = null;
		    	    				            }
		    	    				        }
		    	    				        finally
		    	    				        {
		    	    				           // Closed in finally so both streams are released
		    	    				           // even when reading or decoding throws.
		    	    				           baos.close();
		    	    				           bis.close();
		    	    				        }
		    	    				    }
		    	    				    catch (SocketTimeoutException e)
		    	    				    {
		    	    				    	e.printStackTrace();
		    	    				        bitMap = null;
		    	    				    }
		    	    				    catch (Exception e)
		    	    				    {
		    	    				    	e.printStackTrace();
		    	    				        bitMap = null;
		    	    				    }
		    	    				}
		    	    			} else{ // URLでなければ動画IDとしてキャッシュから読み込む
									
		    	    				 if (bitMap == null || bitMap.isRecycled()) {
		    	    						try{
		    	    							// The file is named after the key plus ".thm" under
		    	    							// the app cache folder. Key "sm9" looks for
		    	    							// nicoid/nicoid_cache/sm9.thm there.
		    	    							String searchString = VideoCache.getCacheDir(activity) + "/nicoid/nicoid_cache/"; // 動画IDから検索
		    	    					    	String searchFileName = imgUrl +".thm";
		    	    					    	String path = searchString;
		    	    					    	File imgFile = new File(path+searchFileName); // 動画IDから画像ファイル検索
		    	    					    	// 存在しなければ何もしない
		    	    					    	if (!imgFile.exists()) { 
		    	    					    		// This returns from run(), so nothing is posted and
		    	    					    		// the view keeps its current image.
		    	    					    		return ;
		    	    					    	}
		    	    					    	
		    	    					    	FileInputStream fis = new FileInputStream(imgFile);
		    	    					    	bitMap = BitmapFactory.decodeStream(fis);
		    	    							}catch (Exception e) {
		    	    								e.printStackTrace();
		    	    							}
		    	    					}
		    	    				}
		    	    				
		    	    	    	
		    	    				 // Views may only be changed on the UI thread, so the bitmap
		    	    				 // is handed over through the handler.
		    	    				 if (bitMap != null) {
		    	    					handler.post(new BitmapUpdater(bitMap, userIconImageView));
		    	    				 }
		    	    	    		
		    	    		}
	    	    		}).start();
	    	    
	    	    	// 動画ユーザーボタン表示処理
	        		final AlertDialog.Builder userVideoListDialog = new AlertDialog.Builder(activity);
	        		
	        		// Copied to a final local for the inner listeners; the field userUrl is
	        		// rewritten below.
	        		final String userUrlText = arguments.getString("videoUserId");
	        		userUrl = userUrlText;
	    	    // Only version 0 gets the favourite button and the clickable user block. Version 2
	    	    // shows just the name and icon.
	    	    if(nicovideoVersion == 0){
    	    		if(userUrl != null){
    	    			// The favourite button appears only when an uploader ID exists. Channel
    	    			// videos, which have no ID, never show it.
    	    			userFavButton.setVisibility(View.VISIBLE);
    	    			final String favUserName = userNameText;
	    	        	userFavButton.setOnClickListener(new View.OnClickListener() {

	    				     @Override
	    				     public void onClick(View v) {
	    				    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    				    	//ダイアログに表示するメッセージを指定
	    	    					builder.setMessage(String.format(activity.getString(R.string.videoinfoInfoUserFav), favUserName));
	    	    					//肯定ボタンの文字列と、ボタンをクリックした場合のイベントリスナーを登録
	    	    					builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
	    	    						@Override
	    	    						public void onClick(DialogInterface dialog, int which) {
	    	    							// With a host listener, the favourite goes through it.
	    	    							// Otherwise, in info-only mode, the activity is cast
	    	    							// to NicoidVideoInfoActivity, so that host is assumed,
	    	    							// and its online and logged-in flags are checked
	    	    							// first. The button is then disabled whichever path
	    	    							// ran.
	    	    							if(listener != null){
	    	    								listener.addFavoriteUser(userUrlText);
	    	    							} else if(infoOnly){
	    	            							NicoidVideoInfoActivity infoActivity = (NicoidVideoInfoActivity) activity;
	    	            						        if(!infoActivity.online) {
	    	            						        	NicoidUtils.showErrorToast(infoActivity.getString(R.string.playerOffline), infoActivity);
	    	            						        }else if(!infoActivity.loggedIn){
	    	            						        	NicoidUtils.showErrorToast(infoActivity.getString(R.string.playerNotLogin), infoActivity);
	    	            						        }else{
	    	            						        	infoActivity.videoActions.setFavorite(userUrlText, false, 0);
	    	            						        }
	    	    							}
	    	    							// ボタン無効化する
    	    								userFavButton.setEnabled(false);
	    	    						}
	    	    					});
	    	    					//否定ボタンの文字列と、ボタンをクリックした場合のイベントリスナーを登録
	    	    					builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
	    	    						// The dialog closes on its own after a button press, so
	    	    						// this listener needs no body.
	    	    						@Override
	    	    						public void onClick(DialogInterface dialog, int which) {
	    	    						}
	    	    					});
	    	    					//ダイアログを作成
	    	    					AlertDialog alertDialog = builder.create();
	    	    					//外部領域をタッチしたらダイアログを閉じる
	    	    					alertDialog.setCanceledOnTouchOutside(true);
	    	    					//背景を暗くしない
	    	    					alertDialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    	    					//上記で作成・設定したダイアログを表示
	    	    					alertDialog.show();
	    					     }
	    					    });
	    	        	
			    	// For example, ID 12345 becomes the nicovideo user page for 12345 ending in
			    	// "/video"; both buttons below open this value.
			    	userUrl = "http://www.nicovideo.jp/user/"+ userUrlText +"/video";
			    	
					// The new-tab choice exists only when a host listener can open tabs.
					if(listener != null){
						userVideoListDialog.setPositiveButton(activity.getString(R.string.videoinfoInfoNewTab), new DialogInterface.OnClickListener() {
						    //リストボタンのリスナー
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						    	listener.openTab(userUrl, favUserName, 2);
						    }
						});
					}
						// Opens the list in NicoidUserVideoListActivity by explicit class name,
						// passing the URL as the intent data.
						userVideoListDialog.setNegativeButton(activity.getString(R.string.videoinfoInfoNewActivity), new DialogInterface.OnClickListener() {
					    //リストボタンのリスナー
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	Uri uri = Uri.parse(userUrl);
					    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					    	intent.setClassName("com.ralnevex.nicoid",
						    		"com.ralnevex.nicoid.NicoidUserVideoListActivity");
					    	activity.startActivity(intent);
					    }
					});
					
    	    	// 投稿者IDが無い場合はチャンネル動画のURLを使用
    				} else{
    					
				    	// Without an uploader ID, the channel's video URL is used, and the site's
				    	// top page if even that is missing.
				    	userUrl = arguments.getString("channelVideoURL");
				    	if(userUrl == null){
				    		userUrl = "http://www.nicovideo.jp/";
				    	}
						
				    	userVideoListDialog.setNegativeButton(activity.getString(R.string.videoinfoInfoNewActivity), new DialogInterface.OnClickListener() {
						    //リストボタンのリスナー
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						    	Uri uri = Uri.parse(userUrl);
						    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						    	// No class is set, so the system picks which app handles the URL.
						    	activity.startActivity(intent);
						    }
						});
    				}
					
					// The dialog text shows the URL that its buttons will open.
					userVideoListDialog.setMessage(userUrl);
					
	    	    RelativeLayout userInfoBaseLayout = (RelativeLayout) rootView.findViewById(R.id.userinfo);
	    	    userInfoBaseLayout.setOnClickListener(new View.OnClickListener() {
			    	@Override
			    	public void onClick(View v) {
			    		// Each tap makes a new dialog from the same builder, so the buttons set
			    		// above stay in place.
			    		AlertDialog alertDialog = userVideoListDialog.create();
				    	//外部領域をタッチしたらダイアログを閉じる
				    	alertDialog.setCanceledOnTouchOutside(true);
				    	//背景を暗くしない
				    	alertDialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				    	//上記で作成・設定したダイアログを表示
				    	alertDialog.show();
					    }
					});
        	    	// Setting a listener makes this area clickable, so taps on it are used up here
        	    	// instead of reaching the view behind it.
        	    	LinearLayout userFavBaseLayout = (LinearLayout) rootView.findViewById(R.id.userfavlay);
					userFavBaseLayout.setOnClickListener(new View.OnClickListener() {
					     @Override
					     public void onClick(View v) {
					    	// クリックだけ有効にしてなにもしない枠を作る
					     }
				    });
	    	    }
	    	    	} else{
	    	    		// アイコンが無ければユーザー情報全体の非表示
	    	    		RelativeLayout userInfoBaseLayout = (RelativeLayout) rootView.findViewById(R.id.userinfo);
	    	    		// Reached when online but no icon URL was given.
	    	    		userInfoBaseLayout.setVisibility(View.GONE);
	    	    	}
	    	    } else{
	    	    	// Offline only the name is shown. INVISIBLE, unlike GONE, keeps the icon's
	    	    	// space in the layout.
	    	    	userIconImageView.setVisibility(View.INVISIBLE);
	    	    }
	    	    	
	    }else{
	    	// ユーザー情報全体の非表示
	    	RelativeLayout userInfoBaseLayout = (RelativeLayout) rootView.findViewById(R.id.userinfo);					
    		// Version 1, or any version other than 0 and 2, shows no user block.
    		userInfoBaseLayout.setVisibility(View.GONE);
	    } 
	    		  
		    	} 
	        catch (Exception e) {  // ユーザー情報読み込み失敗
    	    	// A failure anywhere in the user section hides the whole block; the description
    	    	// and tags below still load.
    	    	RelativeLayout userInfoBaseLayout = (RelativeLayout) rootView.findViewById(R.id.userinfo);					
        		userInfoBaseLayout.setVisibility(View.GONE);
        		e.printStackTrace();
    	    } 
	    // An exception here, from JSON parsing or encoding for example, stops any further tags
	    // from being added; buttons already added stay.
	    try{
	    	// 概要表示の処理
		    TextView descriptionTextView = (TextView) rootView.findViewById(R.id.description);
		    try{ // 情報が取得出来なかった場合は空のまま
			    String descriptionTextText = arguments.getString("description_original");
			    descriptionTextView.setText(Html.fromHtml(descriptionTextText));
		        descriptionTextView.setLinksClickable(true);  // リンク有効化
		        // Link taps in the description are sent through UrlClickMovementMethod, which uses
		        // the listener and tapType.
		        descriptionTextView.setMovementMethod(new UrlClickMovementMethod(activity, listener, tapType));  // ダイアログ処理のため
		    	} catch (Exception e) { }
	    	// タグの表示処理
		    final LinearLayout tagListBaseLayout = (LinearLayout) rootView.findViewById(R.id.taglist);
	        // On a screen with a density of 2.0, 35 dp becomes 70 px, so both dictionary icons
	        // become 70x70.
	        final int tagSize = NicoidUtils.dpToPx(35, activity);  // アイコンサイズ35dpからピクセルに変換
	        final Drawable dicIcon = createScaledDrawable(R.drawable.dicon, tagSize);  // アイコンサイズ設定にしたがいアイコン画像を取得
	        final Drawable dicOffIcon = createScaledDrawable(R.drawable.dicoff, tagSize);
	        // The tags arrive as a JSON array string of objects holding "tag" and an optional
	        // boolean "dic".
	        String tagListTextText = arguments.getString("tagList");
	        if(tagListTextText != null){
	        	final JSONArray jArray = new JSONArray(tagListTextText);  // タグはJSON文字列で保持しているため、一旦JSONを経由
	        	for(int i = 0; i < jArray.length(); i++){
	        		// タグの情報保持
		        	final JSONObject obj = (JSONObject) jArray.get(i);
		        	// The tag text is HTML-decoded before use, so "R&amp;B" becomes "R&B".
		        	// URLEncoder then turns that into "R%26B" for the long-press link, with spaces
		        	// becoming '+'.
		        	final String tagText = Html.fromHtml(obj.getString("tag")).toString();  // タグテキスト
		        	final String encoded = URLEncoder.encode(tagText, "UTF-8");
		        	Button button = new Button(activity);  // タグボタンの配置
		        	button.setBackgroundResource(R.drawable.btn_default_holo_light);
		        	// If "dic" is present and true, the tag shows the dictionary icon; if it is
		        	// missing or false, it shows the off icon.
		        	button.setCompoundDrawablesWithIntrinsicBounds(null, null,
		        		obj.has("dic") && obj.getBoolean("dic") ? dicIcon : dicOffIcon, null);
			        button.setCompoundDrawablePadding(10);
			        // setAllCaps exists only from API 14; turning it off keeps the tag's own
			        // letter case on the button.
			        if(NicoidUtils.getSdkVersion() >= 14) button.setAllCaps(false);
			        button.setText(tagText);
			        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);  // テキスト位置を左へ寄せる
			        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			        button.setTextColor(Color.BLACK);
			        button.setLayoutParams(new LinearLayout.LayoutParams(
		                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
		        	));
			        button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// タップされたタグの処理
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							// Matches any tag that contains nm, sm or so followed by digits. The
							// leading reluctant group finds the first such place, so "foo sm12
							// sm34" counts as a video tag.
							boolean isWatch = tagText.matches("^.*?(nm|sm|so)([0-9]+).*?$");
							// 動画IDを含むタグ
							if(isWatch){
								// Keeps only the prefix and digits. "foo sm12abc" yields "sm12",
								// because the digit group stops at the first non-digit.
								String videoid = tagText.replaceAll("^.*?(nm|sm|so)([0-9]+).*?$", "$1$2");
								Uri uri = Uri.parse("http://www.nicovideo.jp/watch/" + videoid);
						    	// One intent serves both buttons; each sets its target class just
						    	// before starting it.
						    	final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								// The ID is only letters and digits, so using it as a regex
								// matches it literally; "sm12" is shown as bold "sm12" inside the
								// tag text.
								builder.setMessage(Html.fromHtml(tagText.replaceAll(videoid, "<b>" + videoid + "</b>")));
						    	builder.setPositiveButton(activity.getString(R.string.videoinfoPlay), new DialogInterface.OnClickListener() {
		    						@Override
		    						public void onClick(DialogInterface dialog, int which) {
								    	intent.setClassName("com.ralnevex.nicoid",
									    		"com.ralnevex.nicoid.NicoidVideoActivity");
								    	activity.startActivity(intent);
		    						}
		    					});
			    				builder.setNegativeButton(activity.getString(R.string.videoinfoVideoInfo), new DialogInterface.OnClickListener() {
		    						@Override
		    						public void onClick(DialogInterface dialog, int which) {
								    	intent.setClassName("com.ralnevex.nicoid",
									    		"com.ralnevex.nicoid.NicoidVideoInfoActivity");
								    	activity.startActivity(intent);
		    						}
		    					});
							} else{
								// An ordinary tag: open it in a new tab or search for it.
								builder.setMessage(tagText);
								builder.setPositiveButton(activity.getString(R.string.videoinfoInfoNewTab), new DialogInterface.OnClickListener() {
									//リストボタンのリスナー
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// This button is only reachable when the dialog is shown,
										// and for a non-video tag that needs a listener, so
										// listener is set here.
										listener.openTab(tagText, tagText, 4);
									}
								});
								builder.setNegativeButton(activity.getString(R.string.videoinfoInfoNewActivity)/*同じタグ*/, new DialogInterface.OnClickListener() {
	    							@Override
	    							public void onClick(DialogInterface dialog, int which) {
								    	// Runs a tag search using the saved sort, date and time
								    	// choices, each defaulting to 0 when not stored.
								    	Uri uri =
								    			Uri.parse(NicoidUtils.buildSearchQuery(new int[] {
										    		1,
										    		preferences.getInt("search_Sort", 0),
										    		preferences.getInt("search_Date", 0),
										    		preferences.getInt("search_Time", 0)
										    		},
										    		tagText)); // タグ用の検索処理なので
								    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								    	intent.setClassName("com.ralnevex.nicoid",
									    		"com.ralnevex.nicoid.NicoidVideoListActivity");
								    	activity.startActivity(intent);
	    							}
	    						});
							}
							// The single | evaluates both sides but gives the same result as
							// listener != null || isWatch. With a listener, the dialog is shown.
							// Without one, a video-ID tag still gets the play/info dialog, and a
							// plain tag goes straight to the search list.
							if(listener != null | (listener == null && isWatch)){
								AlertDialog alertDialog = builder.create();
								alertDialog.setCanceledOnTouchOutside(true);
								// setFlags with value 0 and the FLAG_DIM_BEHIND mask clears that
								// flag, so the screen behind is not darkened.
								alertDialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
								alertDialog.show();		
							} else{
								// 同じタグの場合その段階で遷移すればいいのでダイアログを表示しない
								Uri uri =
								Uri.parse(NicoidUtils.buildSearchQuery(new int[] {
									    		1,
									    		preferences.getInt("search_Sort", 0),
									    		preferences.getInt("search_Date", 0),
									    		preferences.getInt("search_Time", 0)
									    		},
									    		tagText));
								// Same search intent as the dialog's second button, started at
								// once.
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								intent.setClassName("com.ralnevex.nicoid",
									    "com.ralnevex.nicoid.NicoidVideoListActivity");
								activity.startActivity(intent);
						    }
						}
			        });
			            // A long press offers the tag's encyclopedia page, built from the
			            // URL-encoded tag text.
			            button.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage(String.format(activity.getString(R.string.videoinfoInfoEncyclopedia), tagText));
							//ボタンの文字列と、ボタンをクリックした場合のイベントリスナーを登録
							builder.setNegativeButton(activity.getString(R.string.videoinfoInfoNewActivity), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								    	Uri uri = Uri.parse("http://dic.nicovideo.jp/a/" + encoded);
								    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								    	activity.startActivity(intent);
								}
							});
							AlertDialog alertDialog = builder.create();
							//外部領域をタッチしたらダイアログを閉じる
							alertDialog.setCanceledOnTouchOutside(true);
							//背景を暗くしない
							alertDialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							//上記で作成・設定したダイアログを表示
							alertDialog.show();
							// Returning true consumes the long press, so the tap listener does
							// not also run when the finger lifts.
							return true;
						}	            	
		            });
			        // Buttons are added in array order, so the tags appear as stored.
			        tagListBaseLayout.addView(button);
	        	}
	        }
	        
	    } catch(Exception e){
	    	// Only logged; the layout is returned with whatever was filled before the failure.
	    	e.printStackTrace();
	    }
		
		return rootView;
		  }

	// タイトルや投稿情報をViewに表示する
	public final void fillInfoView(View originalView){

	    // A null tag means the view is not filled yet. The tag is set to true before any work, so
	    // a second call on the same view, from onCreateView and a host for example, does nothing.
	    if((Boolean) originalView.getTag() == null){ // 未処理の時のみ処理開始

			
		    originalView.setTag(true); // 処理済みフラグのセット
		    LinearLayout buttonLayout = (LinearLayout) originalView.findViewById(R.id.buttonlay);
		    // The button row is hidden while filling and shown again at the end. Each step below
		    // catches its own exceptions, so one bad field does not stop the rest or the final
		    // re-show.
		    buttonLayout.setVisibility(View.GONE);
		    final TextView titleTextView = (TextView) originalView.findViewById(R.id.title);
		    titleTextView.setTextColor(Color.BLACK); // 黒に設定
		    final ImageView thumbImageView = (ImageView) originalView.findViewById(R.id.thumbnail);
		    final TextView statusTextView = (TextView) originalView.findViewById(R.id.status);
		    final TextView rankingTextView = (TextView) originalView.findViewById(R.id.ranking);
		    final TextView timeTextView = (TextView) originalView.findViewById(R.id.time);
		    try {
		    	// サムネイル画像URL
		    	String thumbImageUrlText = arguments.getString("thumbImage");
		    	// Without a thumbnail URL no image is loaded at all, even from the offline cache.
		    	if(thumbImageUrlText != null) {
		    		
		    		// Online, the thumbnail is fetched by URL. Offline, the video ID is stored, so
		    		// the worker below reads the cached .thm file instead.
		    		if(online)
		    			thumbImageView.setTag(thumbImageUrlText);
		    		else
		    			thumbImageView.setTag(arguments.getString("videoId"));
		    		// Same loading steps as the user icon: cache lookup, up to three downloads for
		    		// an "http" key, otherwise the cached .thm file for the video ID.
		    		new Thread(new Runnable(){
		    			@Override
		    		    public final void run(){
		    				String imgUrl = (String) thumbImageView.getTag(); // URLまたは動画IDを取得
			    			Bitmap bitMap = (Bitmap) ImageLoader2.bitmapCache.get(imgUrl);
			    			
			    			if(imgUrl.startsWith("http")){ // URLならダウンロード
			    				for (int i=0; bitMap == null || bitMap.isRecycled(); i++) { // 最大3回まで試行
			    				    if (i>=3) break; 
			    					
			    					try
			    				    {
			    				        // 通信
			    				        byte[] imageBytes = null;
			    				        HttpURLConnection connection = null;
			    				        URL uri = new URL(imgUrl);
			    				        connection   = (HttpURLConnection) uri.openConnection();
			    				        connection.setRequestMethod("GET");
			    				        connection.setInstanceFollowRedirects(true);
			    				        connection.setRequestProperty("Accept-Language", "jp");
			    				        connection.setConnectTimeout(5000);
			    				        connection.connect();
			    				        BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
			    				        ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    				        try
			    				        {
			    				            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			    				            {
			    				                byte[] buf = new byte[4096];
			    				                int bytesRead = -1;
			    				                while((bytesRead = bis.read(buf)) != -1) {
			    				                    try
			    				                    {
			    				                        baos.write(buf, 0, bytesRead);
			    				                    }
			    				                    catch (Exception e)
			    				                    {
			    				                        e.printStackTrace();
			    				                        break;
			    				                    }
			    				                }
			    				                imageBytes = baos.toByteArray();
			    				                BitmapFactory.Options options = new BitmapFactory.Options();
			    				                options.inPreferredConfig = Bitmap.Config.RGB_565;
			    				                bitMap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
			    				            }
			    				            else
			    				            {
			    				                bitMap = null;
			    				            }
			    				        }
			    				        finally
			    				        {
			    				           baos.close();
			    				           bis.close();
			    				        }
			    				    }
			    				    catch (SocketTimeoutException e)
			    				    {
			    				    	e.printStackTrace();
			    				        bitMap = null;
			    				    }
			    				    catch (Exception e)
			    				    {
			    				    	e.printStackTrace();
			    				        bitMap = null;
			    				    }
			    				}
			    			} else{ // URLでなければ動画IDとしてキャッシュから読み込む
								
			    				 if (bitMap == null || bitMap.isRecycled()) {
			    						try{
			    							String searchString = VideoCache.getCacheDir(activity) + "/nicoid/nicoid_cache/"; // 動画IDから検索
			    					    	String searchFileName = imgUrl +".thm";
			    					    	String path = searchString;
			    					    	File imgFile = new File(path+searchFileName); // 動画IDから画像ファイル検索
			    					    	// 存在しなければ何もしない
			    					    	if (!imgFile.exists()) { 
			    					    		// A missing cache file leaves the thumbnail as
			    					    		// inflated.
			    					    		return ;
			    					    	}
			    					    	
			    					    	FileInputStream fis = new FileInputStream(imgFile);
			    					    	bitMap = BitmapFactory.decodeStream(fis);
			    							}catch (Exception e) {
			    								e.printStackTrace();
			    							}
			    					}
			    				}
			    				
			    	    	
			    				 if (bitMap != null) {
			    					// Posted through the handler because the worker may not touch
			    					// the view itself.
			    					handler.post(new BitmapUpdater(bitMap, thumbImageView));
			    				 }
			    	    		
			    		}
		    		}).start();
		    }
		    
		    } catch (Exception e) {
		    }
		    try {
		    	String categoryText = arguments.getString("category");
		    	// The literal text "null" is treated like a missing category.
		    	if(categoryText != null && categoryText.equals("null")) categoryText = null;
		    	if(categoryText != null) {
		    		// Version 0 shows yesterday's and the highest category rank, with "null" shown
		    		// as out of ranking. If either key is missing, equals throws and the catch
		    		// leaves the ranking text unset.
		    		if(nicovideoVersion == 0){
		    			String yesterdayRankVideoText = arguments.getString("yesterday_rank");  // 昨日のカテゴリーランキング
		        		yesterdayRankVideoText = !yesterdayRankVideoText.equals("null")
		        			? String.format(activity.getString(R.string.videoinfoRank), yesterdayRankVideoText)
		        			:  activity.getString(R.string.videoinfoRankOut);
		        		String highestRankVideoText = arguments.getString("highest_rank");  // 最高カテゴリーランキング
		        		highestRankVideoText = !highestRankVideoText.equals("null")
		        			? String.format(activity.getString(R.string.videoinfoRank), highestRankVideoText)
		        			:  activity.getString(R.string.videoinfoRankOut);
		    			categoryText = String.format(
		        			activity.getString(R.string.videoinfoRankText), categoryText, yesterdayRankVideoText, highestRankVideoText);
		    		}else
		        		categoryText = String.format(activity.getString(R.string.videoinfoCategoryText), categoryText);
		    	} else {
		    		categoryText = activity.getString(R.string.videoinfoCategoryNoSet);
		    		}
		    	
		    		// Version 1 always shows an empty ranking line, whatever text was built.
		    		rankingTextView.setText(Html.fromHtml(nicovideoVersion != 1 ? categoryText : ""));
		    	} catch (Exception e) { }

		    try {
		        String videoTitleText = arguments.getString("videoTitle");
		        titleTextView.setText(Html.fromHtml(videoTitleText));
		    } catch (Exception e) {
		        // Any failure while reading or setting the title shows this fixed text.
		        titleTextView.setText("タイトルの取得に失敗");
		    }

		    try {
		        // Counts are parsed as int and formatted with the default locale's grouping, so
		        // "1234567" shows as "1,234,567" in English. A missing, non-numeric or
		        // out-of-int-range value throws, and the whole status line is cleared.
		        String viewCountText = NumberFormat.getNumberInstance().format(Integer.parseInt(arguments.getString("viewCount")));  // 再生数
		        String commentCountText = NumberFormat.getNumberInstance().format(Integer.parseInt(arguments.getString("commentCount")));  // コメント数
		        String mylistCountText = NumberFormat.getNumberInstance().format(Integer.parseInt(arguments.getString("mylistCount")));  // マイリスト登録数
		        statusTextView.setText(Html.fromHtml(String.format(activity.getString(R.string.videoinfoInfoStatusText), viewCountText, commentCountText, mylistCountText)));
		    } catch (Exception e) {
		        statusTextView.setText(Html.fromHtml(""));
		    }

		    try {
		    	String postedAtText;
		    	SimpleDateFormat format;
		    	// Versions 1 and 2 read the "first_retrieve" key in ISO form with a zone offset;
		    	// other versions read "postedAt" in slash form.
		    	if(nicovideoVersion == 1 || nicovideoVersion == 2){
		    		postedAtText = "first_retrieve";
		    		format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ");
		    	}else{
		    		postedAtText = "postedAt";
		    		format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		    	}
		    	
		    	// The display pattern comes from resources, so it can change with the app's
		    	// language.
		    	SimpleDateFormat dateFormat = new SimpleDateFormat(activity.getString(R.string.dateFormat));
		    	// 投稿日時をパースして表示用の形式に変換
		    	Date postedDate = format.parse(arguments.getString(postedAtText), new ParsePosition(0));
		        // parse with a ParsePosition returns null instead of throwing when the text does
		        // not match, and formatting null then throws. In that case, or when the key is
		        // missing, the catch leaves the time empty.
		        timeTextView.setText(Html.fromHtml(String.format(activity.getString(R.string.videoinfoInfoPostedTime), dateFormat.format(postedDate))));
		    } catch (Exception e) {
		        timeTextView.setText("");
		    }
			
		    buttonLayout.setVisibility(View.VISIBLE);
		    }
	    }
	
	/**
	 * Safe to call before or after onCreateView. Before it, only the flag is kept for onCreateView
	 * to apply; after it, the layout switches between VISIBLE and GONE at once.
	 */
	public final void setSpaceVisible(boolean visible){
		this.spaceVisible = visible; // レイアウト生成前ならフラグだけ保持
		if(spaceLayout != null){
			if(visible)
				spaceLayout.setVisibility(View.VISIBLE);
			else
				spaceLayout.setVisibility(View.GONE);
		}
	}
	
	  /**
	   * バックグラウンドから画像を渡してUIスレッドで画像を適用する。
	   */
	  final class BitmapUpdater implements Runnable {
	    Bitmap bitmap;
	    ImageView imageView;

	    BitmapUpdater(Bitmap bitmap , ImageView image) {
	      this.bitmap = bitmap;
	      this.imageView = image;
	    }

	    @Override
	    public final void run() {
	      // Also forces the view visible, whatever visibility the layout or earlier code gave it.
	      imageView.setImageBitmap(bitmap);
	      imageView.setVisibility(View.VISIBLE);
	    }
	  }
	  
}
