/*
 * Builds the app's settings screen from a preference XML and wires its entries to behaviour.
 * onCreate loads the preferences, removes entries that don't apply to this device or language, and
 * attaches listeners that switch which intent-handling component is enabled, change the app
 * locale, clear the video cache, show licences and open a login dialog. showLoginDialog runs the
 * login on a worker thread and posts every UI and preference change back through the shared
 * handler; on the two-step path it reuses the same fields and button for a second request. onStart
 * can open that dialog straight away when the launching intent asks for it.
 */
package com.ralnevex.nicoid;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralnevex.nicoid.intent.NicoidIntentSelect;
import com.ralnevex.nicoid.intent.NicoidPopupViewActivityIntent;
import com.ralnevex.nicoid.intent.NicoidVideoActivityIntent;
import com.ralnevex.nicoid.intent.NicoidVideoInfoActivityIntent;

import java.util.Locale;

public class NicoidSetting extends PreferenceActivity{

	/**
	 * Default shared preferences; set in onCreate before any listener or the login dialog can read
	 * them.
	 */
	private SharedPreferences prefs;
	/**
	 * One editor kept for the whole activity; each login branch writes through it and commits.
	 */
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Created with the activity on the main thread, so runnables posted from the login threads run
	 * where views may be touched.
	 */
	private Handler handler = new Handler();
	/**
	 * Stays true unless the package lookup in onCreate succeeds; it decides both removing the ad
	 * option and attaching its click listener.
	 */
	private boolean gmsMissing = true;
	
	/**
	 * ボタン作成
	 * @param buttonText ボタンテキスト
	 * @return ボタンインスタンス
	 */
	private Button createButton(String buttonText) {
		// Width fills the parent here, but showLoginDialog later replaces these params with the
		// shared weighted ones.
		Button b = new Button(this);
		b.setBackgroundResource(R.drawable.btn_default_holo_light);
		b.setCompoundDrawablePadding(10);
		b.setText(buttonText);
		b.setGravity(Gravity.CENTER);
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		b.setTextColor(Color.BLACK);
		b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		return b;
	}
	
	/**
	 * Set while a login request is in flight so repeated presses of the login button return early.
	 */
	boolean loggingIn = false;
	/**
	 * Assigned only after the whole layout is built, just before show; the button handlers run
	 * after that, so they always see the dialog.
	 */
	AlertDialog loginDialog = null;
	/**
	 * login用のエディットボックスを出す
	 */
	private void showLoginDialog() {
		// Reset on each call so a dialog opened earlier leaves no busy flag or stale reference
		// behind.
		loggingIn = false;
		loginDialog = null;
		final EditText mailField = new EditText(this);
		mailField.setHint(getString(R.string.mailaddress));
		// Prefilled with the last successfully saved credentials, or empty on first use.
		mailField.setText(prefs.getString("login_mail", ""));
		mailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		final EditText passField = new EditText(this);
		passField.setHint(getString(R.string.password));
		passField.setText(prefs.getString("login_pass", ""));
		passField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		Button closeButton = createButton(getString(R.string.close));
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loginDialog.dismiss();
			}
		});
		final Button b = createButton(getString(R.string.login));
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(loggingIn)return;
				final Button b = (Button)v;
				b.setText(getString(R.string.settingLoginNow));
				b.setEnabled(false);
				// The login runs off the main thread; every result path posts its UI work back
				// through the handler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						loggingIn = true;
						final String mail = mailField.getText().toString();
						final String pass = passField.getText().toString();
						// Result codes as handled below: 1 is success, 2 means a second-factor
						// step is needed, anything else is a failure.
						int ret = NicoidUtils.loginNiconico(mail, pass, false, null, null, NicoidSetting.this);
						loggingIn = false;
						// On success the nologin checkbox is cleared and the mail and password are
						// saved only now, so a failed attempt never overwrites stored credentials.
						if(ret == 1) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									((CheckBoxPreference)findPreference("nologin")).setChecked(false);
									prefsEditor.putBoolean("nologin", false);
									prefsEditor.putString("login_mail", mail);
									prefsEditor.putString("login_pass", pass);
									prefsEditor.commit();
									NicoidUtils.showErrorToast(getString(R.string.settingLoginSuccess), NicoidSetting.this);
									loginDialog.dismiss();
									NicoidUtils.showErrorToast(getString(R.string.settingSave), NicoidSetting.this);
								}
							});
						} else if(ret == 2) {
							// 2段階認証が必要
							prefsEditor.putString("save_cookie", null);
							// Passing null to putString drops the save_cookie entry before the
							// second step starts.
							prefsEditor.commit();
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									// The same two fields are repurposed: the mail field now takes
									// the confirmation code, the password field a terminal name
									// with a default filled in.
									mailField.setHint("2段階認証確認コード(6桁)");
									mailField.setText("");
									mailField.setMaxEms(6);
									mailField.setInputType(InputType.TYPE_CLASS_PHONE);
									passField.setHint("端末名");
									passField.setText("nicoid (Android)");
									passField.setInputType(InputType.TYPE_CLASS_TEXT);
									b.setText("2段階認証");
									b.setEnabled(true);
								}
							});
							// The button's listener is swapped, so the next press sends the code
							// and terminal together with the mail and password captured from the
							// first attempt.
							b.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if(loggingIn)return;
									Button b = (Button)v;
									b.setText(getString(R.string.settingLoginNow));
									b.setEnabled(false);
									new Thread(new Runnable() {
										@Override
										public void run() {
											loggingIn = true;
											String code = mailField.getText().toString();
											String terminal = passField.getText().toString();
											// The true flag selects the second-factor request;
											// mail and pass are the final values read before the
											// fields were cleared.
											int ret = NicoidUtils.loginNiconico(mail, pass, true, code, terminal, NicoidSetting.this);
											loggingIn = false;
											if(ret == 1) {
												handler.post(new Runnable() {
													
													@Override
													public void run() {
														((CheckBoxPreference)findPreference("nologin")).setChecked(false);
														prefsEditor.putBoolean("nologin", false);
														prefsEditor.putString("login_mail", mail);
														prefsEditor.putString("login_pass", pass);
														prefsEditor.commit();
														NicoidUtils.showErrorToast(getString(R.string.settingLoginSuccess), NicoidSetting.this);
														loginDialog.dismiss();
														NicoidUtils.showErrorToast(getString(R.string.settingSave), NicoidSetting.this);
													}
												});
											} else {
												// A failed second step closes the dialog entirely;
												// the user has to open it again and restart from the
												// first step.
												handler.post(new Runnable() {
													
													@Override
													public void run() {
														loginDialog.dismiss();
														NicoidUtils.showErrorToast(getString(R.string.settingLoginFail), NicoidSetting.this);
													}
												});
											}
										}
									}).start();
								}
							});
						} else {
							// Any other result restores the button label and enables it again,
							// keeping the dialog open for another try.
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									b.setText(getString(R.string.login));
									b.setEnabled(true);
									NicoidUtils.showErrorToast(getString(R.string.settingLoginFail), NicoidSetting.this);
								}
							});
						}
					}
				}).start();
			}
		});
		// Weight 1 with MATCH_PARENT on every child makes the two buttons share their row evenly
		// and the fields and button row split the vertical space.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, 1);

		LinearLayout hr = new LinearLayout(this);
		hr.setLayoutParams(lp);
		hr.setOrientation(LinearLayout.HORIZONTAL);
		closeButton.setLayoutParams(lp);
		b.setLayoutParams(lp);
		hr.addView(closeButton);
		hr.addView(b);
		
		LinearLayout lr = new LinearLayout(this);
		lr.setBackgroundResource(R.color.theme_dialog_background);
		mailField.setLayoutParams(lp);
		passField.setLayoutParams(lp);
		lr.setLayoutParams(lp);
		lr.setOrientation(LinearLayout.VERTICAL);
		lr.addView(mailField);
		lr.addView(passField);
		lr.addView(hr);
		lr.setGravity(Gravity.CENTER);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(lr);
		loginDialog = builder.create();

		loginDialog.show();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the preference views are created with it.
		setTheme(NicoidUtils.getTheme());
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.pref);
		setTitle(getString(R.string.setting));
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		// Orientation comes from the main_rotation preference, defaulting to "1" when it was never
		// set.
		setRequestedOrientation(NicoidUtils.mapDisplayOption(prefs.getString("main_rotation","1")));
		
		// display_mode is kept and enabled only on ICS tablets; elsewhere it is removed from its
		// group.
		if(NicoidUtils.isIcsTablet(this)) {
			((ListPreference)findPreference("display_mode")).setEnabled(true);
		} else {
			((PreferenceGroup)findPreference("setting_whole")).removePreference((ListPreference)findPreference("display_mode"));
		}
		// With language "0" selected, the translation entry is taken out of the about group.
		if(prefs.getString("app_lang",getString(R.string.settingDefaultCommentLanguage)).equals("0")) {
			((PreferenceGroup)findPreference("about")).removePreference(findPreference("app_translation"));
		}
		try {
		    // Throws NameNotFoundException when the package is absent, which leaves gmsMissing
		    // true.
		    getPackageManager().getApplicationInfo("com.google.android.gms", PackageManager.GET_META_DATA);
		    gmsMissing = false;
		} catch (NameNotFoundException e) {}
		if(gmsMissing) {
			((PreferenceGroup)findPreference("about")).removePreference(findPreference("remove_ad_option"));
		}
		// Below ICS this stays false, so the status bar option is removed. On ICS and later it
		// becomes true if any of the menu, back or home hardware keys is missing; for example no
		// permanent menu key gives true and keeps the option.
		boolean menuHideDisp = false;
		if(NicoidUtils.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			menuHideDisp = ViewConfiguration.get(this).hasPermanentMenuKey();
			boolean hasBack = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
			boolean hasHome = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
			if(!menuHideDisp || !hasBack || !hasHome) {
				menuHideDisp = true;
			} else {
				menuHideDisp = false;
			}
		}
		if(!menuHideDisp) {
			((PreferenceGroup)findPreference("player")).removePreference(findPreference("player_statusbar_hide"));
		}
		final PackageManager packageManager = this.getPackageManager();
		((ListPreference)findPreference("intent_type")).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Values are PackageManager enabled states: 2 disables and 1 enables. Each mode
				// enables exactly one component, e.g. "2" gives {2,1,2,2}, enabling only the video
				// info handler; an unknown value leaves all four disabled.
				int[] mapped = {2,2,2,2};
				String mode = (String)newValue;
				if(mode.equals("0")) {
					mapped[3] = 1;
				} else if(mode.equals("1")) {
					mapped[0] = 1;
				} else if(mode.equals("2")) {
					mapped[1] = 1;
				} else if(mode.equals("3")) {
					mapped[2] = 1;
				}
				// DONT_KILL_APP lets the switch take effect without stopping the running app.
				packageManager.setComponentEnabledSetting(new ComponentName(NicoidSetting.this, NicoidVideoActivityIntent.class) , mapped[0], PackageManager.DONT_KILL_APP);
				packageManager.setComponentEnabledSetting(new ComponentName(NicoidSetting.this, NicoidVideoInfoActivityIntent.class) , mapped[1], PackageManager.DONT_KILL_APP);
				packageManager.setComponentEnabledSetting(new ComponentName(NicoidSetting.this, NicoidPopupViewActivityIntent.class) , mapped[2], PackageManager.DONT_KILL_APP);
				packageManager.setComponentEnabledSetting(new ComponentName(NicoidSetting.this, NicoidIntentSelect.class) , mapped[3], PackageManager.DONT_KILL_APP);
				return true;
			}
		});
		((ListPreference)findPreference("app_lang")).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String lang = (String)newValue;
				// Falls back to the current default locale when the value is none of "0", "1" or
				// "2".
				Locale locale = Locale.getDefault();
				if(lang.equals("0")) {
			        locale = Locale.JAPAN;
				} else if(lang.equals("1")) {
			        locale = Locale.US;
				} else if(lang.equals("2")) {
					locale = Locale.TAIWAN;
				}
				Locale.setDefault(locale);
		        Configuration config = new Configuration();
		        config.locale = locale;
		        // Updates the resources' configuration so strings reload in the chosen language.
		        getBaseContext().getResources().updateConfiguration(config, null);

				// The top activity is restarted with CLEAR_TOP so screens already on the stack are
				// dropped and the new locale is shown.
				Intent intent = new Intent(NicoidSetting.this, NicoidTopActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);
				return true;
			}
		});
		

		// The info entry's title shows the installed version name; if the lookup fails the title
		// is left as it is and the trace is only printed.
		try {
			((Preference)findPreference("info")).setTitle("Version."+getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		/*
		*キャッシュ目セットイベント
		*/
		findPreference("cache_all_delete").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Asks for confirmation first; the cache is cleared only when the positive button
				// is pressed.
				AlertDialog.Builder ad = new AlertDialog.Builder(NicoidSetting.this);
				ad.setMessage(getString(R.string.settingCacheAllDeleteMessage));
				ad.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Any exception from clearCache is caught and reported as a failure toast
						// instead of reaching the dialog callback.
						try {
							VideoCache.clearCache(NicoidSetting.this);
							NicoidUtils.showErrorToast(getString(R.string.deleteSuccess), NicoidSetting.this);
						} catch(Exception e) {
							NicoidUtils.showErrorToast(getString(R.string.videolistDeleteFail), NicoidSetting.this);
						}
					}
				});
				ad.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				AlertDialog ad2 = ad.create();
				ad2.setCanceledOnTouchOutside(true);
			    // Passing 0 as the value with FLAG_DIM_BEHIND as the mask clears the dim flag, so
			    // the screen behind stays undimmed.
			    ad2.getWindow().setFlags(
			        0,
			        LayoutParams.FLAG_DIM_BEHIND
			    );
			  	ad2.show();
				return true;
			}
		});
		/*
		*ライセンスイベント
		*/
		findPreference("license").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder ad = new AlertDialog.Builder(NicoidSetting.this);
				ad.setTitle(getString(R.string.settingLicense));
				
				// Licence text is built as inline HTML with a small stylesheet for the boxed
				// sections.
				String text = 
				"<style>div {padding:5; margin:5; background-color:#ddd;}</style>" +
				"<b>Apache Commons Lang 3.1</b><br><div><code>This project is licensed under the Apache License v2.0.<br><br>" +
				"You may obtain a copy of the License at<br><br><a href='http://www.apache.org/licenses/LICENSE-2.0'>" +
				"http://www.apache.org/licenses/LICENSE-2.0</a></code></div><br>" +
				"<b>PagerSlidingTabStrip</b><br><div><code>" +
				"Copyright 2013 Jordan Example<br><br>" +
				"Licensed under the Apache License, Version 2.0 (the \"License\");<br>" +
				"you may not use this file except in compliance with the License.<br>" +
				"You may obtain a copy of the License at<br><br>"+
				"   <a href='http://www.apache.org/licenses/LICENSE-2.0'>http://www.apache.org/licenses/LICENSE-2.0</a><br><br>" +
				"Unless required by applicable law or agreed to in writing, software<br>" +
				"distributed under the License is distributed on an \"AS IS\" BASIS,<br>" +
				"WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.<br>"+
				"See the License for the specific language governing permissions and<br>"+
				"limitations under the License.</code></div>";
				WebView wv = new WebView(NicoidSetting.this);
				// No base URL is given, since the HTML is fully inline.
				wv.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
				ad.setView(wv);
				ad.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				AlertDialog ad2 = ad.create();
				// The dialog can also be dismissed by touching outside it; the close button does
				// nothing beyond dismissing.
				ad2.setCanceledOnTouchOutside(true);
			    ad2.getWindow().setFlags(
			        0,
			        LayoutParams.FLAG_DIM_BEHIND
			    );
				ad2.show();
				return true;
			}
		});
		
		/*
		*ログイン設定
		*/
		findPreference("login").setOnPreferenceClickListener(new OnPreferenceClickListener () {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showLoginDialog();
				return true;
			}
		});
		// Guarded by the same flag as the removal above, so the listener is attached only while
		// the entry is still in the screen.
		if(!gmsMissing) {
			findPreference("remove_ad_option").setOnPreferenceClickListener(new OnPreferenceClickListener () {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// An explicit package and class name are used, so only that activity receives
					// the intent.
					intent.setClassName("com.ralnevex.nicoid","com.ralnevex.nicoid.NicoidInAppBillingActivity");
		    		startActivity(intent);
					return true;
				}
			});
		}
	}
	
    @Override
	public void onStart() {
		super.onStart();
		// Checked on every start, so the dialog also shows again whenever the activity returns to
		// view while its launching intent still carries the flag.
		if(getIntent().getBooleanExtra("login", false)){
			showLoginDialog();
		}
	}
}
