/*
 * Checks the count-method dialog. The current method's row shows the mask colour. Choosing another
 * method reports it at once and moves the highlight while the dialog stays open. Choosing the
 * current one closes the dialog without reporting.
 */
package com.renrevex.countdowndays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountMethodDialogTest {
    /**
     * Backgrounds are read as plain colour drawables; any other drawable type would fail the cast.
     */
    private static int bg(Dialog d, int id) {
        return ((ColorDrawable) d.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void highlightsCurrentReportsNewAndClosesOnCurrent() {
        SActivityBase host = Robolectric.buildActivity(SActivityBase.class).setup().get();
        int mask = ContextCompat.getColor(host, R.color.colorMajorMask);
        List<Integer> chosen = new ArrayList<>();
        // Opens with method 1 current; chosen collects every reported choice.
        CountMethodDialog.showDialog(host, 1, chosen::add);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(mask, bg(d, R.id.scm_dlg_tv_1));
        assertEquals(Color.TRANSPARENT, bg(d, R.id.scm_dlg_tv_0));
        assertEquals(Record.countMethodName(host, 0), ((TextView) d.findViewById(R.id.scm_dlg_tv_0)).getText().toString());

        // Method 0 differs from the current method 1, so it is reported and highlighted.
        d.findViewById(R.id.scm_dlg_tv_0).performClick();
        assertEquals(List.of(0), chosen);
        assertEquals(mask, bg(d, R.id.scm_dlg_tv_0));
        assertEquals(Color.TRANSPARENT, bg(d, R.id.scm_dlg_tv_1));
        assertTrue(d.isShowing());

        // Now that it is current, the same row closes the dialog and adds nothing.
        d.findViewById(R.id.scm_dlg_tv_0).performClick();
        assertFalse(d.isShowing());
        assertEquals(List.of(0), chosen);
    }
}
