/*
 * Draws a string as a horizontal row of images instead of text. The constructor reads a size
 * attribute and the theme preference, then fills a map from single characters to drawables named
 * by size and theme suffix. It then renders the text attribute, and setText rebuilds the children
 * from that map on every call. Characters without an entry are skipped, such as a colon in the
 * small size or a percent sign in the big one.
 */
package com.samsung.dockingaudio2.phone.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.samsung.dockingaudio2.phone.R;
import com.samsung.dockingaudio2.phone.util.ResourceHelper;

import java.util.HashMap;

public class ImageBasedNumberView extends LinearLayout {

    /**
     * Keys are one-character strings; only characters present here produce an image.
     */
    HashMap<String,Drawable> images = new HashMap<String, Drawable>();
    private CharSequence text;
    /**
     * Read from the first styleable attribute: 0 selects the small set and 1 the big set, while
     * any other value leaves the map empty so nothing is drawn.
     */
    private int mSize = 0;
    private String mStyle = "";
    private static final int SMALL  = 0;
    private static final int BIG    = 1;

    public ImageBasedNumberView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ImageBasedNumberView, 0, 0);
        mSize = attributes.getInt(0, 0);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean xlarge = getResources().getBoolean(R.bool.screen_xlarge);
        // On normal screens theme "1" maps to the brown suffix and "2" to white, and any other
        // value is appended unchanged; extra-large screens use brown whatever the theme.
        mStyle = pref.getString("pref_theme", "1");

        if (mStyle.equals("1") && !xlarge) mStyle = "_brown";
        else if (mStyle.equals("2") && !xlarge) mStyle = "_white";
        else if (xlarge) mStyle = "_brown";
        if (mSize == SMALL) {
            // Resource names are built from prefix, digit and suffix, for example num_s_5_white
            // for theme "2"; the percent sign uses the battery_percent image.
            images.put("0", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_s_0" + mStyle, context)));
            images.put("1", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_s_1" + mStyle, context)));
            images.put("2", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_s_2" + mStyle, context)));
            images.put("3", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_s_3" + mStyle, context)));
            images.put("4", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_s_4" + mStyle, context)));
            images.put("5", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_s_5" + mStyle, context)));
            images.put("6", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_s_6" + mStyle, context)));
            images.put("7", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_s_7" + mStyle, context)));
            images.put("8", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_s_8" + mStyle, context)));
            images.put("9", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_s_9" + mStyle, context)));
            images.put("%", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("battery_percent" + mStyle, context)));
        }
        else if(mSize == BIG) {
            images.put("0", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_b_0" + mStyle, context)));
            images.put("1", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_b_1" + mStyle, context)));
            images.put("2", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_b_2" + mStyle, context)));
            images.put("3", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_b_3" + mStyle, context)));
            images.put("4", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_b_4" + mStyle, context)));
            images.put("5", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_b_5" + mStyle, context)));
            images.put("6", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_b_6" + mStyle, context)));
            images.put("7", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_b_7" + mStyle, context)));
            images.put("8", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_b_8" + mStyle, context)));
            images.put("9", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("num_b_9" + mStyle, context)));
            // The big set has a colon image where the small set has the percent sign.
            images.put(":", context.getResources().getDrawable(ResourceHelper.getDrawableIdByName("digi_clock_ani" + mStyle, context)));
        }
        setOrientation(HORIZONTAL);
        // The text is read before recycle, since the TypedArray must not be used afterwards.
        text = attributes.getText(1);
        attributes.recycle();
        setText(text);
    }
    public void setText(CharSequence text)
    {
        this.text = text;
        // Children are dropped first, so each call replaces the row instead of adding to it; null
        // leaves the row empty.
        removeAllViews();
        if (text == null)
            return;
        for(int i = 0; i < text.length(); i++) {
            // Example: "85%" with the small set yields three ImageViews for 8, 5 and the percent
            // sign.
            String sNum = text.toString().substring(i, i + 1);
            Drawable drNum = images.get(sNum);
            if(drNum!=null) {
                ImageView imgNum = new ImageView(getContext());
                imgNum.setImageDrawable(drNum);
                addView(imgNum);
            }
        }
    }
}
