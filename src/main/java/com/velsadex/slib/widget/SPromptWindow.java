/*
 * Builds a fresh dialog from the library layout on each open and fills its icon, title, message
 * and two weighted buttons from the stored settings. Every way of closing ends in closed(), which
 * passes the result to the listener if one is set.
 */
package com.velsadex.slib.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;

/**
 * A question with OK and cancel buttons. Closing reports RESULT_OK for OK and RESULT_CANCEL for
 * cancel or back.
 */
public class SPromptWindow {
    /**
     * Codes passed to OnWindowClosed. They are private, so code outside this class cannot name
     * them and must compare against 1 and 2.
     */
    private static final int RESULT_OK = 1;
    private static final int RESULT_CANCEL = 2;

    private final Activity mHost;
    private String mOkText;
    private String mCancelText;
    private int mOkWeight = 1;
    private int mCancelWeight = 1;
    private OnWindowClosed mOnWindowClosed;

    public interface OnWindowClosed {
        void onClosed(int result);
    }

    public SPromptWindow(Activity host) {
        mHost = host;
        // Button texts default to library strings until setupButtons replaces them.
        mOkText = host.getString(R.string.slib_ok);
        mCancelText = host.getString(R.string.slib_cancel);
    }

    /**
     * Button texts and their width weights.
     */
    public void setupButtons(String okText, int okWeight, String cancelText, int cancelWeight) {
        mOkText = okText;
        mOkWeight = okWeight;
        mCancelText = cancelText;
        mCancelWeight = cancelWeight;
    }

    public void setOnWindowClosed(OnWindowClosed l) {
        mOnWindowClosed = l;
    }

    /**
     * Shows message, with the icon iconRes (0: none) and title (null: none) above it.
     */
    public void open(int iconRes, String message, String title) {
        // Settings are read at open time, so setupButtons and setOnWindowClosed must run before
        // open to take effect.
        final Dialog dlg = new Dialog(mHost);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.slib_prompt_window);
        ImageView iv = dlg.findViewById(R.id.slib_pw_iv_icon);
        if (iconRes != 0) {
            iv.setImageResource(iconRes);
            iv.setVisibility(View.VISIBLE);
        }
        TextView tvTitle = dlg.findViewById(R.id.slib_pw_tv_title);
        if (title != null) {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        }
        ((TextView) dlg.findViewById(R.id.slib_pw_tv_msg)).setText(message);
        setupButton(dlg, R.id.slib_pw_btn_ok, mOkText, mOkWeight, RESULT_OK);
        setupButton(dlg, R.id.slib_pw_btn_cancel, mCancelText, mCancelWeight, RESULT_CANCEL);
        // Fires when the dialog is cancelled, such as by back. The buttons' dismiss() does not
        // trigger it, so each close reports only once.
        dlg.setOnCancelListener(d -> closed(RESULT_CANCEL));
        dlg.show();
    }

    private void setupButton(Dialog dlg, int id, String text, int weight, int result) {
        TextView btn = dlg.findViewById(id);
        btn.setText(text);
        ((LinearLayout.LayoutParams) btn.getLayoutParams()).weight = weight;
        btn.setOnClickListener(v -> {
            dlg.dismiss();
            closed(result);
        });
    }

    private void closed(int result) {
        if (mOnWindowClosed != null)
            mOnWindowClosed.onClosed(result);
    }
}
