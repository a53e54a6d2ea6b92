/*
 * A checkbox preference whose row checkbox is clickable and focusable on its own, with taps
 * written straight into the preference through setChecked. onBindView first detaches any old
 * listener, then lets the base class bind, then attaches a listener tied to this preference.
 * getCheckBox finds the widget by android.R.id.checkbox.
 */
package com.samsung.dockingaudio2.phone.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class GreedyCheckBoxPreference extends CheckBoxPreference {

	public GreedyCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
		
	public GreedyCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GreedyCheckBoxPreference(Context context) {
		super(context);
	}
	
	@Override
	protected void onBindView(View view) {
		CheckBox checkbox = getCheckBox(view);
		// A recycled row still holds the listener of the preference it showed before; it is
		// dropped so the base bind's checked state is not written into that preference.
		if(checkbox!=null) checkbox.setOnCheckedChangeListener(null);
		super.onBindView(view);
		
		if(checkbox!=null) {
			checkbox.setClickable(true);
			checkbox.setFocusable(true);
			
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					GreedyCheckBoxPreference.this.setChecked(isChecked);
					
				}
			});
		}		
	}
	
	
	/**
	 * Returns null when the id is absent or names a view that is not a CheckBox, and onBindView
	 * then skips both the detach and the setup.
	 */
	protected CheckBox getCheckBox(View view){
		CheckBox checkbox = null;
		View checkboxView = view.findViewById(android.R.id.checkbox);
		if (null != checkboxView && checkboxView instanceof CheckBox) {
			checkbox = (CheckBox) checkboxView;
		}
		return checkbox;
	}
		
}
