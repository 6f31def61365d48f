/*
 * Builds a vertical list of text entries, one per record type plus the archived list, and reports
 * a tapped entry's index to the handler. show rebuilds the entries each time and moves the bubble
 * down to the anchor; hide and isShowing work only through visibility.
 */
package com.renrevex.countdowndays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.utils.SScreen;

/**
 * Drop-down of the record types under the main header. The last entry is the archived list, which
 * answers -1.
 */
public class RecordTypesBubble extends LinearLayout {
    private static final String TAG = "RecordTypesBubble";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
    }

    public interface EventHandler {
        void onTypeSelected(int typeIndex);
    }

    /**
     * May be null; taps are then ignored.
     */
    private EventHandler mEventHandler;

    public RecordTypesBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        setElevation(SScreen.dpToPx(6));
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * Lists the types from DataController, highlights curIndex, and drops down from the top of
     * anchor.
     */
    public void show(View anchor, int curIndex) {
        // Rebuilt on every show, so the highlight follows curIndex.
        removeAllViews();
        DataController dc = DataController.major(getContext());
        for (int i = 0; dc.validTypeIndex(i); i++) {
            addEntry(dc.getRecordType(i).name, i, i == curIndex);
        }
        // Never highlighted, since curIndex is a type index.
        addEntry(getContext().getString(R.string.archived_note), -1, false);

        int[] a = new int[2];
        int[] p = new int[2];
        anchor.getLocationInWindow(a);
        ((View) getParent()).getLocationInWindow(p);
        // Both positions are in window coordinates, so the difference places the bubble's top at
        // the anchor's top: anchor at 200 px, parent at 80 px gives 120 px.
        setTranslationY(a[1] - p[1]);
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    private void addEntry(String name, int index, boolean cur) {
        TextView tv = new TextView(getContext());
        tv.setText(name);
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER);
        tv.setMinWidth(SScreen.dp2Px(160));
        int pad = SScreen.dp2Px(12);
        tv.setPadding(pad, pad, pad, pad);
        if (cur) {
            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        tv.setOnClickListener(v -> {
            if (mEventHandler != null) mEventHandler.onTypeSelected(index);
        });
        addView(tv);
    }
}
