package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class STextView extends TextView {
    public STextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the left and right compound drawables; 0 removes one.
     */
    public void setDrawables(int left, int right) {
        setCompoundDrawablesWithIntrinsicBounds(left, 0, right, 0);
    }
}
