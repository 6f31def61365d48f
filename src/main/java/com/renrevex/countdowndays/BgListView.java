/*
 * Shows a horizontal list of background choices built on SListView. The list starts with a margin
 * item, then one item per built-in background, then a trailing picture item for an image chosen by
 * URI. init registers the item types and their update callbacks. itemViewOnUpdate and
 * picItemViewOnUpdate draw an item from the ItemData it carries. The static newItem factories
 * build the three kinds of item, and selectable stops the margin item from being selected.
 */
package com.renrevex.countdowndays;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.list.SListView;

public class BgListView extends SListView {
    private static final String TAG = "BgListView";
    private static final boolean DEBUG = false;

    private static final int ITEM_TYPE_MARGIN = 1;
    private static final int ITEM_TYPE_PIC = 2;

    /**
     * Data attached to each item; imageId is -1 when the item was built from a URI alone.
     */
    public static class ItemData {
        final int imageId;
        final String imageUri;

        public ItemData(int id, String imgUri) {
            imageId = id;
            imageUri = imgUri;
        }

        public ItemData(String imgUri) {
            imageId = -1;
            imageUri = imgUri;
        }
    }

    public BgListView(Context context) {
        this(context, null);
    }

    public BgListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BgListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean isVertical() {
        // False makes the list lay out horizontally.
        return false;
    }

    @Override
    protected void init() {
        log("init");
        // The margin type is registered with a null update callback, and the picture type is
        // registered with picItemViewOnUpdate.
        addItemType(ITEM_TYPE_MARGIN, R.layout.item_bg_margin, null);
        setDefaultItemType(R.layout.item_bg_unit);
        addItemType(ITEM_TYPE_PIC, R.layout.item_bg_unit, this::picItemViewOnUpdate);
    }

    @Override
    protected void itemViewOnUpdate(View view, SListView.Item item, final String updateCmd) {
        log("itemViewOnUpdate");
        if (view == null)
            return;
        ItemData data = null;
        boolean isSelected = false;
        if (item != null) {
            data = item.getData(ItemData.class);
            isSelected = item.isSelected();
        }

        // The background image is reloaded only when cmdNone(updateCmd) holds; the selection icon
        // below is refreshed on every call.
        if (cmdNone(updateCmd)) {
            ImageView iv = view.findViewById(R.id.item_iv_bg);
            if (iv != null && data != null)
                Record.showBgSmallImage(iv, data.imageId, data.imageUri);
        }
        final ImageView ivIcon = view.findViewById(R.id.item_iv_icon);
        if (ivIcon != null)
            ivIcon.setBackgroundResource(isSelected ? R.drawable.xml_sel_pic : 0);
    }

    protected void picItemViewOnUpdate(View view, SListView.Item item, final String updateCmd) {
        if (view == null)
            return;
        ItemData data = getData(item);
        boolean noImage = true;
        // noImage stays true for null data, a null URI or an empty URI.
        if (data != null && data.imageUri != null && !data.imageUri.isEmpty())
            noImage = false;

        if (cmdNone(updateCmd)) {
            ImageView ivBg = view.findViewById(R.id.item_iv_bg);
            if (ivBg != null) {
                if (noImage) {
                    // Resource 0 clears any image left from an earlier bind of this recycled view.
                    ivBg.setImageResource(0);
                } else {
                    Record.showBgSmallImage(ivBg, data.imageId, data.imageUri);
                }
            }
        }

        final ImageView ivIcon = view.findViewById(R.id.item_iv_icon);
        if (ivIcon != null) {
            // The foreground is always img_pic; only the background switches between solid (no
            // image yet) and mask (an image is set).
            final int resId = noImage ? R.drawable.xml_solid_pic : R.drawable.xml_mask_pic;
            ivIcon.setImageResource(R.drawable.img_pic);
            ivIcon.setBackgroundResource(resId);
        }
    }

    @Override
    protected boolean selectable(int posi, final SListView.Item item) {
        // Margin items can never be selected; a null item is allowed.
        if (item != null && item.typeIs(ITEM_TYPE_MARGIN)) {
            log("ITEM_TYPE_MARGIN");
            return false;
        }
        return true;
    }

    int size() {
        return getItemListSize();
    }

    /**
     * Margin item with no data.
     */
    static Item newItem() {
        ItemData data = null;
        return new Item(ITEM_TYPE_MARGIN, data);
    }

    /**
     * Picture item whose data has imageId -1 and the given URI.
     */
    static Item newItem(String imgUri) {
        ItemData data = new ItemData(imgUri);
        return new Item(ITEM_TYPE_PIC, data);
    }

    /**
     * Built-in background at index id, with an empty URI and the default item type.
     */
    static Item newItem(int id) {
        ItemData data = new ItemData(id, "");
        return new Item(data);
    }

    static ItemData getData(final SListView.Item item) {
        if (item != null)
            return item.getData(ItemData.class);
        return null;
    }

    private static void log(String txt) {
        if (DEBUG) Log.d(TAG, txt);
    }
}
