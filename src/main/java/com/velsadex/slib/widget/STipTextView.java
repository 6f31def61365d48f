package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velsadex.slib.core.SHandler;

/**
 * A tip that shows its text for a while, then hides and calls the effect listener.
 */
public class STipTextView extends TextView {
    private static final int SHOW_TIME = 1500;

    private final SHandler mHandler = new SHandler();
    private SOnEffectPlaying mOnEffectFinished;

    private final Runnable mRunnableEnd = () -> {
        setVisibility(GONE);
        if (mOnEffectFinished != null)
            mOnEffectFinished.finished();
    };

    public STipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEffectFinished(SOnEffectPlaying l) {
        mOnEffectFinished = l;
    }

    public void show() {
        mHandler.removeCallbacks(mRunnableEnd);
        setVisibility(VISIBLE);
        mHandler.postDelayed(mRunnableEnd, SHOW_TIME);
    }

    /**
     * Stops a running tip without calling the listener.
     */
    public void release() {
        mHandler.removeCallbacks(mRunnableEnd);
        setVisibility(GONE);
    }
}
