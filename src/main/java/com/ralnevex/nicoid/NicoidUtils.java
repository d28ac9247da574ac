/*
 * Holds the app's static helpers. They log in to the nicovideo.jp account service and keep the
 * session cookies, send POST requests that carry those cookies, and build search query strings and
 * the search dialog. They also store watch history as a JSON file, prepare continuous-play lists,
 * show a banner ad unless an in-app purchase removed it, and offer a comment-command picker
 * dialog. Cookies go from a login POST into the static cookieStore, are saved as a "name=value; "
 * string under the "save_cookie" preference, and are parsed back and checked against the my-page
 * before reuse. Most state lives in static fields, so every caller in the process shares one
 * value.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.cookie.SetCookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BasicExpiresHandler;
import org.apache.http.impl.cookie.BasicMaxAgeHandler;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NicoidUtils{
	static int lastStatus = -1;
	//クッキーストア
	static CookieStore cookieStore = null;
	//sdkバージョン
	static int sdkVersion = 0;
	//広告の有無
	static Boolean adRemoved = null;
	/**
	 * Set when the billing service connects and cleared when it disconnects; loadBannerAd unbinds
	 * once it has read the purchases, so this is only briefly non-null.
	 */
	static IInAppBillingService billingService;
	//連続再生のリスト位置
	private static int playlistposition = 0;
	//連続再生リスト
	private static ArrayList<VideoItem> playlist =new ArrayList<VideoItem>();
	static Boolean adCheckedFlag = null;
	//デバイスタイプ
	static Boolean tabletCache = null;

	//マイページのハッシュと取得時刻
	static long hashTimestamp = 0;
	/**
	 * Filled by isSessionValid from the my-page source, with hashTimestamp set at the same moment;
	 * getPageHash treats a value older than 30 minutes as stale.
	 */
	static String pageHash = null;
	//画面の密度
	static Float density = null;
	//2段階認証URL
	static String mfaUrl = null;

	//バージョン取得
	public static int getSdkVersion(){
		try{
		// 0 means not read yet, and the value is then cached. A failed read stores -1, which also
		// stays cached, because the lookup only reruns while the value is 0.
		if(sdkVersion==0){
			sdkVersion =  Build.VERSION.SDK_INT;
		}}catch(Exception e){
			sdkVersion = -1;
		}
		return sdkVersion;
	}
	//dpをpxに
	public static int dpToPx(int dp, Context context) {
		  // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: 3 dp
		  // at density 1.5 gives 4.5 + 0.5 = 5 px rather than 4. Density comes from getDensity, so
		  // the first context seen fixes it for the whole process.
		  return (int)(dp*getDensity(context)+0.5f);
	}
	
	//dipをpxに
	public static int dipToPx(int dip, DisplayMetrics metrics) {
  		// Unlike dpToPx this truncates toward zero and uses the caller's metrics instead of the
  		// cached density.
  		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
	}
	
	//標準のテキストサイズ(15sp)
	public static int defaultTextSizePx(DisplayMetrics metrics) {
  		// SP units follow the user's font scale: at density 2 and font scale 1.0, 15 sp becomes 30
  		// px.
  		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,metrics );
	}
	
	//2段階認証対応版ニコニコログイン
	@SuppressWarnings("deprecation")
	public static int loginNiconico(String mail, String pass, boolean hasOneTimePassword, final String oneTimePassword, String deviceName, Context c){

		// Returns 0 on failure or empty input and 1 when a user_session or
		// mfa_trusted_device_token cookie was received. It returns 2 when the first response holds
		// a form action and no one-time password was sent, so the caller should ask for one and
		// call again with hasOneTimePassword set.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		int result = 0;
		//ログイン失敗
		if(mail == null || pass == null){
			return 0;
		}else if(mail.length() == 0 || pass.length() == 0){
			return 0;
		}

		// Clears the shared session first, so a failed login leaves no cookies in memory; the
		// persisted save_cookie preference is only overwritten on success.
		cookieStore = null;
		// The context's cookie store is null here, so cookies received by both requests go into
		// the client's own default store, which is why they are read back through
		// httpClient.getCookieStore() below.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// ローカルのコンテキストを作る
		HttpContext localContext = new BasicHttpContext();
		// ローカルのコンテキストにCookieStoreを設定
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		// Cookie設定を緩める（ダミーCookieを受け入れる）
		httpClient.getCookieSpecs().register("lenient", new CookieSpecFactory() {
			@Override
			public CookieSpec newInstance(HttpParams params) {
				// Each parse gets a fresh NicoCookieSpec, whose handlers ignore expires and pin
				// max-age cookies to .nicovideo.jp and path /.
				return new NicoCookieSpec();
			}
		});
		// 設定したCookie設定を適用する
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, "lenient");
	
		// Postメソッド
		final HttpPost httpRequest = new HttpPost("https://account.nicovideo.jp/api/v1/login?site=niconico");

		// ヘッダー設定
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Windows");
		// The user agent sits on the client parameters and so covers both the login and the OTP
		// POST, while this Accept-Language header is only on the first request.
		httpRequest.setHeader("Accept-Language", "ja-jp");

		// フォームデータ
		final List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		// nvps holds the first-step credentials; the account API takes the mail address or phone
		// number in mail_tel.
		nvps.add(new BasicNameValuePair("mail_tel", mail));
		nvps.add(new BasicNameValuePair("password", pass));
		
		// Second-step form: the one-time password, a flag asking that this device be trusted, and
		// the device name shown for it.
		final List<NameValuePair> nvps2 = new ArrayList<NameValuePair>(3);
		nvps2.add(new BasicNameValuePair("otp", oneTimePassword));
		nvps2.add(new BasicNameValuePair("is_mfa_trusted_device", "true"));
		nvps2.add(new BasicNameValuePair("device_name", deviceName));

		try {
			// フォームデータをセット
			httpRequest.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			// リクエスト実行
			final HttpResponse response = httpClient.execute(httpRequest, localContext);
			//取得したクッキー
			List<Cookie> cooks = httpClient.getCookieStore().getCookies();
			//2段階認証チェック
			byte[] res = EntityUtils.toByteArray(response.getEntity());
			// The body is decoded as UTF-8 only so it can be searched for a form action.
			String resp = new String(res, "UTF-8");

			Pattern p = Pattern.compile("<form action=\"([^\"]+)\"", Pattern.DOTALL);
		    Matcher m = p.matcher(resp);
			if (m.find()) {
				mfaUrl = "https://account.nicovideo.jp"+m.group(1);
			}
			//2段階認証をする場合ワンタイムパスワードを送信
			if(hasOneTimePassword){
			  // Posts the OTP with the same client and context, so the first step's cookies go
			  // along; the response body is ignored and only the refreshed cookie list matters.
			  HttpPost httpRequest2 = new HttpPost(mfaUrl);
			  httpRequest2.setEntity(new UrlEncodedFormEntity(nvps2, "UTF-8"));
			  //リクエスト実行
			  httpClient.execute(httpRequest2, localContext);
			  cooks = httpClient.getCookieStore().getCookies();
			  //2段階認証済みフラグ
			  mfaUrl=null;
			}
			//2段階認証が必要な場合
			if(mfaUrl!=null){
				// 2 tells the caller to prompt for the one-time password; no cookies are saved in
				// this branch.
				result = 2;
			}else{
				// Only the session and trusted-device cookies are copied, so every other cookie
				// the server set is dropped.
				CookieStore cookieStore2 = new BasicCookieStore();

				boolean loginSuccess = false;

				// Either cookie counts as success, so a trusted-device token alone also gives
				// result 1.
				for(int i=0; i< cooks.size(); i++){
					if(cooks.get(i).getName().equals("user_session")){
						loginSuccess = true;
						cookieStore2.addCookie(cooks.get(i));
						result = 1;
					}
					//トークン取得
					if(cooks.get(i).getName().equals("mfa_trusted_device_token")){
						loginSuccess = true;
						result = 1;
						cookieStore2.addCookie(cooks.get(i));
					}
				}
				if(loginSuccess){
					
					// Publishes the new store for getCookieStore and postRequest and persists it
					// in the string form that parseCookies reads back.
					cookieStore = cookieStore2;

					final SharedPreferences.Editor editor = pref.edit();
					editor.putString("save_cookie", cookiesToString(cookieStore));
					// commit writes synchronously, so the cookie string is stored before this
					// method returns.
					editor.commit();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after a caught exception as well, so the connections are always released.
		httpClient.getConnectionManager().shutdown();
		return result;
	}

	//履歴を保存・更新
	@SuppressWarnings({ "resource"})
	private static int saveHistory(JSONArray histData, Context context){
		try {
			// History lives in history.json in the nicoid folder of VideoCache's cache directory;
			// mkdir creates only that last folder level.
			File hist= new File(VideoCache.getCacheDir(context) +"/nicoid/");
			if (!hist.exists()) {
				hist.mkdir();
			}
			// Append is false, so the whole array replaces the file each time and callers must
			// pass the full list. Returns 1 on success and 0 when any step throws.
			FileOutputStream out = new FileOutputStream(new File(VideoCache.getCacheDir(context) +"/nicoid/", "history.json"), false);
			OutputStreamWriter os = new OutputStreamWriter(out, "UTF-8");
			BufferedWriter writer = new BufferedWriter(os);
			writer.write(histData.toString());
			writer.flush();
			writer.close();
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	//履歴を追加
	public static int addToHistory(JSONObject param, Context context){
		//内部文書の履歴読み込み
		JSONArray histData = loadHistory(context);
		try{
			JSONArray tmpData = new JSONArray();
			int histDataLen=histData.length();
			int hitIndex =-1;
			//100件に限定
			for(int i=0; histDataLen > i; i++){
				// Looks only at the last 100 entries: with 150 entries, 150-100-i<0 holds only for
				// i from 51 to 149. That keeps 99 old entries, so with the new one appended at
				// most 100 remain.
				if(histDataLen-100-i<0){
					JSONObject data = (JSONObject)histData.get(i);
					// Both objects must carry a String videourl; a missing key or another type
					// throws, and the method returns 0 without saving.
					String paramUrl=(String) param.get("videourl");
					String histUrl=(String) data.get("videourl");
					// A match is dropped from its old place and param is appended at the end
					// instead, so the latest view is always last. Its viewCount continues from the
					// old entry, or becomes 1 if the old entry had none.
					if(paramUrl.equals(histUrl)){
						hitIndex = i;
						int viewCount = 1;
						if(data.has("viewCount")){
							viewCount = data.getInt("viewCount");
							viewCount++;
						}
						param.put("viewCount", viewCount);
					}else{
						tmpData.put(data);
					}
				}
			}
			// For a repeat, viewCount was already set on param inside the loop; a new URL starts
			// at 1.
			if(hitIndex != -1){
				tmpData.put(param);
			}else{
				param.put("viewCount", 1);
				tmpData.put(param);
			}

			//履歴を保存
			saveHistory(tmpData, context);
			// saveHistory's own 0 or 1 is not checked, so 1 here only means the list was built.
			return 1;
		}catch(Exception e){
			e.printStackTrace();
		}
		return 0;
	}

	//ダイアログ表示
	public static AlertDialog showDialog(AlertDialog.Builder builder){
		AlertDialog dialog= builder.create();
		// A tap outside closes the dialog; the shown dialog is returned so the caller can dismiss
		// it later.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return dialog;
	}

	public static ActionBar prepareActionBar(ActionBar actionBar){
		if(actionBar!=null)actionBar.show();
		return actionBar;
	}
	
	//広告を読み込む
	public static AdView loadBannerAd(final Activity activity, LinearLayout adView, SharedPreferences pref) {
		// adRemoved has three states: null means not checked yet, and only then are preferences
		// and billing read; once it is set, later calls go straight to isAdRemoved. Returns the
		// new AdView, or null when no ad is placed.
		try {
			//課金状態の確認中は広告を表示しない
			boolean remaInApp = false;
			if (adRemoved == null) {
				if (pref == null) pref = PreferenceManager.getDefaultSharedPreferences(activity);
				// The rma flag decides whether a purchase check is needed at all; without it
				// adRemoved becomes false and the ad is shown at once.
				if (pref.getBoolean("rma", false)) {
					// remaInApp makes this call return null, so no ad appears while the
					// asynchronous check runs; the check's result only affects later calls.
					remaInApp = true;
					//アプリ内課金確認
					if (adRemoved == null) {
						// Set to false before binding, so another call during the check does not
						// bind again; onServiceConnected raises it to true if the purchase is
						// found.
						adRemoved = false;
						ServiceConnection mServiceConn = new ServiceConnection() {
							@Override
							public final void onServiceConnected(ComponentName name, IBinder service) {
								billingService = IInAppBillingService.Stub.asInterface(service);
								//アイテム情報読み込み
								try {
									// Billing API version 3, item type inapp, null continuation
									// token, so only the first page of purchases is read.
									Bundle restored = billingService.getPurchases(3, activity.getPackageName(), "inapp", null);
									int response = restored.getInt("RESPONSE_CODE");
									// RESPONSE_CODE 0 is billing success; any other code leaves
									// adRemoved false.
									if (response == 0) {
										//購入済みアイテム項目
										final ArrayList<String> ownedSkus = restored
												.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
										//購入済みアイテム情報
										final ArrayList<String> purchaseDataList = restored
												.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
										// The item and data lists are parallel, so index i gives
										// the SKU of purchase i; the nicoid_remove_ad SKU turns
										// ads off.
										for (int i = 0; i < purchaseDataList.size(); ++i) {
											if (ownedSkus.get(i).equals("nicoid_remove_ad")) {
												adRemoved = true;
											}
										}
									}
								    new StringBuilder().append(adRemoved);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (billingService != null) {
									// One query per bind: the connection is released from inside
									// the callback instead of being kept.
									activity.unbindService(this);
								}
							}

							@Override
							public final void onServiceDisconnected(ComponentName name) {
								billingService = null;
							}
						};
						// Naming the package makes the intent explicit, which bindService requires
						// on newer Android versions.
						Intent serviceIntent = new Intent(
								"com.android.vending.billing.InAppBillingService.BIND");
						serviceIntent.setPackage("com.android.vending");
						activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
					}
				} else {
					adRemoved = false;
				}
			}
			//アプリ内課金済みのため
			if (isAdRemoved() || remaInApp) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//広告サイズ設定
		AdSize adSize = AdSize.BANNER;
		
		// The container is made visible and sized to full width and 50 dp tall, the height of the
		// standard BANNER size.
		adView.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams adLayout =adView.getLayoutParams();
		//サイズを設定
		adLayout.height = dpToPx(50, activity);
		adLayout.width = LinearLayout.LayoutParams.MATCH_PARENT;
		adView.setLayoutParams(adLayout);

		// A new AdView is added to the container on every call and returned to the caller.
		AdView tmp = new AdView(activity);
		tmp.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		tmp.setAdSize(adSize);
		adView.addView(tmp);
		// Requestを作成
		AdRequest	adRequest = new AdRequest.Builder().build();
		// 実際にAdViewに読み込ませる
		tmp.loadAd(adRequest);
		return tmp;
	}
	
	//時間を「分:秒」表記でフォーマット
  	public static CharSequence formatTime(int allSec) {
  		// Minutes are not carried into hours: 125 s gives "02:05" and 3700 s gives "61:40".
  		return String.format("%1$02d:%2$02d", allSec / 60, allSec % 60);
  	}

  	/**
  	 * Returns the UTF-8 body of a POST. It returns null when no cookie store can be had or the
  	 * status is not 200, and an empty string when an exception stops the request. A null cookies
  	 * argument loads the saved session through getCookieStore, which may log in over the network,
  	 * so this must not run on the main thread.
  	 */
  	public static String postRequest(Context context, String url, List<NameValuePair> params, CookieStore cookies) {
		String result = null;
		if (cookies == null) {
			cookies = NicoidUtils.getCookieStore(context);
		}
		if (cookies == null) return null;

		// Starting from "" lets callers tell a failed request (empty) from a missing session or a
		// bad status (null).
		result = "";

		DefaultHttpClient httpClient = new DefaultHttpClient();
		// ローカルのコンテキストを作る
		HttpContext localContext = new BasicHttpContext();
		// ローカルのコンテキストにCookieStoreを設定
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookies);
		//接続タイムアウト 
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		// Waits up to 13 s to connect and up to 10 s between reads.
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 13000);

		// Postメソッド
		HttpPost httpRequest = new HttpPost(url);

		// ヘッダー設定
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Windows");

		try {
			// A null params list sends a POST without a body, as fetchMylistGroups does.
			if (params != null) {
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}

			// リクエスト実行
			HttpResponse response =httpClient.execute(httpRequest, localContext);
			//読み込み失敗
			if(response.getStatusLine().getStatusCode() !=200){
				return null;
			}
			//レスポンス保持
			byte[] res;
			res = EntityUtils.toByteArray(response.getEntity());
			//API結果を文字列に入れる
			result =  new String(res,"UTF-8");

		} catch (Exception e) {
			e.printStackTrace();
		}
		httpClient.getConnectionManager().shutdown();
		return result;
  	}

	/**
	 * Each value goes through JSONObject.put, so a key whose value put rejects is logged and
	 * skipped while the others remain.
	 */
	public static String bundleToJson(Bundle bundle) {
		JSONObject obj = new JSONObject();
		for (String key : bundle.keySet()) {
			try {
				obj.put(key, bundle.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return obj.toString();
	}

	/**
	 * Writes "name=value; " for every cookie, trailing separator included: cookies a=1 and b=2
	 * give "a=1; b=2; ". The same string serves as a Cookie header value and as the stored form
	 * for parseCookies. Domain, path and expiry are lost, and a null store gives an empty string.
	 */
	public static String cookiesToString(CookieStore cookieStore) {
		String saveCookieText="";
		if (cookieStore == null) return saveCookieText;

		List<Cookie> cooks = cookieStore.getCookies();

		//クッキーを文字列に変換
		for(int i = 0; cooks.size()>i; i++){
			Cookie clientcook = cooks.get(i);
			saveCookieText = saveCookieText + clientcook.getName()+"="+clientcook.getValue()+"; ";
		}
		return saveCookieText;
	}

	//動画取得URLの条件最適化
	public static String buildSearchQuery(int[] option,String searchVar){
		// option holds four indexes in the order of the search dialog's spinners: [0] 0 for word
		// and 1 for tag search, [1] sort, [2] upload-date range, [3] length range. The result is
		// "search:" followed by a JSON object with query, type, sort_by, order and filters. If
		// anything throws, only the bare "search:" prefix is returned.
		String sort = null;
		String order = null;
		String query = "search:";

		try{
			// Even indexes sort descending and odd ones ascending; 14 has no ascending pair, and
			// any index outside 0 to 14 gives empty sort and order strings.
			switch(option[1]){
				//新着コメ
				case 0:sort="last_comment_time";order="desc";break;
				case 1:sort="last_comment_time";order="asc";break;
				//再生数
				case 2:sort="view_counter";order="desc";break;
				case 3:sort="view_counter";order="asc";break;
				//コメント数
				case 4:sort="comment_counter";order="desc";break;
				case 5:sort="comment_counter";order="asc";break;
				//マイリス
				case 6:sort="mylist_counter";order="desc";break;
				case 7:sort="mylist_counter";order="asc";break;
				//投稿日時
				case 8:sort="start_time";order="desc";break;
				case 9:sort="start_time";order="asc";break;
				//動画の時間
				case 10:sort="length_seconds";order="desc";break;
				case 11:sort="length_seconds";order="asc";break;
				//hot
				case 12:sort="_hot";order="desc";break;
				case 13:sort="_hot";order="asc";break;
				//トレンド
				case 14:sort="_popular2";order="desc";break;

				default:sort="";order="";break;
			}
			//期間の指定
			JSONObject term1 = new JSONObject();
			// Dates are formatted in the device's default time zone with no zone marker.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");;

			long nowTime = System.currentTimeMillis();

			// Index 0 or any unknown value leaves term1 empty; it is only added to filters when
			// option[2] is above 0.
			switch(option[2]){
				//全体
				case 0:break;
				//１日
				case 1:;
					// One day is 86,400,000 ms and a week 604,800,000 ms; both fit in an int.
					Date mDate1 = new Date(nowTime - (1000*60*60*24));
					term1.put("field", "start_time");
					term1.put("type", "range");
					term1.put("from", sdf.format(mDate1).toString());
					term1.put("include_lower", true);
					break;
				//1週間
				case 2:;
					Date mDate2 = new Date(nowTime - (1000*60*60*24*7));
					term1.put("field", "start_time");
					term1.put("type", "range");
					term1.put("from", sdf.format(mDate2).toString());
					term1.put("include_lower", true);
					break;
				//1か月
				case 3:;
					// Thirty days is 2,592,000,000 ms, more than an int holds, so the first factor
					// is a long.
					Date mDate3 = new Date(nowTime - (1000L*60*60*24*30));
					term1.put("field", "start_time");
					term1.put("type", "range");
					term1.put("from", sdf.format(mDate3).toString());
					term1.put("include_lower", true);
					break;
			}
			//時間の指定
			JSONObject term2 = new JSONObject();
			switch(option[3]){
			//全体
				case 0:break;
				//５分
				case 1:;
					// Short means 0 to 300 s inclusive, five minutes or less; the long case below
					// means 1200 s (20 minutes) or more, with no upper bound.
					term2.put("field", "length_seconds");
					term2.put("type", "range");
					term2.put("from", 0);
					term2.put("to", 300);
					term2.put("include_lower", true);
					term2.put("include_upper", true);
					break;
				//20分
				case 2:;
					term2.put("field", "length_seconds");
					term2.put("type", "range");
					term2.put("from", 1200);
					term2.put("include_lower", true);
					break;
			}

			JSONArray filtersArr = new JSONArray();
			// Date filter first, then length; a positive index with no matching case still adds an
			// empty object.
			if(option[2]>0)filtersArr.put(term1);
			if(option[3]>0)filtersArr.put(term2);


			String searchType = "search";
			// Any value other than 1 searches by word.
			if(option[0] == 1){
				searchType = "tag";
			}

			JSONObject json = new JSONObject();
			json.put("query",  searchVar);
			json.put("type",  searchType);
			json.put("sort_by", sort);
			json.put("order",  order);
			json.put("filters",  filtersArr);

			// Hot sorts add an option block that ranks by mylist count over the 24 hours ending
			// now.
			if(option[1] == 12 | option[1] ==13){
				JSONObject opt = new JSONObject();
				opt.put("hot_field", "mylist_counter");
				opt.put("hot_from", sdf.format(new Date(nowTime - (1000*60*60*24))).toString());
				opt.put("hot_to",   sdf.format(new Date(nowTime)).toString());
				json.put("option", opt);
			}
			// For the word cat and option {1,2,0,0}, the result is "search:" plus an object with
			// query cat, type tag, sort_by view_counter, order desc and an empty filters array.
			query="search:"+json.toString();
		}catch(Exception e){
			e.printStackTrace();
		}
		return query;
	}

	//クッキーを文字列からCookieStoreに変換
	public static CookieStore parseCookies(String saveCookieText){
		// Reverses cookiesToString: each "name=value; " piece becomes a cookie for .nicovideo.jp
		// and path /, whatever its original domain. A final pair without the trailing "; " is not
		// matched, so input must follow that exact format; an empty string gives an empty store.
		CookieStore cookieStore = new BasicCookieStore();
		//文字列からクッキーを復元
		Pattern p = Pattern.compile("([^=]+)=([^;]*); ", Pattern.DOTALL);
	    Matcher m = p.matcher(saveCookieText);
		while (m.find()) {
			BasicClientCookie c=new BasicClientCookie(m.group(1), m.group(2));
			c.setDomain(".nicovideo.jp");
			c.setPath("/");
			c.setAttribute(org.apache.http.cookie.ClientCookie.DOMAIN_ATTR, ".nicovideo.jp"); // httpclient 4.5 matches the domain only with it
			cookieStore.addCookie(c);
		}
		return cookieStore;
	}
	//ニコニコ動画にログイン
	@SuppressWarnings("deprecation")
	private static CookieStore loginAndGetCookies(String id, String pass){
		//ログイン失敗
		if(id == null || pass == null){
			// Missing credentials return null rather than the current shared store.
			return null;
		}else if(id.length() == 0 || pass.length() == 0){
			return null;
		}

		// The same login POST as loginNiconico, but with no two-step branch, no result code and no
		// preference write; getCookieStore persists the result. The current shared store is placed
		// on the context.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// ローカルのコンテキストを作る
		HttpContext localContext = new BasicHttpContext();
		// ローカルのコンテキストにCookieStoreを設定
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		// Cookie設定を緩める（ダミーCookieを受け入れる）
		httpClient.getCookieSpecs().register("lenient", new CookieSpecFactory() {
			@Override
			public CookieSpec newInstance(HttpParams params) {
				return new NicoCookieSpec();
			}
		});
		// 設定したCookie設定を適用する
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, "lenient");

		// Postメソッド
		final HttpPost httpRequest = new HttpPost("https://account.nicovideo.jp/api/v1/login?site=niconico");

		// ヘッダー設定
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Windows");
		httpRequest.setHeader("Accept-Language", "ja-jp");

		// フォームデータ
		final List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
		nvps.add(new BasicNameValuePair("mail_tel", id));
		nvps.add(new BasicNameValuePair("password", pass));

		try {
			// フォームデータをセット
			httpRequest.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			// リクエスト実行
			final HttpResponse response = httpClient.execute(httpRequest, localContext);
			//取得したクッキー
			List<Cookie> cooks = httpClient.getCookieStore().getCookies();
			//結果
			byte[] res = EntityUtils.toByteArray(response.getEntity());

			new String(res,"UTF-8");

			CookieStore cookieStore2 = new BasicCookieStore();

			boolean loginSuccess = false;

			for(int i=0; i< cooks.size(); i++){
				if(cooks.get(i).getName().equals("user_session")){
					loginSuccess = true;
					cookieStore2.addCookie(cooks.get(i));
				}
				//トークン取得
				if(cooks.get(i).getName().equals("mfa_trusted_device_token")){
					loginSuccess = true;
					cookieStore2.addCookie(cooks.get(i));
				}
			}
			if(loginSuccess){
				// Success replaces the shared store with one that holds only the session and
				// trusted-device cookies.
				cookieStore = cookieStore2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		httpClient.getConnectionManager().shutdown();
		//ログインに失敗した場合もそれまでのクッキーストアを返す
		return cookieStore;
	}

	//連続再生の設定ダイアログ
	public static void showContinuousPlayDialog(final Context context, final SharedPreferences pref, int currentMode){
		// The three labels map to modes 0, 1 and 2, which putPlaylistExtras treats as normal,
		// reversed and shuffled order.
		final String[] items = {context.getString(R.string.videolistContinuousPlayMode0),context.getString(R.string.videolistContinuousPlayMode1),context.getString(R.string.videolistContinuousPlayMode2)};
		final SharedPreferences.Editor edit = pref.edit();
		new AlertDialog.Builder(context)
		.setSingleChoiceItems(items, currentMode,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// The choice is saved and also copied to
						// NicoidVideoListActivity.continuousPlayMode, so putPlaylistExtras sees it
						// without reading preferences; the close button only dismisses.
						edit.putInt("continuous_play_mode", which);
						edit.commit();
						NicoidVideoListActivity.continuousPlayMode = which;
						dialog.dismiss();
					}
				})
	.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	})
	.show();
	}

	//検索パラメータの検索語を入れて検索ダイアログを開く
	public static void openSearchFromUrl(Context context, String parameter){
		String defSearchWord = null;
		// matches must fit the whole string, so any parameter that starts with "search:" and has
		// at least one more character qualifies. replaceAll then removes every "search:"
		// occurrence before the rest is parsed as JSON. Any other parameter, or a parse failure,
		// opens the dialog with an empty box.
		if(parameter.matches("search:.+?")){
			try {
				JSONObject json = new JSONObject(parameter.replaceAll("search:", ""));
				defSearchWord = json.getString("query");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		showSearchDialog(context, defSearchWord);
	}

	//連続再生のリストを保存
	public  static void putPlaylistExtras(Intent i, final ArrayList<VideoItem> values, int position){
		// Defaults to copy mode, so the continuous-play ordering is applied.
		putPlaylistExtras(i, values, position, true);
	}

	  //連続再生リストを参照もしくはコピー
	  @SuppressWarnings("unchecked")
	  public static void putPlaylistExtras(Intent i, final ArrayList<VideoItem> values, int position, boolean copy){
		  // Reads the mode chosen in showContinuousPlayDialog; with copy false, the order and
		  // position are kept as given. The list never travels in the intent: it goes into the
		  // static playlist that getPlaylist reads back, and only the position and a
		  // continuous-play flag become extras.
		  int mode = NicoidVideoListActivity.continuousPlayMode;
		  if(values!=null){

			  // A shallow clone, so reordering never touches the caller's list; the items
			  // themselves are copied below.
			  ArrayList<VideoItem> retvideoList = (ArrayList<VideoItem>) values.clone();
			  if(copy){
				//シャッフル再生
				if(mode==2 ){
					//現在再生中の動画
					VideoItem tmp = retvideoList.get(position);
					retvideoList.remove(position);
					Collections.shuffle(retvideoList);
					retvideoList.add(0, tmp);
					position=0;
				//逆順再生
				}else if(mode==1 ){
					Collections.reverse(retvideoList);
					// Reversing mirrors the index: with five items, position 1 becomes 5-1-1 = 3,
					// still the same video.
					position = retvideoList.size()-1-position;
				}
			}
				// Each item goes through the VideoItem copy constructor, so later edits to the
				// caller's items do not reach the playlist.
				playlist = new ArrayList<VideoItem>();
				for(VideoItem item : retvideoList){
					playlist.add(new VideoItem(item));
				}
		  }
          // When values is null the previous playlist stays, and only the position is replaced.
          playlistposition = position;
          i.putExtra("playlistposition", position);
          i.putExtra("isContinuousPlay", true);
	}

	  public static boolean isAdRemoved(){
		  // An unchecked (null) state counts as not removed.
		  if(adRemoved!=null){
			  return adRemoved.booleanValue();
		  }
		  return false;
	  }
	  
	  public static void setAdRemoved(Boolean checked){
		  // Passing null makes the next loadBannerAd run the purchase check again.
		  adRemoved = checked;
	  }

	public static void showToast(String errorLog, int showLength, Context context) {
		Toast toast = Toast.makeText(context, errorLog , showLength);
		// Centered vertically instead of the default position near the bottom.
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}

	//クリップボードにコピー
	@SuppressWarnings("deprecation")
	public static void copyToClipboard(String value, Context context){
		// API level 11 brought android.content.ClipboardManager; older devices use the text-only
		// android.text version.
		if(getSdkVersion() >= 11){
			ClipboardManager cm =
					(ClipboardManager) context.getSystemService(
							Context.CLIPBOARD_SERVICE );
			ClipData cd = new ClipData(
					"data", 
					new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN },
					new ClipData.Item(value) );cm.setPrimaryClip(cd);
		}else{
			android.text.ClipboardManager cm = (android.text.ClipboardManager)
					context.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(value);
		}
		// The copied text is repeated in the toast after a newline.
		NicoidUtils.showToast(context.getString(R.string.copySuccess)+":\n"+value, Toast.LENGTH_SHORT, context);
	}
	
	//タブレット表示
	public static boolean isTabletDisplayMode(Context context){
		// If either resource flag is true, the display_mode preference decides, defaulting to "1"
		// when is_tablet is set and "0" otherwise. Any stored value other than "0" enables tablet
		// mode; with both flags false it is always off.
		boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
		boolean isIcsTablet = context.getResources().getBoolean(R.bool.ics_is_tablet);

		if(isTablet | isIcsTablet){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String displayMode = pref.getString("display_mode", isTablet?"1":"0");
			if(!displayMode.equals("0")){
				return true;
			}
		}
		return false;
	}

	//再生モード確認
	public static boolean isPlayModeEnabled(Context context, SharedPreferences pref){
		if(pref==null)pref =PreferenceManager.getDefaultSharedPreferences(context);
		// Only the value "1" enables it; the default "0" and any other value disable it.
		String playMode = pref.getString("play_mode", "0");
		if (playMode.equals("1")) return true;
		return false;
	}

    /**
     * Needs a non-empty mail and password and the nologin flag stored as false. nologin defaults
     * to true, so a device that never set it counts as logged out.
     */
    public static boolean hasSavedLogin(SharedPreferences pref) {
		String mail = pref.getString("login_mail", null);
		String pass = pref.getString("login_pass", null);

//そもそもlogin情報があるか確認
		if(mail == null || pass == null){
			return false;
		}else if(mail.length() == 0 || pass.length() == 0){
			return false;
		}

			if(pref.getBoolean("nologin", true)==true){
				return false;
			}else{
				return true;
		}
    }

	
	
	//画面の向きの設定値を対応付け
	public static int mapDisplayOption(String option){
		// Maps the orientation preference: "0" sensor, "1" user, "2" portrait, "3" landscape,
		// using the sensor-driven variants from API level 9. Any other string returns 0, which is
		// the value of SCREEN_ORIENTATION_LANDSCAPE, and a null option throws.
		if(option.equals("0")){
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		}else if(option.equals("1")){
			return ActivityInfo.SCREEN_ORIENTATION_USER;
		}else if(option.equals("2")){
			if(getSdkVersion() >= 9){
				return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			}else{
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}else if(option.equals("3")){
			if(getSdkVersion() >= 9){
				return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			}else{
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
		return 0;
	}
	
	//動画検索
	public static void showSearchDialog(final Context context, String defaultValue){
		// The dialog edits a copy of the last saved options in the option array, and each spinner
		// writes its position into it. Only a submitted search writes the array back to
		// preferences along with the word. Both Enter and the Search button then add the word to
		// the tab-separated search_Word history and open NicoidVideoListActivity with the query
		// from buildSearchQuery.
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The index order must match buildSearchQuery: type, sort, date, length.
		final int[] option = {
				pref.getInt("search_Type", 0),
				pref.getInt("search_Sort", 0),
				pref.getInt("search_Date", 0),
				pref.getInt("search_Time", 0)
		};


				//検索ダイアログのレイアウト
				View searchLayout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.dialog_search_layout, null,false);
				searchLayout.setBackgroundResource(R.color.theme_dialog_background);

				//オプション項目（検索種別）
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				adapter.add(context.getString(R.string.wordSearch));
				adapter.add(context.getString(R.string.tagSearch));
				Spinner spinner1 = (Spinner)searchLayout.findViewById(R.id.spinner1);
				spinner1.setAdapter(adapter);
				spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
						option[0] = position;
					}
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				spinner1.setSelection(option[0]);



				//オプション項目（並び順）
				ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item);
				adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// These 14 labels must stay in step with sort cases 0 to 13 in buildSearchQuery
				// and with the list in getSearchSummary.
				adapter2.add(context.getString(R.string.sortNewestComment));
				adapter2.add(context.getString(R.string.sortOldestComment));
				adapter2.add(context.getString(R.string.sortMostViewed));
				adapter2.add(context.getString(R.string.sortLeastViewed));
				adapter2.add(context.getString(R.string.sortMostComment));
				adapter2.add(context.getString(R.string.sortLeastComment));
				adapter2.add(context.getString(R.string.sortMostMyListed));
				adapter2.add(context.getString(R.string.sortLeastMyListed));
				adapter2.add(context.getString(R.string.sortNewestUploaded));
				adapter2.add(context.getString(R.string.sortOldestUploaded));
				adapter2.add(context.getString(R.string.sortLongestDuration));
				adapter2.add(context.getString(R.string.sortShortestDuration));
				adapter2.add(context.getString(R.string.sortHotDesc));
				adapter2.add(context.getString(R.string.sortHotAsc));

				Spinner spinner2 = (Spinner)searchLayout.findViewById(R.id.spinner2);
				spinner2.setAdapter(adapter2);
				spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
						option[1] = position;
					}
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				spinner2.setSelection(option[1]);

				//オプション項目（投稿日）
				ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item);
				adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// Positions 0 to 3 match the date cases in buildSearchQuery: none, 24 hours, one
				// week, one month.
				adapter3.add(context.getString(R.string.searchoptionNoPreference));
				adapter3.add(context.getString(R.string.searchoptionUploadDate24h));
				adapter3.add(context.getString(R.string.searchoptionUploadDate1w));
				adapter3.add(context.getString(R.string.searchoptionUploadDate1m));

				Spinner spinner3 = (Spinner)searchLayout.findViewById(R.id.spinner3);
				spinner3.setAdapter(adapter3);
				spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
						option[2] = position;
					}
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				spinner3.setSelection(option[2]);

				//オプション項目（再生時間）
				ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item);
				adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// Positions 0 to 2 match the length cases: none, up to 5 minutes, 20 minutes or
				// more.
				adapter4.add(context.getString(R.string.searchoptionNoPreference));
				adapter4.add(context.getString(R.string.searchoptionLengthShort));
				adapter4.add(context.getString(R.string.searchoptionLengthLong));

				Spinner spinner4 = (Spinner)searchLayout.findViewById(R.id.spinner4);
				spinner4.setAdapter(adapter4);
				spinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
						option[3] = position;
					}
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				spinner4.setSelection(option[3]);

				final SharedPreferences.Editor editor = pref.edit();

				final EditText eText = (EditText) searchLayout.findViewById(R.id.editText1);
				eText.setInputType(InputType.TYPE_CLASS_TEXT);
				eText.setText(defaultValue==null?"":defaultValue);
				eText.setHint(context.getString(R.string.search));
				eText.setGravity(Gravity.CENTER_VERTICAL);
				eText.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean keyAction = false;

						//Enterキーが押された場合
						if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
							String word = eText.getText().toString();
							if(word.length()==0){
								//検索ワード未入力
								showErrorToast(context.getString(R.string.wordNoInput),context);
							}else{
								//検索ワード保存
								try{
									editor.putInt("search_Type",option[0]);
									editor.putInt("search_Sort",option[1]);
									editor.putInt("search_Date",option[2]);
									editor.putInt("search_Time",option[3]);

									// The new word goes first, followed by up to 30 older entries
									// minus any copy of the same word, so a repeated search moves
									// to the top. An empty history splits into one empty string,
									// which only adds a trailing tab that split drops later.
									String[] words = pref.getString("search_Word", "").split("\t");
									int maxHistory = 30;
									int maxLength = words.length<maxHistory?words.length:maxHistory;
									String savedWord = word+"\t";
									for(int i=0;maxLength >i;i++){
										//同じワードは保存しない
										if(!word.equals(words[i])){
											savedWord += words[i]+"\t";
										}
									}

									editor.putString("search_Word", savedWord);
									editor.commit();

									String str = buildSearchQuery(option,word);

									Uri uri = Uri.parse(str);



									// The query string travels as the intent's data Uri, and the
									// target activity is named explicitly; this key path leaves
									// the dialog open.
									Intent intent  = new Intent(Intent.ACTION_VIEW,  uri);
											intent.setClassName("com.ralnevex.nicoid","com.ralnevex.nicoid.NicoidVideoListActivity");
											context.startActivity(intent);
								}catch(Exception e){
									e.printStackTrace();
								}
								// keyAction is true only after a non-empty search, so with an
								// empty word the Enter key is left to the field.
								keyAction = true;
							}
						}
						return keyAction;
					}
				});

				ImageButton reloadBtn =(ImageButton) searchLayout.findViewById(R.id.imageButton1);
				reloadBtn.setBackgroundResource(R.drawable.view_selecter);
				reloadBtn.setImageResource(R.drawable.ic_menu_recent_history);
				reloadBtn.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						final String words = pref.getString("search_Word", "");
						// Splitting an empty history yields one empty string, which is the case
						// skipped here.
						final String[] word = words.split("\t");
						//履歴が空の場合は何もしない
						if(word.length == 1 && word[0].length() == 0){}else{
							AlertDialog dialog = new AlertDialog.Builder(context)
							.setItems(word, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Picking an entry only fills the search box; the search still
									// needs Enter or the Search button.
									eText.setText(word[which]);
								}
							})
							.setNegativeButton(
								context.getString(R.string.videolistHistAllDeleteMenu),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										AlertDialog dialog2 = new AlertDialog.Builder(context)
										.setMessage(context.getString(R.string.videolistHistAllDelete))
										.setPositiveButton(
												context.getString(R.string.yes),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// Clearing the word history keeps the type, sort,
														// date and length options.
														editor.putString("search_Word", "");
														editor.commit();
													}
												})
										.setNegativeButton(
												context.getString(R.string.no),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
													}
												}).create();
										dialog2.setCanceledOnTouchOutside(true);
										dialog2.show();
									}
								}).setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
							}).create();
							dialog.setCanceledOnTouchOutside(true);
							dialog.show();
						}
					}
				});


				//ダイアログの作成
				AlertDialog dialog = new AlertDialog.Builder(context)
				.setView(searchLayout)
				.setPositiveButton(
						context.getString(R.string.search),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String word = eText.getText().toString();
								if(word.length()==0){
									//検索ワード未入力
									showErrorToast(context.getString(R.string.wordNoInput),context);
								}else{
									//検索ワード保存
									try{
										editor.putInt("search_Type",option[0]);
										editor.putInt("search_Sort",option[1]);
										editor.putInt("search_Date",option[2]);
										editor.putInt("search_Time",option[3]);

										String[] words = pref.getString("search_Word", "").split("\t");
										// This button path keeps at most 15 older entries, while
										// the Enter path keeps 30.
										int maxHistory = 15;
										int maxLength = words.length<maxHistory?words.length:maxHistory;
										String savedWord = word+"\t";
										for(int i=0;maxLength >i;i++){
											//同じワードは保存しない
											if(!word.equals(words[i])){
												savedWord += words[i]+"\t";
											}
										}

										editor.putString("search_Word", savedWord);
										editor.commit();

										String str = buildSearchQuery(option,word);

										Uri uri = Uri.parse(str);

										Intent i  = new Intent(Intent.ACTION_VIEW,  uri);
											i.setClassName("com.ralnevex.nicoid","com.ralnevex.nicoid.NicoidVideoListActivity");
											context.startActivity(i);
									}catch(Exception e){
										e.printStackTrace();
									}
								}

							}
						})
						.create();
				// An outside tap cancels the dialog without saving any of the changed options.
				dialog.setCanceledOnTouchOutside(true);
				//ソフトキーボード非表示
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


				dialog.show();

	}

	//トーストを短く表示
			public static void showErrorToast(String errorLog, Context context){
				showToast(errorLog, Toast.LENGTH_SHORT, context);
			}

	//タブレットサイズかどうかを判別
	public static boolean isTablet(Context context) {
		// Cached on the first call for the life of the process, so a later configuration change
		// does not alter the answer; API levels 11 to 13 always count as tablets, whatever the
		// resource says.
		if(tabletCache == null){
			tabletCache = context.getResources().getBoolean(R.bool.is_tablet);
			if(getSdkVersion() <=13 && getSdkVersion() >= 11){
				tabletCache = true;
			}
		}
	    return tabletCache;
	}

	//画面の向きが横のときタブレットサイズかどうかを判別
	public static boolean isIcsTablet(Context context) {
	    // Not cached, unlike isTablet, so it follows the current configuration.
	    return context.getResources().getBoolean(R.bool.ics_is_tablet);
	}

	//テーマを返す
	public static int getTheme(){
		 return R.style.MyTheme;
	}

		//履歴の削除
public static int removeFromHistory(String url, Context context){

	//内部文書の履歴読み込み
	JSONArray histData= loadHistory(context);

	// Rebuilds the array without any entry whose videourl equals url and rewrites the file even
	// when nothing matched. Returns 1 if at least one entry was removed, -3 if none matched, and 0
	// if reading an entry threw; url must not be null.
	JSONArray tmpData = new JSONArray();
	try{

		boolean isHit = false;
		for(int i=0; histData.length() > i; i++){
			JSONObject data = (JSONObject)histData.get(i);
			String histUrl=(String)data.get("videourl");
			if(url.equals(histUrl)){
				isHit = true;
			}else{
				tmpData.put(data);
			}
		}
		//履歴を保存
		saveHistory(tmpData, context);
		return isHit?1:-3;
	}catch(Exception e){
		e.printStackTrace();
	}
	return 0;
}

	public static ArrayList<VideoItem> getPlaylist(){
		// The returned list holds copies made with the VideoItem copy constructor, so changes to
		// it never reach the stored playlist.
		if(playlist == null){
			return null;
		}
		ArrayList<VideoItem> tempList =new ArrayList<VideoItem>();
	    Iterator<VideoItem> iterator = playlist.iterator();
	    while(iterator.hasNext()) {
	        VideoItem item = iterator.next();
	        tempList.add(new VideoItem(item));
	    }
		return tempList;
	}

	//ログインをしているか
	public static boolean isLoggedIn(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Only checks that credentials are stored and nologin is off; it does not test whether the
		// session still works.
		return hasSavedLogin(pref);
	}

	//インターネット接続の有無を判定
	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager manager = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isAvailable = false;
		// No active network counts as unavailable; otherwise the connection's current state
		// decides.
		if (manager.getActiveNetworkInfo() != null) {
			isAvailable = manager.getActiveNetworkInfo().isConnected();
		}
		return isAvailable;
	}

	public static Float getDensity(Context context){
		// The first context's density is cached for the process, so later calls ignore their
		// context.
		if(density != null){
			return density;
		}
		density = context.getResources().getDisplayMetrics().density;
		return density;
	}

	//クッキーからストアに格納
	public static CookieStore getCookieStore(Context context){
		// Works in steps: nologin (default true) or missing credentials give a new empty store.
		// Otherwise the saved cookie string is parsed into the shared store and checked by
		// isSessionValid over the network. If that fails, loginAndGetCookies logs in again and any
		// non-null result is saved back. The return is null only when login fails and no cookie
		// was saved before.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if(pref.getBoolean("nologin", true)){
			//ログインしていない場合は空のクッキーストアを返す
			return new BasicCookieStore();
		}else{
			String mail = pref.getString("login_mail", null);
			String pass = pref.getString("login_pass", null);
	    String savedcookie = pref.getString("save_cookie", null);

//そもそもlogin情報があるか確認
		if(mail == null || pass == null){
			return new BasicCookieStore();
		}else if(mail.length() == 0 || pass.length() == 0){
			return new BasicCookieStore();
		}

		//過去に利用したクッキーがある場合はそれを利用
		if(savedcookie != null){
			// The saved string always replaces the in-memory store, so a store set earlier in this
			// process gives way to the persisted one.
			cookieStore=parseCookies(savedcookie);
		}

		//既にクッキーがある場合
		if(cookieStore != null){
			//有効性の確認
			if(isSessionValid()){
				return cookieStore;
			}

		}
			//クッキーが有効とは限らない状況

		cookieStore = loginAndGetCookies(mail, pass);
		// Also saves when login failed and the earlier store came back, which writes the same
		// cookie string again.
		if (cookieStore != null) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("save_cookie", cookiesToString(cookieStore));
			editor.commit();
		}
		return cookieStore;
		}
	}

	/**
	 * Fetches the my-page over a raw TLS socket with the shared cookies. It returns true as soon
	 * as a line holding Mypage_globals.hash appears, storing that hash in pageHash and the time in
	 * hashTimestamp. A hostname mismatch, any exception, or a page without the hash returns false.
	 */
	private static boolean isSessionValid() {
		try{
			Uri url = Uri.parse("https://www.nicovideo.jp/my/");
			// A Uri with no explicit port reports -1, so 443 is used.
			SSLSocket sock=(SSLSocket) SSLSocketFactory.getDefault().createSocket(url.getHost(),url.getPort()<0?443:url.getPort());
			sock.startHandshake();
			// A bare SSLSocket does not check the hostname itself, so the session is matched
			// against the host with the default HTTPS verifier before any cookie is written.
			if(!HttpsURLConnection.getDefaultHostnameVerifier().verify(url.getHost(), sock.getSession())){
				sock.close();
				return false;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			BufferedOutputStream write = new BufferedOutputStream(sock.getOutputStream());
			// リクエスト送信
			write.write(("GET " + url.getPath() + "?" + url.getQuery() + " HTTP/1.1" + "\r\n").getBytes());
			//ヘッダ送信
			write.write(("Host: " + url.getHost() + "\r\n").getBytes());
			write.write(("Cookie:" + cookiesToString(cookieStore) + "\r\n").getBytes());
			write.write(("Referer:https://www.nicovideo.jp/my/" + "\r\n").getBytes());
			// Connection: close makes the server end the stream, so readLine reaches null when no
			// hash appears instead of waiting on an open connection.
			write.write(("Connection: close" + "\r\n").getBytes());
			write.write("\r\n".getBytes());
			write.flush();
			// マイページのハッシュが取得できればセッションは有効（リダイレクトされたら無効）
			boolean b = false;
			String line;
	                Pattern p = Pattern.compile("Mypage_globals\\.hash = '([^']+)';", Pattern.DOTALL);
	                Matcher m;
			while ((line=reader.readLine()) != null) {
	                        if ((m = p.matcher(line)).find()) {
	                            pageHash = m.group(1);
	                            hashTimestamp = System.currentTimeMillis();
	                            b = true;
	                        }
				// Matches any HTTP/1.x status line with 302; since the loop breaks as soon as a
				// hash is found, this only resets the flag for lines read before that.
				if (line.matches("^HTTP/1.. 302.+?$")) {b = false;}
				// Stops at the first hash, so the rest of the page is never read.
				if (b) break;
			}
			write.close();
			reader.close();
			sock.close();
			return b;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	public static String getPageHash(Context context) {
		// 30 * 60 * 1000 = 1,800,000 ms, so a hash older than 30 minutes is refreshed. The refresh
		// is a side effect of getCookieStore reaching isSessionValid; when that path returns
		// before the check, the old or null hash comes back.
		if (pageHash == null || hashTimestamp == 0 || (System.currentTimeMillis() - hashTimestamp) > (30 * 60 * 1000)) {
			NicoidUtils.getCookieStore(context);
		}
		return pageHash;
	}

	public static String fetchMylistGroups(Context context) {
		// POST with no form body and the saved session; the result follows postRequest's null and
		// empty-string rules.
		return NicoidUtils.postRequest(context, "https://www.nicovideo.jp/api/mylistgroup/list", null, null);
	}

	//検索条件のラベルを返す
	public static String getSearchSummary(Context context){
		// Builds a one-line label for the saved search options: the type label, a space, the sort
		// label, then the date and length labels. For example, tag search by most views in the
		// last week gives tag label, space, sort label, space, week label.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		final int[] option = {
				pref.getInt("search_Type", 0),
				pref.getInt("search_Sort", 0),
				pref.getInt("search_Date", 0),
				pref.getInt("search_Time", 0)
		};

		ArrayList<String> labels1 = new ArrayList<String>();
		ArrayList<String> labels2 = new ArrayList<String>();
		ArrayList<String> labels3 = new ArrayList<String>();
		ArrayList<String> labels4 = new ArrayList<String>();
		labels1.add(context.getString(R.string.wordSearch));
		labels1.add(context.getString(R.string.tagSearch));

		labels2.add(context.getString(R.string.sortNewestComment));
		labels2.add(context.getString(R.string.sortOldestComment));
		labels2.add(context.getString(R.string.sortMostViewed));
		labels2.add(context.getString(R.string.sortLeastViewed));
		labels2.add(context.getString(R.string.sortMostComment));
		labels2.add(context.getString(R.string.sortLeastComment));
		labels2.add(context.getString(R.string.sortMostMyListed));
		labels2.add(context.getString(R.string.sortLeastMyListed));
		labels2.add(context.getString(R.string.sortNewestUploaded));
		labels2.add(context.getString(R.string.sortOldestUploaded));
		labels2.add(context.getString(R.string.sortLongestDuration));
		labels2.add(context.getString(R.string.sortShortestDuration));
		labels2.add(context.getString(R.string.sortHotDesc));
		labels2.add(context.getString(R.string.sortHotAsc));

		// Index 0 is empty so an unset date or length adds nothing; the other entries bring their
		// own leading space.
		labels3.add("");
		labels3.add(" "+context.getString(R.string.searchoptionUploadDate24h));
		labels3.add(" "+context.getString(R.string.searchoptionUploadDate1w));
		labels3.add(" "+context.getString(R.string.searchoptionUploadDate1m));

		labels4.add("");
		labels4.add(" "+context.getString(R.string.searchoptionLengthShort));
		labels4.add(" "+context.getString(R.string.searchoptionLengthLong));
		// A saved index too large for its list is clamped to the last label so get does not throw.
		if(labels1.size()<=option[0])option[0] = labels1.size()-1;
		if(labels2.size()<=option[1])option[1] = labels2.size()-1;
		if(labels3.size()<=option[2])option[2] = labels3.size()-1;
		if(labels4.size()<=option[3])option[3] = labels4.size()-1;

		String shortName = labels1.get(option[0]) + " "+labels2.get(option[1]) +labels3.get(option[2])+labels4.get(option[3]);
		return shortName;
	}

	//履歴の取得
	public static JSONArray loadHistory(Context context){
		// Returns an empty array when the folder is missing, and also when the file is missing or
		// its content is not a JSON array, since those exceptions are caught and the empty
		// starting array is kept.
		JSONArray histData = new JSONArray();
		try{
			//内部文書の履歴読み込み
			if(!new File(VideoCache.getCacheDir(context)+"/nicoid/").exists()) {
				histData = new JSONArray();
			}else{
				FileInputStream in = new FileInputStream(new File(VideoCache.getCacheDir(context)+"/nicoid/", "history.json"));
				BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
				StringBuffer string = new StringBuffer();
				String line,searchText = null;
				// Lines are joined without separators, which is enough for the single-line JSON
				// that saveHistory writes.
				while ((line = reader.readLine()) != null) {
				     string.append(line);
				}
				reader.close();
				searchText = string.toString();
				histData= new JSONArray(searchText);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return histData;
	}

	//コメントコマンドの選択画面を表示
	public static View.OnTouchListener createCommentPickerListener(final Context context){
		// The picker is 260 dp wide; the style and size rows split it into three panels and the
		// color row into ten swatches.
		final int dialogWidth = NicoidUtils.dpToPx(260,context);
		//パネルのレイアウト（長いほうを親に合わせる）
		final LinearLayout.LayoutParams baseLayout = new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			baseLayout.topMargin = NicoidUtils.dpToPx(5,context);
			baseLayout.bottomMargin = NicoidUtils.dpToPx(5,context);
		final LinearLayout.LayoutParams baseLayout2 = new LinearLayout.LayoutParams(dialogWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			baseLayout2.bottomMargin = NicoidUtils.dpToPx(5,context);
		final LinearLayout.LayoutParams wfParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1f);
		//パネルのサイズ
		final int[] panelSize = {dialogWidth/3, (dialogWidth/3*9/16)};
		final Resources res = context.getResources();
		// The selected command per slider: [0] position (ue or shita), [1] color, [2] size, with
		// null meaning the default, which adds no word. It is shared by every dialog this listener
		// opens, so choices carry over.
		final String[] values = {null,null,null};

	return new View.OnTouchListener() {
		// Index 1 of the position and size arrays and index 0 of the colors are null: the default
		// stops that add no command.
		final String[] styleValues = {"ue",null,"shita"};
		final String[] sizeValues = {"big",null,"small"};
		final String[] colorValues = {null,"red","pink","orange","yellow","green","cyan","blue","purple","black"};
		// Swatch colors in colorValues order; index 0, white, is the default.
		final int[] colors = {Color.rgb(0xff, 0xff, 0xff), Color.rgb(0xff, 0x00, 0x00), Color.rgb(0xff, 0x80, 0x80), Color.rgb(0xff, 0xcc, 0x00), Color.rgb(0xff, 0xff, 0x00), Color.rgb(0x00, 0xff, 0x00), Color.rgb(0x00, 0xff, 0xff), Color.rgb(0x00, 0x00, 0xff), Color.rgb(0xc0, 0x00, 0xff), Color.rgb(0x00, 0x00, 0x00)};
		final int[] colorImages = {R.drawable.comue,R.drawable.comnaka,R.drawable.comshita};
		final int[] sizeImages = {R.drawable.combig,R.drawable.commedium,R.drawable.comsmall};
		AlertDialog dialog = null;
		// Start positions for the sliders: middle for position and size, first for color, so a new
		// listener shows the defaults.
		int[] progressValues = {1,0,1};
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_UP opens the dialog, but true is returned for every event, so the
			// touched field's own touch handling never runs.
			switch(event.getAction()){
					// タッチ終了時の処理
				case MotionEvent.ACTION_UP:
					// progress is the same array as progressValues, not a copy, so slider moves
					// persist even after Cancel; assigning it back to progressValues changes
					// nothing.
					final int[] progress = progressValues;
						//タッチされた入力欄
					final EditText text = (EditText)v;
						//編集画面のテキストview
					final EditText c = new EditText(context);
					c.setHint(text.getHint());
					c.setText(text.getText());
					c.setInputType(InputType.TYPE_CLASS_TEXT);
					final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

					//EnterKeyを押したとき
					c.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView arg0, int action,
								KeyEvent arg2) {
							// True is returned for every editor action, so other keyboard actions
							// are consumed without effect.
							if(action == EditorInfo.IME_ACTION_DONE){
								text.setText(c.getText().toString());
								progressValues = progress;
								// dialog is the listener's field, assigned below before show, so
								// it refers to the dialog that is open now.
								if(dialog!=null)dialog.dismiss();
							}
							return true;
						}
					});

					dialogBuilder.setPositiveButton(context.getString(R.string.done), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
								text.setText(c.getText().toString());
								progressValues = progress;
						}
					})
					.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}});

						//上下選択
						SeekBar.OnSeekBarChangeListener listener= new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar bar, int position, boolean flag) {
								progress[0] = position;
								values[0] = styleValues[position];
								// Rebuilds the text from scratch: command words, and empty tokens
								// from repeated spaces, are dropped, and the remaining words are
								// joined with single spaces.
								String[] words= (c.getText()+"").split("\\s");
								String texts = null;
								String commands = "";
								//コマンド以外の文字列を取り出す
								for(int i =0; words.length>i;i++){
									if(!words[i].matches("(|big|small|ue|shita|red|pink|orange|yellow|green|cyan|blue|purple|black)")){
										if(texts==null)texts="";
										texts+=words[i];
										if(i!=words.length-1)texts+=" ";
									}
								}
								// Commands come first, in position, color, size order, each
								// followed by a space only when something comes after it. Position
								// ue, color red, no size and text hello give "ue red hello"; ue
								// alone with no text gives "ue".
								commands = values[0]==null?"":(values[0] +((values[1]==null && values[2]==null && texts == null)?"":" "));
								commands += values[1]==null?"":(values[1] +((values[2]==null && texts == null)?"":" "));
								commands += values[2]==null?"":(values[2] +(texts!=null?" ":""));
								commands += texts==null?"":texts;
								c.setText(commands);
							}
							@Override
							public void onStartTrackingTouch(SeekBar bar) {
							}
							@Override
							public void onStopTrackingTouch(SeekBar bar) {
							}
						};
						final SeekBar sb1 = new SeekBar(context);
						// Three stops, 0 to 2, one per panel below.
						sb1.setMax(2);
						sb1.setProgress(progress[0]);
						sb1.setOnSeekBarChangeListener(listener);
						// Half a panel of padding on each side puts the three stops under the
						// panel centers; the transparent track leaves only the thumb visible.
						sb1.setPadding(dialogWidth/3/2,0,dialogWidth/3/2,0);	sb1.setProgressDrawable(new ColorDrawable(Color.alpha(0)));
						sb1.setThumb(res.getDrawable(R.layout.select_thumb));
						sb1.setLayoutParams(baseLayout2);
						LinearLayout comLine1 = new LinearLayout(context);
						comLine1.setOrientation(LinearLayout.HORIZONTAL);//inline
						comLine1.setBackgroundColor(Color.WHITE);
						comLine1.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth, panelSize[1]));
						for(int i = 0; 3>i;i++){
							LinearLayout panelLayout = new LinearLayout(context);
							ImageView img = new ImageView(context);
							Bitmap bitmap = BitmapFactory.decodeResource(res, colorImages[i]);
							int w = bitmap.getWidth();
							int h = bitmap.getHeight();
							Matrix mtx = new Matrix();
							// Scales each image to exactly the panel size, ignoring its aspect
							// ratio.
							mtx.postScale((float)panelSize[0]/w, (float)panelSize[1]/h);
							Bitmap convertbmp = Bitmap.createBitmap(bitmap,
									0, 0, w, h, mtx, false);
							Drawable drawable = new BitmapDrawable(res,
									convertbmp);
							img.setImageDrawable(drawable);
							img.setLayoutParams(wfParams);
							img.setBackgroundColor(Color.BLACK);
							final int position = i;
							img.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Moving the slider from code also fires onProgressChanged, so
									// a tap on a panel rebuilds the text just like dragging.
									sb1.setProgress(position);
								}
							});
							panelLayout.setBackgroundColor(colorImages[i]);
							panelLayout.setLayoutParams(wfParams);
							panelLayout.setGravity(Gravity.CENTER);
							panelLayout.addView(img);
							comLine1.addView(panelLayout);
						}

						//サイズ選択
						SeekBar.OnSeekBarChangeListener listener3= new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onProgressChanged(SeekBar bar, int position, boolean flag) {
								progress[2] = position;
								values[2] = sizeValues[position];
								String[] words= (c.getText()+"").split("\\s");
								String texts = null;
								String commands = "";
								//コマンド以外の文字列を取り出す
								for(int i =0; words.length>i;i++){
									if(!words[i].matches("(|big|small|ue|shita|red|pink|orange|yellow|green|cyan|blue|purple|black)")){
										if(texts==null)texts="";
										texts+=words[i];
										if(i!=words.length-1)texts+=" ";
									}
								}
								commands = values[0]==null?"":(values[0] +((values[1]==null && values[2]==null && texts == null)?"":" "));
								commands += values[1]==null?"":(values[1] +((values[2]==null && texts == null)?"":" "));
								commands += values[2]==null?"":(values[2] +(texts!=null?" ":""));
								commands += texts==null?"":texts;
								c.setText(commands);
							}

							@Override
							public void onStartTrackingTouch(SeekBar bar) {
							}
							@Override
							public void onStopTrackingTouch(SeekBar bar) {
							}
						};
						final SeekBar sb3 = new SeekBar(context);
						sb3.setMax(2);
						sb3.setProgress(progress[2]);
						sb3.setOnSeekBarChangeListener(listener3);
						sb3.setPadding(dialogWidth/3/2,0,dialogWidth/3/2,0);	sb3.setProgressDrawable(new ColorDrawable(Color.alpha(0)));
						sb3.setThumb(res.getDrawable(R.layout.select_thumb));
						sb3.setLayoutParams(baseLayout2);
						LinearLayout comLine3 = new LinearLayout(context);
						comLine3.setOrientation(LinearLayout.HORIZONTAL);//inline
						comLine3.setBackgroundColor(Color.WHITE);
						comLine3.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth, panelSize[1]));
						for(int i = 0; 3>i;i++){
							LinearLayout panelLayout = new LinearLayout(context);
							ImageView img = new ImageView(context);
							Bitmap bitmap = BitmapFactory.decodeResource(res, sizeImages[i]);
							int w = bitmap.getWidth();
							int h = bitmap.getHeight();
							Matrix mtx = new Matrix();
							mtx.postScale((float)panelSize[0]/w, (float)panelSize[1]/h);
							Bitmap convertbmp = Bitmap.createBitmap(bitmap,
									0, 0, w, h, mtx, false);
							Drawable drawable = new BitmapDrawable(res,
									convertbmp);
							img.setImageDrawable(drawable);
							img.setLayoutParams(wfParams);
							img.setBackgroundColor(Color.BLACK);
							final int position = i;
							img.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									sb3.setProgress(position);
								}
							});
							panelLayout.setBackgroundColor(colorImages[i]);
							panelLayout.setLayoutParams(wfParams);
							panelLayout.setGravity(Gravity.CENTER);
							panelLayout.addView(img);
							comLine3.addView(panelLayout);
						}

						//色選択
						SeekBar.OnSeekBarChangeListener listener2= new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar arg0, int position, boolean flag) {
								progress[1] = position;
								values[1] = colorValues[position];
								String[] words= (c.getText()+"").split("\\s");
								String texts = null;
								String commands = "";
								//コマンド以外の文字列を取り出す
								for(int i =0; words.length>i;i++){
									if(!words[i].matches("(|big|small|ue|shita|red|pink|orange|yellow|green|cyan|blue|purple|black)")){
										if(texts==null)texts="";
										texts+=words[i];
										if(i!=words.length-1)texts+=" ";
									}
								}
								commands = values[0]==null?"":(values[0] +((values[1]==null && values[2]==null && texts == null)?"":" "));
								commands += values[1]==null?"":(values[1] +((values[2]==null && texts == null)?"":" "));
								commands += values[2]==null?"":(values[2] +(texts!=null?" ":""));
								commands += texts==null?"":texts;
								c.setText(commands);
							}
							@Override
							public void onStartTrackingTouch(SeekBar arg0) {
							}
							@Override
							public void onStopTrackingTouch(SeekBar arg0) {
							}
						};
						SeekBar sb2 = new SeekBar(context);
						// Ten stops for the ten colors; padding of half a swatch width lines each
						// stop up with its swatch.
						sb2.setMax(9);
						sb2.setProgress(progress[1]);
						sb2.setOnSeekBarChangeListener(listener2);
						sb2.setPadding(dialogWidth/10/2,0,dialogWidth/10/2,0);	sb2.setProgressDrawable(new ColorDrawable(Color.alpha(0)));
						sb2.setThumb(res.getDrawable(R.layout.select_thumb));
						sb2.setLayoutParams(baseLayout2);

						LinearLayout comLine2 = new LinearLayout(context);
						comLine2.setOrientation(LinearLayout.HORIZONTAL);//inline
						// A 10 dp strip of swatches that only guides the eye; the slider below
						// does the selecting.
						comLine2.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth, NicoidUtils.dpToPx(10,context)));
						for(int i = 0; 10>i;i++){
							LinearLayout img = new LinearLayout(context);
							img.setBackgroundColor(colors[i]);
							img.setLayoutParams(wfParams);
							TextView text1 = new TextView(context);
							img.addView(text1);
							comLine2.addView(img);
						}

						// From top to bottom: edit field, color strip and slider, size panels and
						// slider, position panels and slider, inside a ScrollView so everything
						// stays reachable on short screens.
						LinearLayout root = new LinearLayout(context);
						ScrollView sc = new ScrollView(context);
							root.setOrientation(LinearLayout.VERTICAL);
							root.setGravity(Gravity.CENTER);
							root.addView(c);
							root.addView(comLine2);
							root.addView(sb2);
							root.addView(comLine3);
							root.addView(sb3);
							root.addView(comLine1);
							root.addView(sb1);
			sc.addView(root);
			sc.setBackgroundResource(R.color.theme_dialog_background);
			dialogBuilder.setView(sc);

			// A new dialog is built on every touch release and kept in the field so the keyboard's
			// done handler can dismiss it.
			dialog = dialogBuilder.create();
			// Outside taps do not close it, so edits end only through Done, Cancel or the done
			// action; the background is not dimmed and the dialog sits at the bottom.
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			dialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			dialog.show();
			break;}
			return true;
		}
	};
	}

	/**
	 * Browser-compatible cookie parsing with two changes. Expires attributes are ignored, so they
	 * never give a cookie an expiry date. Any cookie with max-age is forced to domain
	 * .nicovideo.jp and path / before the usual max-age handling runs. Both login methods use it
	 * through the "lenient" policy name.
	 */
	static final class NicoCookieSpec extends BrowserCompatSpec {

	    public NicoCookieSpec() {
	        super();
	        //expiresは無視
	        registerAttribHandler("expires", new BasicExpiresHandler(new String[]{DateUtils.PATTERN_RFC1123}) {
	            @Override
	            public void parse(final SetCookie cookie, final String value) {
	            }
	        });
	        //max-ageの処理時にドメインとパスを固定
	        registerAttribHandler("max-age", new BasicMaxAgeHandler() {
		            @Override
		            public void parse(final SetCookie cookie, final String value) throws MalformedCookieException {
		            	// Domain and path are set before super.parse, so they stick even when the
		            	// parent handler then throws MalformedCookieException on a bad max-age
		            	// value.
		            	cookie.setDomain(".nicovideo.jp");
		            	cookie.setPath("/");
		                super.parse(cookie, value);
		            }
		        });
	    }

	}


}
