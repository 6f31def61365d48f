/*
 * Screen that asks the login API to send a password reset for an email address. The field is
 * prefilled from the EXTRA_EMAIL extra set by startActivityForResult. OK trims the text and
 * refocuses the field when it is empty; otherwise it calls SLoginApi.resetPassword and writes
 * either a confirmation naming the email or an error message into the result text.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

/**
 * Asks for a password reset of an email account and shows the answer.
 */
public class SFindPasswordActivity extends SActivityBase {
    private static final String EXTRA_EMAIL = "EXTRA_EMAIL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_find_password);
        EditText et = findViewById(R.id.slib_find_ste_email);
        et.setText(getIntent().getStringExtra(EXTRA_EMAIL));
        findViewById(R.id.slib_find_sib_back).setOnClickListener(v -> finish());
        findViewById(R.id.slib_find_stb_ok).setOnClickListener(v -> reset());
    }

    private void reset() {
        EditText et = findViewById(R.id.slib_find_ste_email);
        String email = et.getText().toString().trim();
        // An empty field sends nothing; focus moves to it instead.
        if (email.isEmpty()) {
            et.requestFocus();
            return;
        }
        TextView tv = findViewById(R.id.slib_find_tv_result);
        SLoginApi.resetPassword(this, email, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String uid) {
                tv.setText(getString(R.string.slib_reset_requested, email));
            }

            @Override
            public void onError(int ecode, String msg) {
                int id = SLoginApi.getErrorMsgRes(ecode);
                // Error codes with a known string resource show that string; when the id is 0, the
                // message passed to onError is shown as is.
                tv.setText(id == 0 ? msg : getString(id));
            }
        });
    }

    public static void startActivityForResult(SActivityBase activity, String email) {
        Intent intent = new Intent(activity, SFindPasswordActivity.class);
        intent.putExtra(EXTRA_EMAIL, email);
        activity.startActivityForResult(intent, null);
    }
}
