package com.renrevex.countdowndays;

import android.os.Bundle;
import android.widget.Switch;

import com.velsadex.slib.activity.SActivityBase;

/**
 * The notification window and count-from-one options. Opening it clears the main screen's
 * settings red dot (menu 1). The switches are read again on every resume.
 */
public class SettingsActivity extends SActivityBase {
    private static final String TAG = "SettingsActivity";
    private static final boolean DEBUG = false;

    private Switch mSwWindow;
    private Switch mSwCountOne;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings, 0);
        rdm.menuOpened(1);

        findViewById(R.id.set_back).setOnClickListener(v -> finish());
        mSwWindow = findViewById(R.id.set_sw_window);
        mSwWindow.setOnClickListener(v -> {
            Configs.setNotificationWindowOn(mSwWindow.isChecked());
            MainService.start(this);
            DataController.updateServiceNotification(this);
        });
        mSwCountOne = findViewById(R.id.set_sw_count_one);
        mSwCountOne.setOnClickListener(v -> {
            Configs.setCountFromOne(mSwCountOne.isChecked());
            DataController.updateServiceNotification(this);
            DataController.updateAllWidgets(this);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupSystemBars(this, R.id.lay_set_status_bar, R.id.lay_set_navigation_bar);
        mSwWindow.setChecked(Configs.isNotificationWindowOn());
        mSwCountOne.setChecked(Configs.isCountFromOne());
    }

    private static void log(String msg) {
    }
}
