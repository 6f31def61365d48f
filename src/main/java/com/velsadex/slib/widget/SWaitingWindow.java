/*
 * Shows a waiting overlay inside a given frame. The view tree is built on the first open and kept;
 * later opens only change the text and attach the overlay again if it is detached, and close
 * detaches it. The overlay fills the frame and is clickable, so touches meant for views beneath it
 * are consumed.
 */
package com.velsadex.slib.widget;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velsadex.slib.utils.SScreen;

/**
 * A waiting overlay with a spinner and a text over a frame; it takes the frame's touches while open.
 */
public class SWaitingWindow {
    private final ViewGroup mFrame;
    private final int mStyle;
    private FrameLayout mOverlay;
    private TextView mText;

    /**
     * style 1 dims the frame under the overlay; 0 leaves it clear.
     */
    public SWaitingWindow(ViewGroup frame, int style) {
        mFrame = frame;
        mStyle = style;
    }

    public void open(Activity activity, String text) {
        if (mOverlay == null) {
            mOverlay = new FrameLayout(activity);
            // Style 1 gets black at about half alpha; any other style is transparent.
            mOverlay.setBackgroundColor(mStyle == 1 ? 0x80000000 : Color.TRANSPARENT);
            mOverlay.setClickable(true);
            LinearLayout box = new LinearLayout(activity);
            box.setGravity(Gravity.CENTER_VERTICAL);
            box.setBackgroundColor(0xE0303030);
            int pad = SScreen.dp2Px(16);
            box.setPadding(pad, pad, pad, pad);
            box.addView(new ProgressBar(activity));
            mText = new TextView(activity);
            mText.setTextColor(Color.WHITE);
            mText.setPadding(pad, 0, 0, 0);
            box.addView(mText);
            mOverlay.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        mText.setText(text);
        // The parent check keeps a repeated open from adding the overlay a second time, which
        // addView would reject.
        if (mOverlay.getParent() == null) {
            mFrame.addView(mOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void close() {
        // Does nothing before the first open or when the overlay is already closed.
        if (mOverlay != null && mOverlay.getParent() != null) {
            mFrame.removeView(mOverlay);
        }
    }
}
