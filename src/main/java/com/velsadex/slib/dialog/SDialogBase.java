package com.velsadex.slib.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import com.velsadex.slib.activity.SActivityBase;

import java.util.HashMap;
import java.util.Map;

/**
 * A dialog over its host screen, showing layoutResId(). A host shows one dialog per tag at a time.
 */
public abstract class SDialogBase {
    private static final Map<String, SDialogBase> sShowing = new HashMap<>();

    private Activity mHost;
    private Dialog mDialog;

    public interface OnShowDialogListener {
        SDialogBase newInstance();

        String tag();

        /**
         * Runs before setupViews, to hand the new dialog its arguments.
         */
        void onShowDialog(SDialogBase dlg);
    }

    protected abstract int layoutResId();

    protected abstract void setupViews(Dialog dlg);

    public Activity getHost() {
        return mHost;
    }

    public void dismiss() {
        if (mDialog != null)
            mDialog.dismiss();
    }

    public static void showDialog(SActivityBase host, OnShowDialogListener listener) {
        final String tag = listener.tag();
        SDialogBase old = sShowing.get(tag);
        if (host == null || (old != null && old.mHost == host))
            return;
        SDialogBase d = listener.newInstance();
        d.mHost = host;
        listener.onShowDialog(d);
        d.mDialog = new Dialog(host);
        d.mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.mDialog.setContentView(d.layoutResId());
        d.setupViews(d.mDialog);
        d.mDialog.setOnDismissListener(di -> sShowing.remove(tag, d));
        sShowing.put(tag, d);
        d.mDialog.show();
    }

    static <T> T create(Class<T> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
