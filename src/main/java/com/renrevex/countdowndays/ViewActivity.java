/*
 * Shows one countdown record full screen and lets the user pin, archive, unarchive, delete, edit,
 * share or make a widget from it. The record id arrives as an intent extra and is loaded
 * asynchronously into mRecord, which actions change, and into mRecordToShow, a separate Record
 * built from it, which drives the display. onCreate wires the buttons, and onResume calls
 * update(), which loads the record again whenever either field is still null and then redraws.
 * Each action that changes the record sets a result code and finishes once its tip effect ends: 1
 * after pin or archive changes, 6 after deletion, and 3 if nothing else is set.
 */
package com.renrevex.countdowndays;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SOnEffectPlaying;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.STipTextView;

public class ViewActivity extends SActivityBase {
    private static final String TAG = "ViewActivity";
    private static final boolean DEBUG = false;

    private static final String EXTRA_ID = "EXTRA_ID";

    /**
     * Stays -1 when the intent has no EXTRA_ID; update() still queries with that value.
     */
    private int mViewRecordId = -1;
    private Record mRecord;
    private Record mRecordToShow;
    private DataController mDc;

    private STipTextView mTtvTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.lay_view_password_protect;
        containInterstitialAds = true;
        overrideOpenTransition(R.anim.anim_activity_zoom_enter, R.anim.anim_activity_stay_put);

        setContentView(R.layout.activity_view, 0);

        parseIntentExtra();

        mDc = DataController.major(this);
        // The query only runs for a non-negative id; if it has not returned by onResume, update()
        // starts its own query and redraws itself when that one returns.
        if (mViewRecordId >= 0)
            DataController.major(ViewActivity.this).queryRecord(mViewRecordId, (rcd) -> {
                    if (rcd != null) {
                        mRecord = rcd;
                        // Actions such as pinning change mRecord, while the screen reads
                        // mRecordToShow, so the pin icon keeps the old state until the activity
                        // closes.
                        mRecordToShow = new Record(mRecord);
                    }
            });

        mTtvTip = findViewById(R.id.ttv_view_tip);

        findViewById(R.id.sib_view_back).setOnClickListener(view -> finish());
        findViewById(R.id.sib_view_edit).setOnClickListener(view -> {
            if (null == mRecord)
                return;
            // Result 5 clears mRecord so that the update() in the next onResume loads the edited
            // record again; result 6 is passed on to this activity's caller, which then finishes.
            EditActivity.startActivityForResult(this, mRecord.id, mRecord.type, (resultCode, intent) -> {
                if (resultCode == 5) {
                    mRecord = null;

                } else if (resultCode == 6) {
                    setResult(6);
                    finish();
                }
            });
        });
        findViewById(R.id.sib_view_widget).setOnClickListener(view -> {
            if (mRecordToShow != null)
                WidgetPickerDlg.showDialog(this, mRecordToShow.id, mRecordToShow.imageUri);
        });

        findViewById(R.id.sib_view_left).setOnClickListener(view -> {
            if (null == mRecord)
                return;
            // The left button has two roles: for archived records it asks to delete, otherwise it
            // toggles pinning.
            if (mRecord.archived) {
                checkDel();

            } else {
                // The flag is flipped on mRecord before it is stored, so the hint on the next
                // lines reads the new state; for example an unpinned record becomes atTop true and
                // shows the pinned hint.
                mRecord.atTop = !mRecord.atTop;
                DataController.major(this).bringToTop(mRecord, mRecord.atTop, () -> {
                    DataController.updateWidgetInfo(this);
                    DataController.updateServiceNotification(ViewActivity.this);
                    DataController.updateWidgets(ViewActivity.this);

                    String topHint = mRecord.atTop ? getString(R.string.pinned_to_top) : getString(R.string.unpinned_from_top);
                    mTtvTip.setText(topHint);
                    // The activity finishes with result 1 only when the tip effect ends, not when
                    // the store call returns.
                    mTtvTip.setOnEffectFinished(new SOnEffectPlaying() {
                        @Override
                        public void finished() {
                            setResult(1);
                            finish();
                        }
                    });
                    mTtvTip.show();
                });
            }
        });

        findViewById(R.id.sib_view_middle).setOnClickListener(view -> {
            if (null == mRecord)
                return;
            // The other buttons are hidden here and never shown again, because the activity
            // finishes once the archive tip has played.
            findViewById(R.id.sib_view_left).setVisibility(View.INVISIBLE);
            findViewById(R.id.sib_view_share).setVisibility(View.INVISIBLE);
            findViewById(R.id.sib_view_edit).setVisibility(View.INVISIBLE);
            findViewById(R.id.sib_view_widget).setVisibility(View.INVISIBLE);

            // The tip is chosen from the state before the toggle: an archived record gets the
            // unarchived note.
            final String tip = mRecord.archived ? getString(R.string.unarchived_note) : getString(R.string.archived_note);
            DataController.major(this).toggleArchive(mRecord, () -> {
                DataController.updateWidgetInfo(this);
                DataController.updateServiceNotification(ViewActivity.this);
                DataController.updateWidgets(ViewActivity.this);

                mTtvTip.setText(tip);
                mTtvTip.setOnEffectFinished(new SOnEffectPlaying() {
                    @Override
                    public void finished() {
                        setResult(1);
                        finish();
                    }
                });
                mTtvTip.show();
            });
        });
        findViewById(R.id.sib_view_share).setOnClickListener(view -> {
            if (mRecord != null)
                ShareActivity.startActivityForResult(this, mRecord.id);
        });

        // Each run of onCreate counts one view, including a re-creation of the activity.
        DataController.major(this).addViewCount(mViewRecordId);

        // This default result is replaced by 1 or 6 when an action completes.
        setResult(3);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupSystemBars(this, R.id.lay_view_status_bar, R.id.lay_view_navigation_bar);
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_zoom_exit);
        // The tip is released on each pause.
        mTtvTip.release();
    }

    private void parseIntentExtra() {
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mViewRecordId = bundle.getInt(EXTRA_ID, -1);
        }
    }

    /**
     * Redraws from mRecordToShow and then refreshes the buttons; if the query returns null,
     * nothing is drawn and the buttons keep their layout state.
     */
    private void update() {
        if ((mRecord == null) || (mRecordToShow == null)) {
            DataController.major(ViewActivity.this).queryRecord(mViewRecordId, (rcd) -> {
                    if (rcd != null) {
                        mRecord = rcd;
                        mRecordToShow = new Record(mRecord);
                        update();
                    }
            });
            return;
        }

        if (mRecordToShow != null) {
            TextView tvTitle = findViewById(R.id.tv_view_title);
            tvTitle.setText(mRecordToShow.title);
            float textSize;
            View layCountdays = findViewById(R.id.lay_view_countdays);
            View layCountdaysLine = findViewById(R.id.lay_view_countdays_line);
            // Archived records get a 20dp title and the line-style layout in place of the day
            // counter; active records get 18dp and the counter.
            if (mRecordToShow.archived) {
                textSize = 20.0f;
                layCountdays.setVisibility(View.GONE);
                layCountdaysLine.setVisibility(View.VISIBLE);
            } else {
                textSize = 18.0f;
                layCountdays.setVisibility(View.VISIBLE);
                layCountdaysLine.setVisibility(View.GONE);
            }

            View btnWidget = findViewById(R.id.sib_view_widget);
            if (mRecordToShow.archived || mRecordToShow.failToShowImage(this)) {
                // no widget pinning for archived records or records whose image can't be shown
                btnWidget.setVisibility(View.GONE);
            } else {
                btnWidget.setVisibility(View.VISIBLE);
            }

            // The size is passed with COMPLEX_UNIT_PX, so the dp value is first turned into
            // pixels.
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, SScreen.dpToPx(textSize));
            ((TextView) findViewById(R.id.tv_view_date)).setText(mRecordToShow.getDateString(true));
            final TextView day1 = findViewById(R.id.tv_view_days1);
            final TextView day2 = findViewById(R.id.tv_view_days2);
            final TextView day3 = findViewById(R.id.tv_view_days3);
            final TextView u1 = findViewById(R.id.tv_view_u1);
            final TextView u2 = findViewById(R.id.tv_view_u2);
            final TextView u3 = findViewById(R.id.tv_view_unit);
            // The record fills the three number views and three unit views itself, using the
            // single-page placement.
            mRecordToShow.showDays(Record.PLACE_SINGLE_PAGE, day1, day2, day3, u1, u2, u3, null);
            ((TextView) findViewById(R.id.tv_view_note)).setText(mRecordToShow.something);

            ImageView ivBg = findViewById(R.id.iv_view_bg);
            log("trace update: " + mRecordToShow.imageUri);
            mRecordToShow.showBgImage(ivBg, false);
        }

        updateControls();
    }

    /**
     * Sets the button icons: archived records get delete and unarchive with edit hidden; active
     * records get pin or unpin, based on atTop, and archive.
     */
    private void updateControls() {
        if (mRecordToShow == null)
            return;

        View btnEdit = findViewById(R.id.sib_view_edit);
        ImageView btnLeft = findViewById(R.id.sib_view_left);
        ImageView btnMiddle = findViewById(R.id.sib_view_middle);
        if (mRecordToShow.archived) {
            btnEdit.setVisibility(View.INVISIBLE);
            btnLeft.setImageResource(R.drawable.img_delete);
            btnMiddle.setImageResource(R.drawable.img_unarchive);
        } else {
            btnEdit.setVisibility(View.VISIBLE);
            if (mRecordToShow.atTop) {
                btnLeft.setImageResource(R.drawable.img_un_top);
            } else {
                btnLeft.setImageResource(R.drawable.img_top);
            }
            btnMiddle.setImageResource(R.drawable.img_archive);
        }
    }

    /**
     * Asks for confirmation before deleting; a close result of 1 counts as confirmed, and any
     * other result leaves the record in place.
     */
    private void checkDel() {
        SPromptWindow delCheckWindow = new SPromptWindow(this);
        delCheckWindow.setupButtons(getString(R.string.slib_ok), 1,
                getString(R.string.slib_cancel), 1);
        delCheckWindow.setOnWindowClosed(result -> {
            if (result == 1) {
                if (mRecord != null) {
                    // The id is captured before the asynchronous delete so that the completion
                    // callback does not read mRecord again.
                    int id = mRecord.id;
                    DataController.major(this).delRecord(mRecord, () -> doDelDone(id));
                } else {
                    setResult(6);
                    finish();
                }
            }
        });
        final String info = getString(R.string.del_confirm_question);
        delCheckWindow.open(0, info, null);
    }

    /**
     * Refreshes the widget bound to the deleted id, then reports result 6 to the caller.
     */
    private void doDelDone(int id) {
        DataController.updateWidget(this, id);
        setResult(6);
        finish();
    }

    /**
     * A null host is ignored; the id travels as EXTRA_ID, which parseIntentExtra reads back.
     */
    public static void startActivityForResult(SActivityBase host, int id) {
        if (host == null)
            return;
        final Intent intent = new Intent(host, ViewActivity.class);
        intent.putExtra(EXTRA_ID, id);
        host.startActivityForResult(intent, null);
    }

    private static void log(final String msg) {
    }
}
