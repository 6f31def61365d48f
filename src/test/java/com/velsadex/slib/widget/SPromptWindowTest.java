/*
 * Checks that one SPromptWindow reports a result each time it closes, across three opens. OK
 * reports 1 and closes the dialog. The cancel button and a dialog cancel, as the back key does,
 * each report 2.
 */
package com.velsadex.slib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.velsadex.slib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SPromptWindowTest {
    @Test
    public void okGives1CancelAndBackGive2() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> results = new ArrayList<>();
        SPromptWindow w = new SPromptWindow(host);
        w.setupButtons("Yes", 1, "No", 1);
        w.setOnWindowClosed(results::add);

        w.open(0, "Delete?", null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Delete?", ((TextView) d.findViewById(R.id.slib_pw_tv_msg)).getText().toString());
        assertEquals("Yes", ((TextView) d.findViewById(R.id.slib_pw_btn_ok)).getText().toString());
        d.findViewById(R.id.slib_pw_btn_ok).performClick();
        assertFalse(d.isShowing());

        w.open(0, "Delete?", null);
        ShadowDialog.getLatestDialog().findViewById(R.id.slib_pw_btn_cancel).performClick();
        w.open(0, "Delete?", null);
        // Dialog.cancel sends its cancel message through the main looper, so the idle below is
        // needed before the third result arrives.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 2, 2), results);
    }
}
