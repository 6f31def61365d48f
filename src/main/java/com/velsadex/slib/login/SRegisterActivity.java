/*
 * Registration screen for an email account. register checks the fields in order: email format,
 * then a non-empty password, then a matching confirmation. It stops at the first failure with
 * focus on that field and, except for the empty password, shows an error tip. Only then does it
 * send the email and the password's MD5 to SLoginApi.register. On success it returns result code 1
 * with the email in EXTRA_REGISTER_EMAIL; on error it shows the mapped message plus the code and
 * raw text.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.EditText;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.widget.STipTextView;

/**
 * Makes an email account; result 1 with EXTRA_REGISTER_EMAIL once it is made.
 */
public class SRegisterActivity extends SActivityBase {
    static final String EXTRA_REGISTER_EMAIL = "EXTRA_REGISTER_EMAIL";

    private STipTextView mTipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_register);
        mTipView = findViewById(R.id.slib_register_stv_err);
        findViewById(R.id.slib_register_sib_back).setOnClickListener(v -> finish());
        findViewById(R.id.slib_register_stb_ok).setOnClickListener(v -> register());
    }

    private void register() {
        EditText etEmail = findViewById(R.id.slib_register_ste_email);
        EditText etPasswd = findViewById(R.id.slib_register_ste_password);
        EditText etConfirm = findViewById(R.id.slib_register_ste_confirm);
        String email = etEmail.getText().toString().trim();
        // The password is not trimmed, so spaces count as characters and must match the
        // confirmation exactly.
        String passwd = etPasswd.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_invalid_email, "");
            return;
        }
        if (passwd.isEmpty()) {
            etPasswd.requestFocus();
            return;
        }
        if (!passwd.equals(etConfirm.getText().toString())) {
            etConfirm.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_password_mismatch, "");
            return;
        }
        // The raw password is not passed on; SLoginApi gets its MD5.
        SLoginApi.register(this, email, SEncryption.md5(passwd), new SLoginApi.EventHandler() {
            @Override
            public void onDone(String uid) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_REGISTER_EMAIL, email);
                setResult(1, intent);
                finish();
            }

            @Override
            public void onError(int ecode, String msg) {
                int id = SLoginApi.getErrorMsgRes(ecode);
                // Unknown codes (id 0) fall back to the generic registration failure text, and the
                // "code:message" pair is passed as detail.
                SLoginApi.showError(SRegisterActivity.this, mTipView, id == 0 ? R.string.slib_register_fail : id,
                        ecode + ":" + msg);
            }
        });
    }

    public static void startActivityForResult(SActivityBase activity, SResultCallback callback) {
        activity.startActivityForResult(new Intent(activity, SRegisterActivity.class), callback);
    }
}
