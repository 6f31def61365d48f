// Stand-in for the sign-in server: accounts made on the register screen are kept on this device
// (email, md5 of the password, uid) and checked at login. Answers come on the main thread.
package com.velsadex.slib.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velsadex.slib.R;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.widget.STipTextView;

import java.util.Locale;
import java.util.UUID;

public class SLoginApi {
    private static final String TAG = "SLoginApi";
    private static final boolean DEBUG = false;

    private static final String PREFS_NAME = "slib_login_api";

    public static final int ERR_NO_ACCOUNT = 1;
    public static final int ERR_PASSWORD = 2;
    public static final int ERR_EMAIL_TAKEN = 3;

    public interface EventHandler {
        void onDone(String uid);

        void onError(int ecode, String msg);
    }

    public static void login(Activity activity, String email, String md5Password, EventHandler handler) {
        SharedPreferences sp = prefs(activity);
        String key = key(email);
        String passwd = sp.getString("pw:" + key, null);
        if (passwd == null) {
            error(handler, ERR_NO_ACCOUNT, "no account");
        } else if (!passwd.equals(md5Password)) {
            error(handler, ERR_PASSWORD, "wrong password");
        } else {
            done(handler, sp.getString("uid:" + key, ""));
        }
    }

    public static void register(Activity activity, String email, String md5Password, EventHandler handler) {
        SharedPreferences sp = prefs(activity);
        String key = key(email);
        if (sp.contains("pw:" + key)) {
            error(handler, ERR_EMAIL_TAKEN, "email taken");
            return;
        }
        String uid = UUID.randomUUID().toString();
        sp.edit().putString("pw:" + key, md5Password).putString("uid:" + key, uid).apply();
        done(handler, uid);
    }

    /**
     * Answers whether the account exists; the stand-in sends no mail.
     */
    public static void resetPassword(Activity activity, String email, EventHandler handler) {
        String uid = prefs(activity).getString("uid:" + key(email), null);
        if (uid == null) {
            error(handler, ERR_NO_ACCOUNT, "no account");
        } else {
            done(handler, uid);
        }
    }

    /**
     * Signs in the third-party account that acc names; its uid comes from its type and siid.
     */
    public static void signIn(Activity activity, SUserAcc acc, EventHandler handler) {
        if (acc.siid.isEmpty()) {
            error(handler, ERR_NO_ACCOUNT, "no " + acc.type + " account");
        } else {
            done(handler, SEncryption.md5(acc.type + ":" + acc.siid));
        }
    }

    public static void showError(Activity activity, STipTextView tip, int msgRes, String detail) {
        log("showError " + detail);
        tip.setText(activity.getString(msgRes));
        tip.show();
    }

    /**
     * The message of an error code, or 0 for an unknown code.
     */
    public static int getErrorMsgRes(int ecode) {
        switch (ecode) {
            case ERR_NO_ACCOUNT:
                return R.string.slib_err_no_account;
            case ERR_PASSWORD:
                return R.string.slib_err_password;
            case ERR_EMAIL_TAKEN:
                return R.string.slib_err_email_taken;
            default:
                return 0;
        }
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static void done(EventHandler handler, String uid) {
        new SHandler().post(() -> handler.onDone(uid));
    }

    private static void error(EventHandler handler, int ecode, String msg) {
        new SHandler().post(() -> handler.onError(ecode, msg));
    }

    private static void log(String msg) {
        if (!DEBUG) {
            return;
        }
        Log.d(TAG, msg);
    }
}
