/*
 * A ViewPager that adds no behaviour; its only constructor is the one layout inflation calls.
 */
package com.ralnevex.nicoid;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The player's page area (layout id pager), declared in the player layout.
 */
public class NicoidViewPager extends ViewPager {

	public NicoidViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
