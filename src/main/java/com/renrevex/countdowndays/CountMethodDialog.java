/*
 * Dialog that lists count methods in two fixed text rows, highlights the current one and reports a
 * new pick through EventHandler. showDialog creates the dialog through the base helper and gives
 * the new instance its starting index and handler, which setupViews uses when it builds the rows.
 * Clicking the highlighted row dismisses the dialog. Clicking another row moves the highlight and
 * calls onSelChanged, leaving the dialog open.
 */
package com.renrevex.countdowndays;

import android.app.Dialog;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;

public class CountMethodDialog extends SDialogBase {
    private static final String TAG = "CountMethodDialog";
    private static final boolean DEBUG = false;

    private EventHandler mEventHandler;

    /**
     * Index of the highlighted row; it must stay below TYPE_TV_ID.length, because the click
     * handler uses it to find the old row.
     */
    private int mCurIndex = 0;
    private static final int COLOR_BG_NORMAL = Color.TRANSPARENT;
    private int mColorMaskHighlight;

    /**
     * Only two rows exist in the layout; rows at or beyond Record.METHOD_COUNT_MAX are hidden.
     */
    private static final int[] TYPE_TV_ID = {R.id.scm_dlg_tv_0, R.id.scm_dlg_tv_1};

    public interface EventHandler {
        void onSelChanged(int i);
    }

    @Override
    protected int layoutResId() {
        return R.layout.dialog_count_method;
    }

    @Override
    protected void setupViews(final Dialog dlg) {
        log("setupViews");
        // Highlight colour is read per dialog from its context.
        mColorMaskHighlight = ContextCompat.getColor(dlg.getContext(), R.color.colorMajorMask);
        for (int i = 0; i < TYPE_TV_ID.length; i++) {
            final TextView tv = dlg.findViewById(TYPE_TV_ID[i]);
            if (i < Record.METHOD_COUNT_MAX) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(Record.countMethodName(dlg.getContext(), i));
                if (i == mCurIndex)
                    tv.setBackgroundColor(mColorMaskHighlight);
                else
                    tv.setBackgroundColor(COLOR_BG_NORMAL);
                // Captured copy of i so each listener keeps its own row index.
                final int index = i;
                tv.setOnClickListener(v -> {
                    if (mCurIndex == index) {
                        dismiss();
                        return;
                    }
                    // The previous row is cleared before mCurIndex moves, so only one row stays
                    // highlighted.
                    TextView tvOld = dlg.findViewById(TYPE_TV_ID[mCurIndex]);
                    tvOld.setBackgroundColor(COLOR_BG_NORMAL);
                    tv.setBackgroundColor(mColorMaskHighlight);
                    mCurIndex = index;
                    // The handler is optional; without one the choice only changes the highlight.
                    if (mEventHandler != null)
                        mEventHandler.onSelChanged(mCurIndex);
                });
            } else {
                // INVISIBLE keeps the row's space in the layout, unlike GONE.
                tv.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setIndex(int index) {
        mCurIndex = index;
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public static void showDialog(final SActivityBase activity, int index, final EventHandler handler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public CountMethodDialog newInstance() {
                return new CountMethodDialog();
            }

            @Override
            public String tag() {
                // Tag passed to the base helper with this dialog.
                return "CountMethodDialog";
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                CountMethodDialog dialog = (CountMethodDialog) dlg;
                dialog.setIndex(index);
                dialog.setEventHandler(handler);
            }
        });
    }

    private static void log(String txt) {
        if (DEBUG)
            Log.d(TAG, txt);
    }
}
