/*
 * A Button subclass that adds nothing of its own, with only the constructor that layout inflation
 * uses.
 */
package com.ralnevex.nicoid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The info button of a video or nicorepo row (R.id.infoview); the adapters only set its click
 * listener and visibility.
 */
public class NicoidListButton extends Button {

	public NicoidListButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
