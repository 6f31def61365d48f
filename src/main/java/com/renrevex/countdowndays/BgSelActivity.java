/*
 * Lets the user pick a background from the built-in list or the gallery, and returns the choice to
 * the caller. onCreate reads the current id and URI from the intent, builds the list and draws the
 * preview. mCurImageId and mCurImageUri are the state shared by list clicks, the picker callback
 * and the OK button. The result code 3 set at creation is what the caller gets if the screen
 * closes without OK. OK replaces it with 1, the id, and the URI, which is sent only when the id is
 * negative.
 */
package com.renrevex.countdowndays;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SImagePickerActivity;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

public class BgSelActivity extends SActivityBase {
    private static final String TAG = "BgSelActivity";
    private static final boolean DEBUG = false;

    //input
    private static final String EXTRA_IMAGE_ID = "EXTRA_IMAGE_ID";
    private static final String EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI";

    //output
    public static final String EXTRA_RESULT_IMAGE_ID = "EXTRA_RESULT_IMAGE_ID";
    public static final String EXTRA_RESULT_IMAGE_URI = "EXTRA_RESULT_IMAGE_URI";

    private static final int SCOLL_BACK_DP = 20;
    private static final int ITEM_0_WIDTH_DP = 12;
    private static final int ITEM_UNIT_WIDTH_DP = 94;

    private int mCurImageId = 0;
    private String mCurImageUri = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("onCreate");
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.lay_bgs_password_protect;

        overrideOpenTransition(R.anim.anim_activity_zoom_enter, R.anim.anim_activity_stay_put);

        setContentView(R.layout.activity_sel_bg, 0);

        parseIntentExtra();

        findViewById(R.id.sib_bgs_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.sib_bgs_ok).setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT_IMAGE_ID, mCurImageId);
            // A non-negative id means a built-in background, so the URI is sent empty; -1 marks a
            // gallery image.
            String uriStr = mCurImageId >= 0 ? "" : mCurImageUri;
            data.putExtra(EXTRA_RESULT_IMAGE_URI, uriStr);
            setResult(1, data);
            finish();
        });

        setupList();
        updateBg();
        // Default result when the user cancels or backs out; the OK handler overrides it.
        setResult(3);
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        setupSystemBars(this, R.id.lay_bgs_status_bar, R.id.lay_bgs_navigation_bar);
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_zoom_exit);
    }

    private void parseIntentExtra() {
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        if (b != null) {
            mCurImageId = b.getInt(EXTRA_IMAGE_ID, 0);
            // getString returns null when the extra is absent, so mCurImageUri can be null here.
            mCurImageUri = b.getString(EXTRA_IMAGE_URI);
        }
    }

    /**
     * The list holds position 0 for the margin, 1..N for the built-ins (N =
     * Record.getBgListSize()) and N+1 for the picture item. With N=5 and id 2 the selection is 3;
     * with id -1 nothing matches and position 6 is selected.
     */
    private void setupList() {
        final List<SListView.Item> itemList = new ArrayList<>();
        itemList.add(BgListView.newItem());
        int iImg = -1;
        for (int i = 0; i < Record.getBgListSize(); i++) {
            itemList.add(BgListView.newItem(i));
            if (i == mCurImageId)
                iImg = i + 1;
        }
        itemList.add(BgListView.newItem(mCurImageUri));
        int l = 0;
        if (iImg >= 1)
            l = iImg;
        else
            l = Record.getBgListSize() + 1;
        final int listPos = l;
        final BgListView lv = findViewById(R.id.slv_bgs_list);
        lv.setItems(itemList);
        lv.setSelected(listPos);
        lv.setItemClickCallback((position, item) -> {
            log("itemClickCallback");
            // Position 0 is the margin item and does nothing.
            if (position <= 0)
                return;
            // The picture item opens the image picker instead of changing the selection directly.
            if (position == Record.getBgListSize() + 1) { //open gallery
                openGallery();
                return;
            }
            BgListView.ItemData data = BgListView.getData(item);
            if (data != null) {
                // Only the id changes; the stale URI is ignored on OK because the id is
                // non-negative.
                mCurImageId = data.imageId;
                updateBg();
            }
        });
        // Posted so the scroll runs after the list has laid out its items.
        lv.post(() -> {
            if (listPos <= 1) {
                lv.scrollToPosition(0);
            } else {
                // Offset = (listPos-1)*94 + 12 - 20 dp, leaving the selected item slightly in from
                // the left edge; listPos 3 gives 2*94+12-20 = 180 dp.
                lv.scrollBy(SScreen.dp2Px((listPos - 1) * ITEM_UNIT_WIDTH_DP + ITEM_0_WIDTH_DP - SCOLL_BACK_DP), 0);
            }
        });
    }

    /**
     * The picture item is always last, so its data is replaced with the current URI before it is
     * selected and scrolled into view.
     */
    private void selectImgUriItem() {
        BgListView lv = findViewById(R.id.slv_bgs_list);
        int listSize = lv.size();
        if (listSize > 0) {
            int pos = listSize - 1;
            BgListView.ItemData data = new BgListView.ItemData(mCurImageUri);
            lv.setSelected(pos);
            lv.updateItemData(pos, data);
            lv.scrollToPosition(pos);
        }
    }

    private void updateBg() {
        ImageView ivBg = findViewById(R.id.iv_bgs_bg);
        Record.showBgImage(ivBg, mCurImageId, mCurImageUri, false);
    }

    private void openGallery() {
        log("mCurImageUri " + mCurImageUri);
        // Passes the current URI to the picker wrapped as a one-element bracketed, quoted list.
        String path = "[\"" + mCurImageUri + "\"]";
        SImagePickerActivity.startActivityForResult(this, 1, path, (resultCode, data) -> {
            if (resultCode == 1 && data != null) {
                List<String> list = data.getStringArrayListExtra(SImagePickerActivity.EXTRA_RESULT_LIST);
                if (list == null)
                    return;
                // Only the first returned entry is used.
                mCurImageUri = list.get(0);
                if (mCurImageUri == null)
                    mCurImageUri = "";
                // An empty result keeps the previous id, so the preview stays on the built-in
                // image.
                if (!mCurImageUri.isEmpty())
                    mCurImageId = -1;
                selectImgUriItem();
                updateBg();
            } else {
                // On cancel the list is rebuilt so the selection matches the current id and URI
                // again.
                setupList();
            }
        });
    }

    /**
     * Does nothing when base is null; otherwise packs the current id and URI and starts this
     * screen with the callback.
     */
    public static void startActivityForResult(SActivityBase base, int id, String imgUri, SResultCallback callback) {
        if (base == null)
            return;
        Intent intent = new Intent(base, BgSelActivity.class);
        intent.putExtra(EXTRA_IMAGE_ID, id);
        intent.putExtra(EXTRA_IMAGE_URI, imgUri);
        base.startActivityForResult(intent, callback);
    }

    private static void log(String txt) {
        if (DEBUG) Log.d(TAG, txt);
    }
}
