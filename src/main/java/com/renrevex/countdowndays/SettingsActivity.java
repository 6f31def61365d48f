/*
 * Each switch writes its option to Configs and then refreshes what shows it. The window switch
 * also starts MainService and reposts or removes the notification window; count-from-one redraws
 * the window and every widget. The password switch never sets itself: it opens a dialog, and the
 * switch always ends at the stored state. The settings receiver is registered in onResume and
 * unregistered in onPause, so it only acts while the screen is in front.
 */
package com.renrevex.countdowndays;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Switch;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;

/**
 * The notification window, count-from-one and password options. Opening it clears the main
 * screen's settings red dot (menu 1). The switches are read again on every resume, and the window
 * switch also when MainService turns the option off while this screen is shown.
 */
public class SettingsActivity extends SActivityBase {
    private static final String TAG = "SettingsActivity";
    private static final boolean DEBUG = false;

    private Switch mSwWindow;
    private Switch mSwCountOne;
    private Switch mSwPassword;
    /**
     * Reads Configs only for the window switch; the other switches are refreshed on resume.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mSwWindow.setChecked(Configs.isNotificationWindowOn());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.lay_set_password_protect;
        setContentView(R.layout.activity_settings, 0);
        rdm.menuOpened(1);

        findViewById(R.id.set_back).setOnClickListener(v -> finish());
        mSwWindow = findViewById(R.id.set_sw_window);
        mSwWindow.setOnClickListener(v -> {
            Configs.setNotificationWindowOn(mSwWindow.isChecked());
            // Runs for both switch states, after the option is stored.
            MainService.start(this);
            DataController.updateServiceNotification(this);
        });
        mSwCountOne = findViewById(R.id.set_sw_count_one);
        mSwCountOne.setOnClickListener(v -> {
            Configs.setCountFromOne(mSwCountOne.isChecked());
            DataController.updateServiceNotification(this);
            DataController.updateAllWidgets(this);
        });
        mSwPassword = findViewById(R.id.set_sw_password);
        mSwPassword.setOnClickListener(v -> askPassword());
    }

    /**
     * Sets a new password, or clears the current one when it is entered.
     */
    private void askPassword() {
        boolean on = Configs.needPasswordProtection();
        // The tap already flipped the switch, so it goes back to the stored state until a password
        // is accepted.
        mSwPassword.setChecked(on);
        EditText et = new EditText(this);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(R.string.slib_password).setView(et)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String pw = et.getText().toString();
                    // When protection is on, the entered text must match to clear it; when off,
                    // any non-empty text becomes the password.
                    if (on ? Configs.checkPassword(pw) : !pw.isEmpty()) {
                        Configs.setPassword(on ? "" : pw);
                        // Redraws only the standard widgets.
                        DataController.updateWidgetInfo(this);
                    }
                    // Runs whether or not anything changed; Cancel leaves the switch as reset
                    // above.
                    mSwPassword.setChecked(Configs.needPasswordProtection());
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupSystemBars(this, R.id.lay_set_status_bar, R.id.lay_set_navigation_bar);
        // Read again because Configs may change while this screen is not shown.
        mSwWindow.setChecked(Configs.isNotificationWindowOn());
        mSwCountOne.setChecked(Configs.isCountFromOne());
        mSwPassword.setChecked(Configs.needPasswordProtection());
        // Not exported, so other apps cannot deliver this action to the receiver.
        ContextCompat.registerReceiver(this, mUpdateReceiver, new IntentFilter("com.renrevex.countdowndays.action.ACTION_UPDATE_SETTINGS"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; each resume registers it again.
        unregisterReceiver(mUpdateReceiver);
    }

    private static void log(String msg) {
    }
}
