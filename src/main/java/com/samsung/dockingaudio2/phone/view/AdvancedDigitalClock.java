package com.samsung.dockingaudio2.phone.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.samsung.dockingaudio2.phone.R;
import com.samsung.dockingaudio2.phone.fragments.ImageBasedNumberView;
import com.samsung.dockingaudio2.phone.util.ResourceHelper;

import java.util.Calendar;

/**
 * Digital clock showing hours and minutes as images, with an AM/PM
 * indicator in 12-hour mode.
 */
public class AdvancedDigitalClock extends RelativeLayout  {

	String mFormat;
	private Handler mHandler;

	private ImageBasedNumberView mTimeView;
	private ImageView mSwitchAmPm;

	private boolean mTickerStopped = false;
	private Calendar mCalendar = Calendar.getInstance();
	private FormatChangeObserver mFormatChangeObserver;
	private static final String m24 = "k:mm";
	private static final String m12 = "h:mm";
	private boolean is24hFormat = true;
	String mStyle = "";

	private Runnable mTicker = new Runnable() {
		public void run() {
			// Set on detach and cleared on attach, so the chain of posts ends at the next run after a
			// detach.
			if (mTickerStopped)
				return;
			onTimeChanged();

			// Schedule the next tick on the next whole second.
			// postAtTime() uses SystemClock time base.
			long now = SystemClock.uptimeMillis();
			// Example: now = 12345 gives next = 13000; at exactly 13000, next = 14000, always a
			// step ahead.
			long next = now + (1000 - now % 1000) ;

			mHandler.postAtTime(mTicker, next);
		}
	};

	public AdvancedDigitalClock(Context context) {
		super(context);
	}
	
	/**
	 * Only this constructor creates the observer and chooses the style; the others leave
	 * mFormatChangeObserver null and mStyle empty.
	 */
	public AdvancedDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFormatChangeObserver = new FormatChangeObserver();
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean xlarge = getResources().getBoolean(R.bool.screen_xlarge);
	    mStyle = pref.getString("pref_theme", "1");
	    // pick the style suffix from the theme setting; large screens always use brown
	    if (mStyle.equals("1") && !xlarge) {
	    	mStyle = "_brown";
	    }
	    else if (mStyle.equals("2") && !xlarge) {
	    	mStyle = "_white";
	    }
	    else if (xlarge) {
	    	mStyle = "_brown";
	    }
	}

	public AdvancedDigitalClock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mTimeView = (ImageBasedNumberView)findViewById(R.id.clock_digital_time);
		mSwitchAmPm = (ImageView)findViewById(R.id.switch_am_pm);
		// Must run before the first tick, because onTimeChanged reads mFormat and is24hFormat.
		setFormat();
		// With notifyForDescendants true, any system setting change triggers setFormat, not only
		// the time format.
		getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mFormatChangeObserver);
		// mTicker posts to mHandler, so it has to exist before run() is called.
		mHandler = new Handler();
		// Cleared here because a detach set it, so a clock attached again ticks again.
		mTickerStopped = false;
		/* monitor time ticks, the clock will be updated once per second */
		mTicker.run();
		onTimeChanged();
	}

	private void onTimeChanged(){
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		mTimeView.setText(DateFormat.format(mFormat, mCalendar));
		
		if(!is24hFormat){
			// Calendar.AM_PM is 0 for AM and 1 for PM.
			int am_pm  = mCalendar.get(Calendar.AM_PM);
			if(am_pm == 0)
				mSwitchAmPm.setImageDrawable(getContext().getResources().getDrawable(ResourceHelper.getDrawableIdByName("digi_clock_am"+mStyle, getContext())));
			else
				mSwitchAmPm.setImageDrawable(getContext().getResources().getDrawable(ResourceHelper.getDrawableIdByName("digi_clock_pm"+mStyle, getContext())));
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		mTickerStopped = true;
		// The pending tick goes too, so an attach within the second starts the only chain.
		mHandler.removeCallbacks(mTicker);
		// Registered in onAttachedToWindow; each attach must be paired with this unregister.
		getContext().getContentResolver().unregisterContentObserver(mFormatChangeObserver);
		super.onDetachedFromWindow();
	}

	/**
	 * Pulls 12/24 mode from system settings
	 */
	private boolean get24HourMode() {
		return android.text.format.DateFormat.is24HourFormat(getContext());
	}

	private void setFormat() {
		if (get24HourMode()) {
			mFormat = m24;
			is24hFormat = true;
			mSwitchAmPm.setVisibility(GONE);
		} else {
			mFormat = m12;
			is24hFormat = false;
			mSwitchAmPm.setVisibility(VISIBLE);
		}
	}

	private class FormatChangeObserver extends ContentObserver {

		public FormatChangeObserver() {
			// onChange runs on the thread that built the clock, so setFormat can touch views.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			// Only switches format and AM/PM visibility; the digits follow on the next tick, up to
			// a second later.
			setFormat();
		}
	}

}
