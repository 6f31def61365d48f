/*
 * sShowing holds, for each tag, the dialog on screen, shared by all hosts. showDialog works in a
 * fixed order: it creates the instance, sets the host, hands over arguments, builds the Dialog,
 * sets its content, calls setupViews, registers the dialog and shows it. The dismiss listener
 * unregisters it. The package-level overload creates the dialog by reflection and uses the class
 * name as the tag.
 */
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
        // A dialog with the same tag on another host does not block. Its map entry is replaced,
        // and its later dismiss removes nothing, since remove(tag, d) only matches the same
        // instance.
        if (host == null || (old != null && old.mHost == host))
            return;
        SDialogBase d = listener.newInstance();
        d.mHost = host;
        // This runs while mDialog is still null, so arguments can only be kept in fields for
        // setupViews to use.
        listener.onShowDialog(d);
        d.mDialog = new Dialog(host);
        d.mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content is set before setupViews so that it can look up the views.
        d.mDialog.setContentView(d.layoutResId());
        d.setupViews(d.mDialog);
        d.mDialog.setOnDismissListener(di -> sShowing.remove(tag, d));
        sShowing.put(tag, d);
        d.mDialog.show();
    }

    interface OnArgs {
        void apply(SDialogBase dlg);
    }

    /**
     * Shows a new cls, tagged with its name, after args has handed it its arguments.
     */
    static void showDialog(Class<? extends SDialogBase> cls, SActivityBase host, OnArgs args) {
        showDialog(host, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                try {
                    // cls needs a no-argument constructor that can be reached here. Otherwise the
                    // reflection error is rethrown as IllegalArgumentException.
                    return cls.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            @Override
            public String tag() {
                // Because the tag is the class name, a second dialog of the same class on the same
                // host is not shown.
                return cls.getName();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                args.apply(dlg);
            }
        });
    }
}
