/*
 * A PreferenceCategory with the base class's three constructors and an onBindView that only
 * delegates, so its rows look and behave like a plain category.
 */
package com.samsung.dockingaudio2.phone.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;

public class GreedyPreferenceCategory extends PreferenceCategory {
	
	private Typeface font;
	
	public GreedyPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public GreedyPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GreedyPreferenceCategory(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
	}
}
