/*
 * Main screen of the countdown app: it shows a paged list of records, filtered by the current type
 * index or by the archived flag, over a background taken from the first record. Taps on the title,
 * the type bubble, the settings button and the back key change mCurTypeIndex or mShowArchivedList
 * and then call update(), which redraws the title, list, background and red dot. rcdListLoad pulls
 * each page from DataController.queryRecords, sizes the top card and the bottom filler, and
 * recolours the header and bars. A new day seen in onResume or actDateChanged runs
 * launchRptRcdsChecking, which calls update again.
 */
package com.renrevex.countdowndays;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.core.SMain;
import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.STextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SActivityBase {
    private static final String TAG = "MainActivity";

    private static final boolean DEBUG = false;
    private static void log(String msg) {
    }

    private SAlarmService mAlarmService;
    private DataController mDc;
    private int mCurTypeIndex;
    /**
     * Day number last handled; onResume compares the current one against it, and a difference
     * starts the repeat-record check.
     */
    private int mCurDepoch = STimestamp.depNull();
    /**
     * First record of the list, set by queryTopRecord in onCreate and replaced by the first record
     * of page 0 in rcdListLoad; updateBg draws it, and null clears the background.
     */
    private Record mTopRecord;
    private STextView mStvTitle;
    private TextView mEmptyView;
    private RecordTypesBubble mRecordTypesBubble;
    /**
     * Set by the rdm menu callback; the dot is shown only when this is true and the archived list
     * is not open.
     */
    private boolean mRedDotShown;
    /**
     * When true, the list shows archived records, the title shows the archived label with no
     * arrow, the settings button acts as back, add is hidden, and taps on the title and the empty
     * view are ignored.
     */
    private boolean mShowArchivedList;
    private boolean mLayoutPending;
    /**
     * Posted from onStart with a 300 ms delay so that MainService is started on each start of the
     * screen.
     */
    private final Runnable mRunnableStart = () -> MainService.start(MainActivity.this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableBasicReceiver = true;
        super.onCreate(savedInstanceState);

        sMainCb = SMain.getInstance();
        autoQueryStatInterval = 60;
        isMainActivity = true;
        needNotificationPermission = true;
        passwordProtectLayResId = R.id.lay_main_password_protect;
        adNotifyBarResId = R.id.anb_main_bar;

        Configs.sDefNotificationWindowOn = false;

        // Creates mAlarmService, which onResume and actTimeTick use without a null check, so it
        // must run before either of them.
        initServices();

        mDc = DataController.major(this);

        setContentView(R.layout.activity_main, 0);

        // The callback stores the flag and redraws the dot at once.
        rdm.registerMenu(1, 196608, b -> {
            mRedDotShown = b;
            updateRedDot();
        });
        mRedDotShown = false;

        mShowArchivedList = false;
        mRecordTypesBubble = findViewById(R.id.tpb_main_type_sel);
        // A negative index opens the archived list; a valid index becomes the current type; an
        // invalid one leaves the type unchanged. update() runs in every case.
        mRecordTypesBubble.setEventHandler(typeIndex -> {
            closeBubble();
            if (typeIndex < 0) {
                mShowArchivedList = true;
            } else {
                DataController dc = DataController.major(this);
                if (dc.validTypeIndex(typeIndex)) {
                    mCurTypeIndex = typeIndex;
                }
            }
            update();
        });
        findViewById(R.id.lay_main_header).setOnClickListener(v -> closeBubble());
        // In archived mode this button is the back button: it returns to the type list instead of
        // opening settings.
        findViewById(R.id.sib_main_setting).setOnClickListener(v -> {
            if (mShowArchivedList) {
                mShowArchivedList = false;
                closeBubble();
                update();
                return;
            }

            closeBubble();
            Intent it = new Intent(this, SettingsActivity.class);
            startActivity(it);
        });
        findViewById(R.id.sib_main_add).setOnClickListener(v -> {
            closeBubble();
            addNewRecord();
        });
        mStvTitle = findViewById(R.id.stv_main_title);
        // Toggles the type bubble; it does nothing in archived mode, where the title has no arrow.
        mStvTitle.setOnClickListener(v -> {
            if (mShowArchivedList) return;

            if (mRecordTypesBubble != null) {
                if (mRecordTypesBubble.isShowing()) {
                    closeBubble();
                } else {
                    openBubble();
                }
            }
        });

        RecordListView listView = findViewById(R.id.slv_main_list);
        // Opens ViewActivity for the tapped record; an item with no ItemData or no record is
        // ignored.
        listView.setItemClickCallback((position, item) -> {
            closeBubble();
            RecordListView.ItemData data = RecordListView.getData(item);
            if (data != null) {
                if (data.rcd != null) {
                    ViewActivity.startActivityForResult(this, data.rcd.id);
                }
            }
        });
        listView.setOnBlankClickListener(v -> closeBubble());
        // Any change of scroll state closes the bubble.
        listView.setScrollStateCallback(isToScroll -> {
            closeBubble();
        });

        mEmptyView = findViewById(R.id.tv_main_empty);
        // In the normal list an empty list is tappable and starts a new record; in archived mode
        // the tap is ignored.
        mEmptyView.setOnClickListener(v -> {
            if (mShowArchivedList) return;

            closeBubble();
            addNewRecord();
        });

        // Gives the background a record before the first page loads; rcdListLoad later replaces
        // mTopRecord.
        mDc.queryTopRecord(mCurTypeIndex, mShowArchivedList, data -> {
            mTopRecord = data;
            updateBg();
        });
        // When the data is ready, all widgets are refreshed and then the whole screen is redrawn.
        mDc.prepareData(this, (errCode, data) -> {
            DataController.updateAllWidgets(this);
            update();
        });
    }

    @Override
    protected void onVersionUpgraded(int oldVersion, int newVersion) {
        super.onVersionUpgraded(oldVersion, newVersion);

        // Runs only when the new version code is exactly 61; other upgrades skip the image cache
        // clear.
        if (newVersion == 61) {
            log("testuser clearImageCache");
            Record.clearImageCache(this);
        }
    }

    /**
     * Starts MainService through mRunnableStart, 300 ms after each start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        (new SHandler()).postDelayed(mRunnableStart, 300);
    }

    @Override
    protected void onResume() {
        log("onResume");

        // The day is checked before super.onResume, so a new day starts the repeat-record check,
        // which calls update when it finishes.
        int depoch = STimestamp.getDepoch();
        if (depoch != mCurDepoch) {
            mCurDepoch = depoch;
            mDc.launchRptRcdsChecking(depoch, this::update);
        }

        mAlarmService.start(this);

        super.onResume();

        setupSystemBars(this, R.id.lay_main_status_bar, R.id.lay_main_navigation_bar);

        // When the base class flag isOnResumeFinished is set, update and the widget entry check
        // are skipped.
        if (isOnResumeFinished) return;

        update();

        // For a widget entry, a record id above 0 refreshes that widget and opens the record;
        // otherwise a bind id above 0 opens the bind dialog; if both are 0 or less, nothing
        // happens.
        SWidgets.homeEnterCheck(this, (widgetId, widgetType, extra) -> DataController.major(this).chkRecordAvailable(widgetId, extra, (bindWidgetId, recordId) -> {
            if (recordId > 0) {
                DataController.updateWidget(this, recordId);
                ViewActivity.startActivityForResult(this, recordId);
            } else if (bindWidgetId > 0) {
                WidgetBindDlg.showDialog(this, bindWidgetId, widgetType);
            }
        }));
    }

    @Override
    protected void onDestroy() {
        if (mAlarmService != null) mAlarmService.stop();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in archived mode returns to the type list and consumes the key; in every other case
        // the base class handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK && mShowArchivedList) {
            mShowArchivedList = false;
            closeBubble();
            update();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void actTimeTick(boolean sec) {
        // On each tick the notification check runs and the alarm service is started again; the sec
        // argument is not read.
        DataController.checkForNotification(this);
        mAlarmService.start(this);
    }

    @Override
    protected void actDateChanged(int depoch) {
        // The screen is redrawn at once for the new day, and again when the repeat-record check
        // completes.
        mCurDepoch = depoch;

        update();

        mDc.launchRptRcdsChecking(depoch, this::update);
    }

    /**
     * updateList only installs the list data callback; updateBg here uses the current mTopRecord,
     * which page 0 of the list replaces through updateTopRecord.
     */
    private void update() {
        log("update");
        updateTitle();
        updateList();
        updateBg();
        updateRedDot();
    }

    private void updateTitle() {
        ImageView ivSetting = findViewById(R.id.sib_main_setting);
        ImageView ivAdd = findViewById(R.id.sib_main_add);
        String title;
        if (mShowArchivedList) {
            title = getString(R.string.archived_note);
            mStvTitle.setDrawables(0, 0);
            ivSetting.setImageResource(R.drawable.img_back);
            ivAdd.setVisibility(View.INVISIBLE);
        } else {
            RecordType type;
            DataController dc = DataController.major(this);
            type = dc.getRecordType(mCurTypeIndex);
            // Index 0 always gets the "all types" title; an index with no type gets an empty
            // title.
            if (mCurTypeIndex == 0) {
                title = getString(R.string.type_all);
            } else if (type != null) {
                title = type.name;
            } else {
                title = "";
            }

            ivSetting.setImageResource(R.drawable.img_settings);
            ivAdd.setVisibility(View.VISIBLE);
        }
        mStvTitle.setText(title);
    }

    private void updateList() {
        RecordListView rcdListView = findViewById(R.id.slv_main_list);
        // Hands the list the loader and the preload counter, with the arguments 20 and 5; the
        // loader reads mCurTypeIndex and mShowArchivedList each time it runs.
        rcdListView.setDataCallback(20, 5, this::rcdListLoad, this::rcdListPreload);
    }

    /**
     * Loads one page and lays out the cards. Example with a 1000 px list and a 195 px card (65 dp
     * at density 3): three normal records give topHeight 1000-780=220 and totalHeight 585-195=390,
     * so bottomHeight is 610; one normal record gives topHeight 1000 and no filler; three archived
     * records give topHeight 0 and bottomHeight 1000-585=415. With a short list, topHeight can
     * come out negative.
     */
    private void rcdListLoad(int start, int count, SListView.DataCallback cb) {
        DataController dc = DataController.major(this);
        dc.queryRecords(mCurTypeIndex, mShowArchivedList, start, count, data -> {
            // Only the first page sets the top record; an empty or null first page clears it.
            if (start == 0) updateTopRecord(data);

            // Counts the records up to the end of this page, not the full total in the database.
            int totalCount = start;
            if (data != null) totalCount += data.size();

            int topHeight = 0;
            int bottomHeight = 0;
            int listViewHeight = 0;
            RecordListView rcdListView = findViewById(R.id.slv_main_list);
            if (totalCount > 0) {
                listViewHeight = rcdListView.getHeight();
                int bigItemHeight = SScreen.dp2Px(65);
                // A single normal record becomes a big card that fills the whole list.
                boolean hasTopBigItem = !mShowArchivedList && totalCount == 1;
                if (hasTopBigItem) {
                    topHeight = listViewHeight;
                } else {
                    float totalHeight = bigItemHeight * totalCount;
                    if (!mShowArchivedList) {
                        topHeight = listViewHeight - bigItemHeight * 4;  // 4 items for showing-at-most
                        // The big card is left out of the total because its height is topHeight.
                        totalHeight -= bigItemHeight;
                    }

                    if (totalHeight < listViewHeight) {
                        // The filler pads the cards so that they fill the view; the +0.5f rounds
                        // to the nearest pixel.
                        bottomHeight = (int) (listViewHeight - totalHeight + 0.5f);
                    }
                }
            }
            rcdListView.setBottomHeight(bottomHeight);

            if (totalCount > 0) {
                mEmptyView.setVisibility(View.GONE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }

            // A coloured header appears in archived mode or when the normal list is empty; the
            // bars over a full list stay transparent, and the navigation mask is used once there
            // are two or more normal records.
            int headerBkgColor, footerBkgColor;
            if (mShowArchivedList) {
                headerBkgColor = ContextCompat.getColor(this, R.color.colorPrimary);
                footerBkgColor = ContextCompat.getColor(this, R.color.colorNavMask);
            } else {
                if (totalCount > 1) {
                    footerBkgColor = ContextCompat.getColor(this, R.color.colorNavMask);
                } else {
                    footerBkgColor = Color.TRANSPARENT;
                }
                if (totalCount > 0) {
                    headerBkgColor = Color.TRANSPARENT;
                } else {
                    headerBkgColor = ContextCompat.getColor(this, R.color.colorPrimary);
                }
            }
            findViewById(R.id.lay_main_header).setBackgroundColor(headerBkgColor);
            findViewById(R.id.lay_main_status_bar).setBackgroundColor(headerBkgColor);
            findViewById(R.id.lay_main_navigation_bar).setBackgroundColor(footerBkgColor);
            // Position 0 of the first page gets topHeight; a null callback drops the page.
            if (cb != null) cb.onDataLoad(makeCardItems(data, start, topHeight));
        });
    }

    /**
     * Returns the number of items that carry a record, or -1 for a null list.
     */
    private int rcdListPreload(List<SListView.Item> items) {
        if (items == null) return -1;

        int ret = 0;
        for(SListView.Item i : items) {
            if (i == null) continue;
            RecordListView.ItemData data = i.getData(RecordListView.ItemData.class);
            if (data == null) continue;
            if (data.rcd == null) continue;

            ret += 1;
        }
        return ret;
    }

    private void updateTopRecord(List<Record> data) {
        if (data != null && !data.isEmpty()) {
            mTopRecord = data.get(0);
        } else mTopRecord = null;
        updateBg();
    }

    /**
     * Archived mode uses the archived layout for every card; otherwise position 0 gets the big
     * layout with topItemHeight, and the rest get the default layout with height 0, which keeps
     * the layout's own height. Null records are skipped, but positions still count from the query
     * offset.
     */
    private List<SListView.Item> makeCardItems(List<Record> data, int start, int topItemHeight) {
        List<SListView.Item> ret = new ArrayList<>();
        if (data == null) return ret;

        for (int i = 0, len = data.size(); i < len; i += 1) {
            Record rcd = data.get(i);
            if (rcd == null) continue;

            int pos = start + i;
            int height = 0;
            if (pos == 0) height = topItemHeight;
            RecordListView.ItemData itemData = new RecordListView.ItemData(rcd, height);
            SListView.Item item = mShowArchivedList ? new SListView.Item(RecordListView.ITEM_TYPE_ARCHIVED, itemData)
                    : pos == 0 ? new SListView.Item(RecordListView.ITEM_TYPE_BIG, itemData)
                    : new SListView.Item(itemData);
            ret.add(item);
        }
        return ret;
    }

    private void updateBg() {
        ImageView image = findViewById(R.id.iv_main_bg);
        if (mTopRecord == null) {
            // Resource id 0 clears the image, so no stale background remains.
            image.setImageResource(0);
            image.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mTopRecord.showBgImage(image, false);
        }
    }

    private void updateRedDot() {
        View view = findViewById(R.id.lay_main_red_dot);
        if (mRedDotShown && !mShowArchivedList) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Flips the arrow up and shows the bubble over the content area, with the current type index
     * passed in.
     */
    private void openBubble() {
        View anchorView = findViewById(R.id.lay_main_cont);
        mStvTitle.setDrawables(0, R.drawable.img_more_up);
        mRecordTypesBubble.show(anchorView, mCurTypeIndex);
    }

    private void closeBubble() {
        // In archived mode the title has no arrow, so it is left as it is.
        if (!mShowArchivedList) mStvTitle.setDrawables(0, R.drawable.img_more_down);
        mRecordTypesBubble.hide();
    }

    private void addNewRecord() {
        // Opens the editor with -1, the current type index and null.
        EditActivity.startActivityForResult(this, -1, mCurTypeIndex, null);
    }

    private void initServices() {
        mAlarmService = new SAlarmService();
    }

}
