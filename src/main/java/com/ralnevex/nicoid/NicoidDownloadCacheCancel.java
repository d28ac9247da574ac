/*
 * Confirmation dialog opened from the caching notification. The stop button sends the caching
 * service a start intent with isstop set and then closes; the cancel button only closes, leaving
 * the download running.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class NicoidDownloadCacheCancel extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout mainLayout = new LinearLayout(this);
		LinearLayout bottomLayout = new LinearLayout(this);
		// Both buttons share these params: 200dp wide with weight 1 each, so they take equal
		// shares of the row.
		LayoutParams mainParams=new LayoutParams(NicoidUtils.dpToPx(200, this), LayoutParams.MATCH_PARENT,1.f);
		
		
		TextView textView=new TextView(this);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setTextColor(Color.BLACK);
		textView.setText("キャッシュの取得を中断しますか？");
		
		Button stopButton = new Button(this);
		stopButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		stopButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		stopButton.setText("中断");
		stopButton.setLayoutParams(mainParams);
		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting the service delivers this intent to onStartCommand, whose isstop branch
				// stops an idle service or clears the downloading flag.
				Intent intent =new Intent(NicoidDownloadCacheCancel.this, NicoidDownloadCache.class);
				intent.putExtra("isstop", true);
				NicoidDownloadCacheCancel.this.startService(intent);
				NicoidDownloadCacheCancel.this.finish();
			}
		});

		Button cancelButton = new Button(this);
		cancelButton.setBackgroundResource(R.drawable.btn_default_holo_light);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		cancelButton.setText("キャンセル");
		cancelButton.setLayoutParams(mainParams);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				NicoidDownloadCacheCancel.this.finish();
			}
		});
		
		
		// The question sits on top, with the two buttons centred in a row beneath it.
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundResource(R.color.theme_dialog_background);
		mainLayout.addView(textView);
		bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		bottomLayout.setGravity(Gravity.CENTER);
		bottomLayout.addView(stopButton);
		bottomLayout.addView(cancelButton);
		mainLayout.addView(bottomLayout);

		setContentView(mainLayout);	
	}
}
