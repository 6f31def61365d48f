package com.renrevex.countdowndays;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;

/**
 * Shows a record as a card and shares it as text through the system share sheet.
 */
public class ShareActivity extends SActivityBase {
    private static final String TAG = "ShareActivity";
    private static final boolean DEBUG = false;

    private static final String EXTRA_ID = "EXTRA_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.lay_share_password_protect;
        setContentView(R.layout.activity_share, 0);

        findViewById(R.id.shr_back).setOnClickListener(v -> finish());
        int id = getIntent().getIntExtra(EXTRA_ID, -1);
        DataController.major(this).queryRecord(id, rcd -> {
            if (rcd == null) {
                finish();
                return;
            }
            ((TextView) findViewById(R.id.shr_title)).setText(rcd.title);
            ((TextView) findViewById(R.id.shr_date)).setText(rcd.getDateString(true));
            rcd.showDays(Record.PLACE_SINGLE_PAGE, findViewById(R.id.item_tv_days1), findViewById(R.id.item_tv_days2),
                    findViewById(R.id.item_tv_days3), findViewById(R.id.item_tv_u1), findViewById(R.id.item_tv_u2),
                    findViewById(R.id.item_tv_unit), null);
            rcd.showBgImage(findViewById(R.id.shr_bg), true);
            findViewById(R.id.shr_send).setOnClickListener(v -> send(rcd));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupSystemBars(this, R.id.lay_share_status_bar, R.id.lay_share_navigation_bar);
    }

    /**
     * Title, date and the day count as the record shows it, e.g. "6 weeks and 3 days to go".
     */
    private String shareText(Record rcd) {
        Record.WidgetData wd = Record.makeWidgetData(Record.PLACE_SINGLE_PAGE, this, rcd.depoch, rcd.method, rcd.pattern);
        String days = (wd.n1 + " " + wd.u1 + wd.n2 + " " + wd.u2 + wd.n3 + " " + wd.u3).replaceAll(" +", " ").trim();
        return rcd.title + "\n" + rcd.getDateString(true) + "\n" + days;
    }

    private void send(Record rcd) {
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_TEXT, shareText(rcd));
        startActivity(Intent.createChooser(it, getString(R.string.share)));
    }

    public static void startActivityForResult(SActivityBase host, int id) {
        Intent intent = new Intent(host, ShareActivity.class);
        intent.putExtra(EXTRA_ID, id);
        host.startActivityForResult(intent, null);
    }

    private static void log(String msg) {
    }
}
