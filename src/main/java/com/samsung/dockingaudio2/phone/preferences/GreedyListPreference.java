/*
 * A ListPreference that binds as the base class does; after the base bind, its onBindView only
 * looks at the row's first child and changes nothing.
 */
package com.samsung.dockingaudio2.phone.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class GreedyListPreference extends ListPreference {

	private Typeface font;

	public GreedyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GreedyListPreference(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		LinearLayout v = (LinearLayout)view; 
		// The cast and getChildAt(0) require the row root to be a LinearLayout with at least one
		// child.
		if(v!=null && v.getChildAt(0).getClass().equals(RelativeLayout.class)){
			RelativeLayout layout = (RelativeLayout) v.getChildAt(0);
		}
	}
}
