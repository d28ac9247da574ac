/*
 * Activity opened on a video link that turns it into a canonical watch URL, extracts a video ID
 * and offers four choices. The ID button opens the URL in any app through a chooser. The other
 * three buttons open the in-app player, open the info screen, or start the popup service with the
 * bare ID. Every choice finishes the activity. A link from which no ID can be extracted shows an
 * error toast and finishes at once.
 */
package com.ralnevex.nicoid.intent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.ralnevex.nicoid.NicoidPopupViewService;
import com.ralnevex.nicoid.NicoidUtils;
import com.ralnevex.nicoid.R;

public class NicoidIntentSelect extends Activity {
	private String url;
	private String videoId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Short links are rewritten to the watch form so that one ID pattern covers both kinds. A
		// missing data string leaves url null.
		this.url = getIntent().getDataString() == null ? null : getIntent().getDataString().replaceAll("http://nico.ms/", "http://www.nicovideo.jp/watch/");
		// Holds the rewritten link so that the check below can tell whether the ID pattern
		// matched.
		final String linkUrl = this.url;
		if (this.url != null) {
			// Keeps an optional nm, sm or so prefix plus the digits after /watch/; for example
			// .../watch/sm123?from=1 gives sm123. If the pattern does not match, replaceAll
			// returns the whole string unchanged.
			this.videoId = this.url.replaceAll("^.*?/watch/(nm|sm|so|)([0-9]+).*?$", "$1$2");
		} else {
			// 未取得時
			this.videoId = "sm9";
		}
		// An unchanged string means no ID was found. With no data string, videoId is sm9 and
		// linkUrl is null, so equals returns false and the menu is shown.
		if(this.videoId.equals(linkUrl)){
			NicoidUtils.showErrorToast(getString(R.string.invalidURL), this);
			finish();
		} else {
			// Rebuilt from the ID alone, which drops any query or trailing path; the click
			// handlers below read this field when they run.
			this.url = "http://www.nicovideo.jp/watch/" + this.videoId;
			LinearLayout container = new LinearLayout(this);
			LinearLayout actions = new LinearLayout(this);
			// Shared by the three action buttons: 200dp wide with weight 1 inside the horizontal
			// row.
			LayoutParams lp = new LayoutParams(NicoidUtils.dpToPx(200, this), LayoutParams.MATCH_PARENT, 1);
			Button urlButton = new Button(this);
			urlButton.setBackgroundResource(R.drawable.btn_default_holo_light);
			urlButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			urlButton.setText(this.videoId);
			urlButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			urlButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					Uri baseuri = Uri.parse(url);
					Intent tab = new Intent(Intent.ACTION_VIEW, baseuri);
					startActivity(Intent.createChooser(tab, null));
					finish();
				}
			});
			Button playButton = new Button(this);
			playButton.setBackgroundResource(R.drawable.btn_default_holo_light);
			playButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			playButton.setText(getString(R.string.popupmenuVideoPlay));
			playButton.setLayoutParams(lp);
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					Uri baseuri = Uri.parse(url);
					Intent tab = new Intent(Intent.ACTION_VIEW, baseuri);
					// An explicit component targets the player activity in this app's package, and
					// the boolean extra intentselect is set to true.
					tab.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoActivity");
					tab.putExtra("intentselect", true);
					startActivity(tab);
					finish();
				}
			});
			Button infoButton = new Button(this);
			infoButton.setBackgroundResource(R.drawable.btn_default_holo_light);
			infoButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			infoButton.setText(getString(R.string.popupmenuVideoInfo));
			infoButton.setLayoutParams(lp);
			infoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					Uri baseuri = Uri.parse(url);
					Intent tab = new Intent(Intent.ACTION_VIEW, baseuri);
					tab.setClassName("com.ralnevex.nicoid", "com.ralnevex.nicoid.NicoidVideoInfoActivity");
					startActivity(tab);
					finish();
				}
			});
			Button popupButton = new Button(this);
			popupButton.setBackgroundResource(R.drawable.btn_default_holo_light);
			popupButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			popupButton.setText(getString(R.string.popupmenuPopup));
			popupButton.setLayoutParams(lp);
			popupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					Intent popint = new Intent(NicoidIntentSelect.this, NicoidPopupViewService.class);
					// The popup service receives the bare video ID under the key url, not the full
					// URL.
					popint.putExtra("url", videoId);
					startService(popint);
					finish();
				}
			});
			// The ID button takes the top row, and the three action buttons sit centered in a
			// second row below it.
			container.setOrientation(LinearLayout.VERTICAL);
			container.addView(urlButton);
			actions.setOrientation(LinearLayout.HORIZONTAL);
			actions.setGravity(Gravity.CENTER);
			actions.addView(playButton);
			actions.addView(infoButton);
			actions.addView(popupButton);
			container.addView(actions);
			this.setContentView(container);
		}
	}
}
