/*
 * Robolectric tests for two list widgets: the paging loader of SWidgetBindListView and the
 * selection rules of BgListView. In the first test, a fake loader logs each requested start in
 * starts and serves rows up to total. Scrolling, followed by idling the main looper, makes the
 * list ask for later pages. Calling setDataCallback again restarts loading from 0. The second test
 * checks that the row at position 0 cannot take the selection, and that clicking another row moves
 * it.
 */
package com.renrevex.countdowndays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.list.SListView;
import com.velsadex.slib.list.SWidgetBindListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
    /**
     * JUnit makes a fresh instance for each test, so this activity, starts and total never carry
     * over between tests.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> starts = new ArrayList<>();
    /**
     * Size of the fake data source; the loader trims each page to it.
     */
    private int total;

    /**
     * Reaches a row by going two levels down, through the list's first child and that child's
     * first child, whose children are the rows in order.
     */
    private static View child(SListView list, int pos) {
        return ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getChildAt(pos);
    }

    /**
     * Builds n items labelled from start on; for example, items(40, 5) gives "row 40" through "row
     * 44".
     */
    private static List<SListView.Item> items(int start, int n) {
        List<SListView.Item> l = new ArrayList<>();
        for (int i = 0; i < n; i++) l.add(new SListView.Item("row " + (start + i)));
        return l;
    }

    @Test
    public void pagesAsItScrollsAndReloadsFromStart() {
        SWidgetBindListView list = new SWidgetBindListView(act, null);
        // The binder appends "*" to selected rows, so the row text shows whether a selection was
        // applied.
        list.setDefaultItemType(android.R.layout.simple_list_item_1,
                (v, item, cmd) -> ((TextView) v).setText(item.getData(String.class) + (item.isSelected() ? "*" : "")));
        act.setContentView(list);
        total = 45;
        // Math.min keeps the last page short: with total 45, a request at 40 for 20 returns only 5
        // rows.
        SListView.DataLoader loader = (start, count, cb) -> {
            starts.add(start);
            // as the bind dialog does: a selection made before its item arrives
            if (start == 0) list.setSelected(0);
            cb.onDataLoad(items(start, Math.min(count, total - start)));
        };
        // The first page loads at once, before any looper idle, so starts is already [0] and the
        // list holds 20 items.
        list.setDataCallback(20, 5, loader, null);
        assertEquals(Arrays.asList(0), starts);
        assertEquals(20, list.getItemListSize());
        // The selection made inside the loader, before row 0 existed, still shows on row 0 once it
        // is bound.
        assertEquals("row 0*", ((TextView) child(list, 0)).getText().toString());

        // Idling without scrolling requests no further page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(0), starts);
        // Three far scrolls produce only two more requests, at 20 and 40, so loading stops once
        // all 45 rows are in.
        for (int i = 0; i < 3; i++) {
            list.scrollBy(0, 100000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(0, 20, 40), starts);
        assertEquals(45, list.getItemListSize());

        // After shrinking the source to 3 and setting the callback again, loading restarts at 0
        // and the 45 old rows are replaced by 3.
        starts.clear();
        total = 3;
        list.setDataCallback(20, 5, loader, null);
        assertEquals(Arrays.asList(0), starts);
        assertEquals(3, list.getItemListSize());
    }

    @Test
    public void marginNotSelectableAndSelectionMoves() {
        BgListView list = new BgListView(act);
        act.setContentView(list);
        list.setItems(Arrays.asList(BgListView.newItem(), BgListView.newItem(0), BgListView.newItem(1)));
        List<Integer> clicks = new ArrayList<>();
        list.setItemClickCallback((pos, item) -> clicks.add(pos));

        // The second call is ignored because position 0 cannot be selected, so row 1 keeps the
        // selection.
        list.setSelected(1);
        list.setSelected(0);
        assertTrue(selected(list, 1));
        // Clicking row 0 still reaches the click callback (clicks gets 0) but leaves the selection
        // on row 1.
        child(list, 0).performClick();
        assertTrue(selected(list, 1));
        child(list, 2).performClick();
        assertFalse(selected(list, 1));
        assertTrue(selected(list, 2));
        assertEquals(Arrays.asList(0, 2), clicks);
    }

    /**
     * A row counts as selected when its icon view has a background; rows without that icon read as
     * unselected.
     */
    private static boolean selected(SListView list, int pos) {
        View icon = child(list, pos).findViewById(R.id.item_iv_icon);
        return icon != null && icon.getBackground() != null;
    }
}
