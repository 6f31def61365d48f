/*
 * A scrolling container that inflates one child view per item into a LinearLayout inside a
 * ScrollView or HorizontalScrollView, chosen once by isVertical during construction. Item views
 * sit in mBox at the same index as their Item in mItems, with the optional tail view kept last, so
 * a position indexes both lists. Redraws go through updateView, which refreshes the item's
 * selected flag from mSelPos and calls its type's updater with a command: null for new data,
 * "select" for a selection change. Scroll events drive the scroll-state callback and the check
 * that asks the loader for the next page.
 */
package com.velsadex.slib.list;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling list of typed items. Each type has a layout and an updater that fills the item's
 * view. The subclass registers its types in init(). Items come from setItems, or page by page
 * from setDataCallback; an optional tail margin item follows them.
 */
public class SListView extends FrameLayout {
    static final int TYPE_DEFAULT = 0;
    private static final String CMD_SELECT = "select";
    /**
     * Milliseconds without a scroll event before scrolling counts as stopped.
     */
    private static final int SCROLL_IDLE_TIME = 150;

    public interface ItemUpdater {
        void update(View view, Item item, String updateCmd);
    }

    public interface ItemClickCallback {
        void onItemClick(int position, Item item);
    }

    public interface ScrollStateCallback {
        void onScrollState(boolean isToScroll);
    }

    public interface DataCallback {
        void onDataLoad(List<Item> items);
    }

    public interface DataLoader {
        void onLoad(int start, int count, DataCallback callback);
    }

    public interface DataPreload {
        /**
         * Returns how many of the page's items count as loaded data (a short page ends paging).
         */
        int count(List<Item> items);
    }

    public static class Item {
        private final int mType;
        private Object mData;
        private boolean mSelected;

        public Item(int type, Object data) {
            mType = type;
            mData = data;
        }

        public Item(Object data) {
            this(TYPE_DEFAULT, data);
        }

        public <T> T getData(Class<T> cls) {
            return cls.isInstance(mData) ? cls.cast(mData) : null;
        }

        public boolean isSelected() {
            return mSelected;
        }

        public boolean typeIs(int type) {
            return mType == type;
        }
    }

    private static class ItemType {
        final int layout;
        final ItemUpdater updater;

        ItemType(int l, ItemUpdater u) {
            layout = l;
            updater = u;
        }
    }

    private final SparseArray<ItemType> mTypes = new SparseArray<>();
    private final List<Item> mItems = new ArrayList<>();
    private final boolean mVertical;
    private final FrameLayout mScroller;
    private final LinearLayout mBox;
    private View mTailView;
    /**
     * -1 means nothing is selected; it may point past the loaded items, and that item shows as
     * selected once it is appended.
     */
    private int mSelPos = -1;
    private ItemClickCallback mItemClickCallback;
    private ScrollStateCallback mScrollStateCallback;
    private boolean mScrolling;

    private DataLoader mLoader;
    private DataPreload mPreloadFn;
    private int mPageSize;
    private int mPreload;
    /**
     * Generation counter: setDataCallback bumps it so answers to loads from an earlier call are
     * dropped.
     */
    private int mGen;
    /**
     * How many counted items have been asked for so far, which is the start offset of the next
     * page.
     */
    private int mLoaded;
    private boolean mLoading;
    private boolean mHasMore;

    /**
     * Runs SCROLL_IDLE_TIME ms after the last scroll event, because each event reposts it.
     */
    private final Runnable mScrollIdle = () -> {
        mScrolling = false;
        if (mScrollStateCallback != null)
            mScrollStateCallback.onScrollState(false);
    };

    public SListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Read before the scroller is built, so an isVertical override must not depend on the
        // subclass's own fields, which are not yet set.
        mVertical = isVertical();
        mScroller = mVertical ? new ScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                onScrolled();
            }
        } : new HorizontalScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                onScrolled();
            }
        };
        if (mVertical)
            ((ScrollView) mScroller).setFillViewport(true);
        else
            ((HorizontalScrollView) mScroller).setFillViewport(true);
        mScroller.setHorizontalScrollBarEnabled(false);
        mBox = new LinearLayout(context);
        mBox.setOrientation(mVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        mScroller.addView(mBox);
        addView(mScroller);
        // init runs from the constructor, before subclass field initializers, so types registered
        // there must not rely on subclass fields.
        init();
    }

    protected boolean isVertical() {
        return true;
    }

    protected void init() {
    }

    protected void setDefaultItemType(int layout) {
        addItemType(TYPE_DEFAULT, layout, this::itemViewOnUpdate);
    }

    protected void addItemType(int type, int layout, ItemUpdater updater) {
        mTypes.put(type, new ItemType(layout, updater));
    }

    protected void setTailMarginItemType(int layout) {
        // The tail view is added once here and re-added by clearItems, so it stays after all
        // items.
        mTailView = inflate(layout);
        mBox.addView(mTailView);
    }

    protected void itemViewOnUpdate(View view, Item item, String updateCmd) {
    }

    protected void tailMarginItemViewOnUpdate(View view, Item item) {
    }

    protected boolean selectable(int position, Item item) {
        return true;
    }

    /**
     * True for a full update (new data); false when only the selection changed.
     */
    protected boolean cmdNone(String updateCmd) {
        return updateCmd == null;
    }

    public int getItemListSize() {
        return mItems.size();
    }

    public void setItems(List<Item> items) {
        mSelPos = -1;
        clearItems();
        appendItems(items);
    }

    /**
     * Selects the item at position (kept for an item that is not loaded yet) unless
     * selectable() refuses it.
     */
    public void setSelected(int position) {
        // Positions out of range skip the selectable check and are still stored.
        if (position >= 0 && position < mItems.size() && !selectable(position, mItems.get(position)))
            return;
        int old = mSelPos;
        mSelPos = position;
        // The old and new positions are both redrawn with CMD_SELECT; updateView ignores -1 and
        // positions not yet loaded.
        updateView(old, CMD_SELECT);
        updateView(position, CMD_SELECT);
    }

    public void updateItemData(int position, Object data) {
        if (position < 0 || position >= mItems.size())
            return;
        mItems.get(position).mData = data;
        updateView(position, null);
    }

    public void scrollToPosition(int position) {
        View v = mBox.getChildAt(position);
        if (v != null)
            mScroller.scrollTo(v.getLeft(), v.getTop());
    }

    @Override
    public void scrollBy(int x, int y) {
        mScroller.scrollBy(x, y);
    }

    public void setItemClickCallback(ItemClickCallback cb) {
        mItemClickCallback = cb;
    }

    public void setOnBlankClickListener(OnClickListener l) {
        mBox.setOnClickListener(l);
    }

    public void setScrollStateCallback(ScrollStateCallback cb) {
        mScrollStateCallback = cb;
    }

    /**
     * Reloads from the start: loader gets (start, pageSize) for the first page now and for the
     * next one when the user scrolls within preload items of the end. preloadFn (null: the page
     * size) tells how many items of a page count; fewer than pageSize ends paging.
     */
    public void setDataCallback(int pageSize, int preload, DataLoader loader, DataPreload preloadFn) {
        mGen++;
        mPageSize = pageSize;
        mPreload = preload;
        mLoader = loader;
        mPreloadFn = preloadFn;
        mLoaded = 0;
        mHasMore = true;
        mSelPos = -1;
        loadPage();
    }

    private void loadPage() {
        mLoading = true;
        final int gen = mGen;
        final int start = mLoaded;
        // The loader may answer later; gen and start are captured so a stale answer is dropped and
        // the first page replaces the current items.
        mLoader.onLoad(start, mPageSize, items -> {
            if (gen != mGen)
                return;
            mLoading = false;
            int n = mPreloadFn != null ? mPreloadFn.count(items) : (items == null ? 0 : items.size());
            // Example: with pageSize 20, a page counting 12 items sets mHasMore false and stops
            // paging, while a count of 20 keeps it going.
            mHasMore = n >= mPageSize;
            // A negative count from preloadFn does not move the offset back.
            mLoaded += Math.max(n, 0);
            if (start == 0)
                clearItems();
            appendItems(items);
            // Posted so the new views are laid out before checkMore measures them; a short first
            // screen can then trigger the next load at once.
            post(this::checkMore);
        });
    }

    private void checkMore() {
        if (mLoader == null || mLoading || !mHasMore || mItems.isEmpty())
            return;
        // Measures the view preload items from the end; for example, 30 items with preload 5 uses
        // child 25. gap is that view's distance past the visible edge, and a gap of 0 or less
        // loads the next page.
        View v = mBox.getChildAt(Math.max(mItems.size() - mPreload, 0));
        int gap = mVertical ? v.getTop() - mScroller.getScrollY() - mScroller.getHeight()
                : v.getLeft() - mScroller.getScrollX() - mScroller.getWidth();
        if (gap <= 0)
            loadPage();
    }

    private void onScrolled() {
        if (!mScrolling) {
            mScrolling = true;
            if (mScrollStateCallback != null)
                mScrollStateCallback.onScrollState(true);
        }
        // Removing and reposting means the idle callback fires only after scrolling pauses for
        // SCROLL_IDLE_TIME.
        removeCallbacks(mScrollIdle);
        postDelayed(mScrollIdle, SCROLL_IDLE_TIME);
        checkMore();
    }

    private void clearItems() {
        mItems.clear();
        mBox.removeAllViews();
        // removeAllViews also drops the tail view, so it is put back to stay last.
        if (mTailView != null)
            mBox.addView(mTailView);
    }

    private void appendItems(List<Item> items) {
        if (items != null) {
            for (Item item : items) {
                int pos = mItems.size();
                mItems.add(item);
                View v = inflate(typeOf(item).layout);
                v.setOnClickListener(this::onItemViewClick);
                // Inserted at pos, before the tail view, keeping view indexes equal to item
                // indexes.
                mBox.addView(v, pos);
                updateView(pos, null);
            }
        }
        if (mTailView != null)
            tailMarginItemViewOnUpdate(mTailView, null);
    }

    private void onItemViewClick(View v) {
        // The position comes from the view's current index, so it stays correct after clears and
        // appends.
        int pos = mBox.indexOfChild(v);
        Item item = mItems.get(pos);
        if (selectable(pos, item))
            setSelected(pos);
        if (mItemClickCallback != null)
            mItemClickCallback.onItemClick(pos, item);
    }

    private void updateView(int pos, String cmd) {
        if (pos < 0 || pos >= mItems.size())
            return;
        Item item = mItems.get(pos);
        // The selected flag is recomputed on each redraw, not only on selection changes.
        item.mSelected = pos == mSelPos;
        ItemUpdater u = typeOf(item).updater;
        if (u != null)
            u.update(mBox.getChildAt(pos), item, cmd);
    }

    private ItemType typeOf(Item item) {
        // Unregistered types fall back to the default type; with no default registered, typeOf
        // returns null.
        return mTypes.get(item.mType, mTypes.get(TYPE_DEFAULT));
    }

    private View inflate(int layout) {
        return LayoutInflater.from(getContext()).inflate(layout, mBox, false);
    }
}
