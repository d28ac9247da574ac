/*
 * Shows a process-wide text log in a scrolling view. append puts each new line on top, so the
 * newest entry comes first. logText is static and read once in onCreate, so lines appended after
 * the screen opens appear only when the activity is created again.
 */
package com.ralnevex.nicoid;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class NicoidLogger extends Activity {
	static String logText = "";
	public static void append(String s){
		logText = s+"\n"+logText;
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView view = new TextView(this);
        view.setText(logText);
        view.setTextColor(Color.BLACK);
        layout.addView(view);
        
        ScrollView l = new ScrollView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        l.setLayoutParams(lp);
        l.addView(layout);
        
        setContentView(l);
    }
}
