/*
 * Drives the background chooser through its launch-for-result helper in three cases: a built-in
 * choice, a picture taken through the image picker, and cancelling. Each result is handed back to
 * the host, so the callback passed at launch records the code and data that the asserts read.
 */
package com.renrevex.countdowndays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SImagePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BgSelActivityTest {
    private SActivityBase host;
    private int gotCode;
    private Intent gotData;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(SActivityBase.class).setup().get();
        gotCode = 0;
    }

    /**
     * Launches from the host, takes the intent it started and builds the chooser from it. The id
     * and uri are the current selection passed in.
     */
    private BgSelActivity open(int id, String uri) {
        BgSelActivity.startActivityForResult(host, id, uri, (code, data) -> {
            gotCode = code;
            gotData = data;
        });
        Intent it = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(BgSelActivity.class, it).setup().get();
    }

    static View item(Activity a, int pos) {
        ViewGroup list = a.findViewById(R.id.slv_bgs_list);
        // The items sit in the first child of the list's first child.
        ViewGroup box = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        return box.getChildAt(pos);
    }

    private static Object selMark(Activity a, int pos) {
        // A selected item's icon has a background; the icons of other items return null.
        return item(a, pos).findViewById(R.id.item_iv_icon).getBackground();
    }

    /** The result goes back to the host's callback as the app receives it. */
    private void handBack(BgSelActivity a) {
        ShadowActivity s = shadowOf(a);
        shadowOf(host).receiveResult(new Intent(host, BgSelActivity.class), s.getResultCode(), s.getResultIntent());
    }

    @Test
    public void choosesBuiltInBackground() {
        // Current id 2 marks position 3, and clicking position 5 returns id 4, so positions run
        // one ahead of ids.
        BgSelActivity a = open(2, "");
        assertNotNull(selMark(a, 3));
        item(a, 5).performClick();
        assertNull(selMark(a, 3));
        assertNotNull(selMark(a, 5));
        a.findViewById(R.id.sib_bgs_ok).performClick();
        handBack(a);
        // Code 1 means OK; a built-in choice comes back with an empty URI.
        assertEquals(1, gotCode);
        assertEquals(4, gotData.getIntExtra(BgSelActivity.EXTRA_RESULT_IMAGE_ID, -9));
        assertEquals("", gotData.getStringExtra(BgSelActivity.EXTRA_RESULT_IMAGE_URI));
    }

    /**
     * Native graphics lets the 4x3 PNG be encoded here and decoded by the app.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void choosesPictureThroughPicker() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(host.getContentResolver()).registerInputStreamSupplier(Uri.parse("content://pics/7"),
                () -> new ByteArrayInputStream(png.toByteArray()));
        BgSelActivity a = open(0, "");
        // The position just past the built-in list opens the picker.
        item(a, Record.getBgListSize() + 1).performClick();
        Intent pickerIntent = shadowOf(a).getNextStartedActivity();
        assertEquals(SImagePickerActivity.class.getName(), pickerIntent.getComponent().getClassName());

        SImagePickerActivity picker = Robolectric.buildActivity(SImagePickerActivity.class, pickerIntent).setup().get();
        Intent doc = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, doc.getAction());
        // Fakes the document chooser returning the registered URI. The picker must answer with
        // code 1 and a list that holds that URI.
        shadowOf(picker).receiveResult(doc, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pics/7")));
        assertEquals(1, shadowOf(picker).getResultCode());
        ArrayList<String> list = shadowOf(picker).getResultIntent().getStringArrayListExtra("EXTRA_RESULT_LIST");
        assertEquals("content://pics/7", list.get(0));

        // Hands the picker's result back to the chooser before confirming.
        shadowOf(a).receiveResult(pickerIntent, 1, shadowOf(picker).getResultIntent());
        a.findViewById(R.id.sib_bgs_ok).performClick();
        handBack(a);
        assertEquals(1, gotCode);
        // A picked picture reports image id -1 together with its URI.
        assertEquals(-1, gotData.getIntExtra(BgSelActivity.EXTRA_RESULT_IMAGE_ID, -9));
        assertEquals("content://pics/7", gotData.getStringExtra(BgSelActivity.EXTRA_RESULT_IMAGE_URI));
        // again, from the cached copy
        assertNotNull(((ImageView) open(-1, "content://pics/7").findViewById(R.id.iv_bgs_bg)).getDrawable());
    }

    @Test
    public void cancelAndBackReturn3() {
        BgSelActivity a = open(1, "");
        a.findViewById(R.id.sib_bgs_cancel).performClick();
        handBack(a);
        assertEquals(3, gotCode);

        // Reset so the back case cannot pass on the cancel case's code.
        gotCode = 0;
        BgSelActivity b = open(1, "");
        b.onBackPressed();
        handBack(b);
        assertEquals(3, gotCode);
    }
}
