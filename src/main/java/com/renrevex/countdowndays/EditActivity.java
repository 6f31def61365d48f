/*
 * Loads or creates one record, lets the user change its fields through dialogs, and writes it
 * through DataController. A new record starts with the type passed in and today's day. An existing
 * one is fetched by id, and the screen closes if no row has that id. setup stores the record in
 * mRecord and only then attaches the row listeners, so every dialog callback can rely on mRecord
 * being set. Each choice changes mRecord in memory and redraws the summary rows; nothing is stored
 * until save or delete, whose callbacks refresh widgets and the notification window and then
 * finish.
 */
package com.renrevex.countdowndays;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.widget.SPromptWindow;

import java.util.Calendar;

/**
 * Adds a record (id -1) or edits one. Result 5 after a save, 6 after a delete.
 */
public class EditActivity extends SActivityBase {
    private static final String TAG = "EditActivity";
    private static final boolean DEBUG = false;

    /**
     * Intent extra keys. A missing or negative id means a new record; the type extra is read only
     * for new records.
     */
    private static final String EXTRA_ID = "EXTRA_ID";
    private static final String EXTRA_TYPE = "EXTRA_TYPE";

    /**
     * Receives the index picked in a choose() dialog; the caller stores it in a field of mRecord.
     */
    private interface OnChosen {
        void chosen(int i);
    }

    /**
     * Null until setup runs; every listener that reads it is attached in setup.
     */
    private Record mRecord;
    private boolean mIsNew;
    /**
     * The day as first shown. save compares against it to decide whether the record may remind
     * again.
     */
    private int mLoadedDepoch;
    private EditText mEtTitle;
    private EditText mEtNote;
    private EditText mEtNotify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.lay_edit_password_protect;
        setContentView(R.layout.activity_edit, 0);

        mEtTitle = findViewById(R.id.edt_title);
        mEtNote = findViewById(R.id.edt_note);
        mEtNotify = findViewById(R.id.edt_notify);
        // Cancel is wired before loading, so it works while an existing record is still being
        // fetched.
        findViewById(R.id.edt_cancel).setOnClickListener(v -> finish());

        int id = getIntent().getIntExtra(EXTRA_ID, -1);
        mIsNew = id < 0;
        if (mIsNew) {
            Record rcd = new Record();
            rcd.type = getIntent().getIntExtra(EXTRA_TYPE, 0);
            rcd.depoch = STimestamp.getDepoch();
            setup(rcd);
        } else {
            ((TextView) findViewById(R.id.edt_header)).setText(R.string.edit);
            // The callback runs on the main thread. A null record means no row has this id, so the
            // screen closes.
            DataController.major(this).queryRecord(id, rcd -> {
                if (rcd == null) finish();
                else setup(rcd);
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupSystemBars(this, R.id.lay_edit_status_bar, R.id.lay_edit_navigation_bar);
    }

    /**
     * The controls act once the record is there.
     */
    private void setup(Record rcd) {
        mRecord = rcd;
        mLoadedDepoch = rcd.depoch;
        // An existing record's header was already set in onCreate, before the query.
        if (mIsNew) ((TextView) findViewById(R.id.edt_header)).setText(R.string.edit_new);
        mEtTitle.setText(rcd.title);
        mEtNote.setText(rcd.something);
        // An empty field is read back as 0 in save, which turns reminders off for the record.
        mEtNotify.setText(String.valueOf(rcd.notifyDays));

        findViewById(R.id.edt_save).setOnClickListener(v -> save());
        findViewById(R.id.edt_day).setOnClickListener(v -> pickDay());
        findViewById(R.id.edt_method).setOnClickListener(v ->
                CountMethodDialog.showDialog(this, mRecord.method, i -> {
                    mRecord.method = i;
                    updateRows();
                }));
        findViewById(R.id.edt_pattern).setOnClickListener(v -> {
            // Each entry shows the pattern name and its note on two lines; the entry index is the
            // stored pattern value.
            String[] items = new String[Record.PATTERN_MAX];
            for (int i = 0; i < items.length; i++) {
                items[i] = Record.patternName(this, i) + "\n" + Record.patternNote(this, i);
            }
            choose(R.string.edit_pattern, items, mRecord.pattern, i -> mRecord.pattern = i);
        });
        findViewById(R.id.edt_repeat).setOnClickListener(v -> {
            String[] items = new String[Record.REPEAT_MAX];
            for (int i = 0; i < items.length; i++) items[i] = Record.repeatName(this, i);
            choose(R.string.edit_repeat, items, mRecord.repeat, i -> mRecord.repeat = i);
        });
        findViewById(R.id.edt_type).setOnClickListener(v -> {
            DataController dc = DataController.major(this);
            // Counts the types by probing validTypeIndex until it fails, so n equals the list
            // size. Index 0, the all-types entry, is offered too.
            int n = 0;
            while (dc.validTypeIndex(n)) n++;
            String[] items = new String[n];
            for (int i = 0; i < n; i++) items[i] = dc.getRecordType(i).name;
            choose(R.string.edit_type, items, mRecord.type, i -> mRecord.type = i);
        });
        findViewById(R.id.edt_bg_row).setOnClickListener(v ->
                BgSelActivity.startActivityForResult(this, mRecord.imageId, mRecord.imageUri, (resultCode, data) -> {
                    // Only result code 1 with data carries a picked background; otherwise the
                    // current one is kept.
                    if (resultCode != 1 || data == null) return;
                    mRecord.imageId = data.getIntExtra(BgSelActivity.EXTRA_RESULT_IMAGE_ID, mRecord.imageId);
                    mRecord.imageUri = data.getStringExtra(BgSelActivity.EXTRA_RESULT_IMAGE_URI);
                    updateRows();
                }));
        View del = findViewById(R.id.edt_delete);
        // A new record has no row yet, so there is nothing to delete.
        del.setVisibility(mIsNew ? View.GONE : View.VISIBLE);
        del.setOnClickListener(v -> checkDel());
        updateRows();
    }

    private void updateRows() {
        DataController dc = DataController.major(this);
        // getRecordType returns null for an index outside the list, and the row then shows an
        // empty value.
        RecordType type = dc.getRecordType(mRecord.type);
        setRow(R.id.edt_day, R.string.edit_day, mRecord.getDateString(true));
        setRow(R.id.edt_method, R.string.edit_method, mRecord.getMethodName(this));
        setRow(R.id.edt_pattern, R.string.edit_pattern, mRecord.getPatternName(this));
        setRow(R.id.edt_repeat, R.string.edit_repeat, mRecord.getRepeatName(this));
        setRow(R.id.edt_type, R.string.edit_type, type == null ? "" : type.name);
        Record.showBgSmallImage(findViewById(R.id.edt_bg), mRecord.imageId, mRecord.imageUri);
    }

    private void setRow(int viewId, int labelRes, String value) {
        ((TextView) findViewById(viewId)).setText(getString(labelRes) + ": " + value);
    }

    private void choose(int titleRes, String[] items, int cur, OnChosen onChosen) {
        // The current value is preselected. A pick closes the dialog, stores the value, then
        // redraws the rows.
        new AlertDialog.Builder(this).setTitle(titleRes).setSingleChoiceItems(items, cur, (dlg, i) -> {
            dlg.dismiss();
            onChosen.chosen(i);
            updateRows();
        }).show();
    }

    private void pickDay() {
        // The picker uses 0-based months while setDepoch takes 1-based ones: picking March gives m
        // = 2, stored as month 3.
        Calendar c = STimestamp.toCalendar(mRecord.depoch);
        new DatePickerDialog(this, (view, y, m, d) -> {
            mRecord.setDepoch(y, m + 1, d);
            updateRows();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * A record needs a title. A monthly or yearly record's past day moves on to its next day, as
     * the day check does. A new day or notify window lets the record remind again.
     */
    private void save() {
        String title = mEtTitle.getText().toString().trim();
        if (title.isEmpty()) {
            mEtTitle.setError(getString(R.string.edit_title_needed));
            return;
        }
        String notify = mEtNotify.getText().toString();
        int notifyDays = notify.isEmpty() ? 0 : Integer.parseInt(notify);
        // A monthly record on Jan 31 saved on Mar 5 steps to Feb 28, still before Mar 5, then to
        // Mar 31. Days of non-repeating records stay unchanged.
        mRecord.depoch = DataController.nextRepeatDay(mRecord.depoch, mRecord.repeat, STimestamp.getDepoch());
        // Must run before notifyDays is overwritten below, while mRecord still holds the old
        // window.
        if (mRecord.depoch != mLoadedDepoch || mRecord.notifyDays != notifyDays) mRecord.notified = false;
        mRecord.title = title;
        mRecord.something = mEtNote.getText().toString();
        mRecord.notifyDays = notifyDays;

        // Runs on the main thread after the write, refreshing the standard widget, the
        // notification window and the record widgets.
        Runnable done = () -> {
            DataController.updateWidgetInfo(this);
            DataController.updateServiceNotification(this);
            DataController.updateWidgets(this);
            setResult(5);
            finish();
        };
        // addRecord also sets mRecord.id from the new row.
        if (mIsNew) DataController.major(this).addRecord(mRecord, done);
        else DataController.major(this).updateRecord(mRecord, done);
    }

    private void checkDel() {
        SPromptWindow window = new SPromptWindow(this);
        window.setOnWindowClosed(result -> {
            if (result != 1) return;
            // The id is copied before the delete so the callback can still name the record.
            int id = mRecord.id;
            DataController.major(this).delRecord(mRecord, () -> {
                // updateWidget redraws every widget, so a widget bound to the deleted record shows
                // its bind prompt.
                DataController.updateWidget(this, id);
                DataController.updateServiceNotification(this);
                setResult(6);
                finish();
            });
        });
        window.open(0, getString(R.string.del_confirm_question), null);
    }

    /**
     * The callback receives the result code this screen sets on save or delete.
     */
    public static void startActivityForResult(SActivityBase host, int id, int typeIndex, SResultCallback cb) {
        Intent intent = new Intent(host, EditActivity.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TYPE, typeIndex);
        host.startActivityForResult(intent, cb);
    }

    private static void log(String msg) {
    }
}
