/*
 * A preference that keeps the base class's binding; after super.onBindView it checks whether the
 * row's first child is a RelativeLayout and takes a reference to it without changing the row.
 */
package com.samsung.dockingaudio2.phone.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class GreedyPreference extends Preference {
	
	private Typeface font;

	public GreedyPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public GreedyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	public GreedyPreference(Context context) {
		super(context);
		
	}

	@Override
	protected void onBindView(View view) {	
		super.onBindView(view);
		
		// The row root must be a LinearLayout with at least one child, or the cast or
		// getChildAt(0) fails.
		LinearLayout v = (LinearLayout)view; 
		if(v!=null && v.getChildAt(0).getClass().equals(RelativeLayout.class)){
			RelativeLayout layout = (RelativeLayout) v.getChildAt(0);
		}			
	}

}
