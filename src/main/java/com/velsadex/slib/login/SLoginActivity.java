/*
 * Runs a login screen that offers email and password login plus Google and WeChat sign-in, each
 * gated by its own policy checkbox. Email login sends an MD5 of the password through
 * SLoginApi.login, while Google and WeChat success both end in signIn(), which reloads the saved
 * account and calls SLoginApi.signIn. Every success sets result code 1 with the uid extra and
 * finishes, and the static startActivityForResult turns that into a handler callback. For WeChat,
 * onResume sees a saved account type of "wx" and polls the saved account every 500 ms until a siid
 * appears, then hands over to the WeChat helper's checkStatus.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SGoogle;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SLoginActivity extends SActivityBase implements SAdController.SNoAds {
    private static final boolean DEBUG = false;
    private static final String TAG = "SLoginActivity";

    /**
     * Polling limit counted in ticks, not time: with 500 ms ticks, 20 ticks give up after about
     * ten seconds.
     */
    private static final int CHK_STATUS_TIMEOUT = 20;
    private static final int CHK_STATUS_TICK_TIME = 500;

    /**
     * Intent extra key that carries the uid from this activity back to the result callback in
     * startActivityForResult.
     */
    static final String EXTRA_LOGIN_RESULT = "EXTRA_LOGIN_RESULT";

    /**
     * Shared account record used by the WeChat flow, the polling runnable and signIn; load()
     * refreshes it from storage before each use.
     */
    private final SUserAcc mUserAcc = new SUserAcc();
    /**
     * Poll rounds so far; reset to 0 in onResume and after a timeout.
     */
    private int mTickCount;
    /**
     * Non-null only while polling is active: created in onResume and set to null when polling ends
     * or the activity pauses, which the runnable relies on when it reposts itself.
     */
    private SHandler mHandler;

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    private SWechat mWx;

    // Polls the saved account until the WeChat sign-in yields a siid, or gives up after the timeout.
    private final Runnable mRunnableCheckStatus = new Runnable() {
        @Override
        public void run() {
            log("mUserAcc.siid " + mUserAcc.siid);
            // Reloads on every tick so a siid saved outside this object since the last tick is
            // seen.
            mUserAcc.load();
            if (mUserAcc.siid.isEmpty()) {
                // Trace: onResume posts the first check at count 0, and each empty check
                // increments and reposts, so the check at count 20 (the 21st, about 10.5 s in)
                // times out.
                if (mTickCount >= CHK_STATUS_TIMEOUT) {
                    mWaitingWindow.close();
                    // Clearing the type and saving it stops the next onResume from starting
                    // another poll.
                    mUserAcc.type = "";
                    mUserAcc.save();
                    mTickCount = 0;
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_sign_in_fail, "TIME OUT");
                    mHandler = null;
                } else {
                    mTickCount += 1;
                    mHandler.postDelayed(mRunnableCheckStatus, CHK_STATUS_TICK_TIME);
                }
            } else {
                // Once a siid exists the WeChat helper takes over, and dropping the handler ends
                // polling.
                mWx.checkStatus(mUserAcc);
                mHandler = null;
            }
        }
    };

    @Override
    public boolean eligible() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.slib_login_lay_password_protect;
        setContentView(R.layout.slib_activity_login);

        mWx = SWechat.getInstance();
        // A WeChat login success goes through the same signIn path as Google. Error types other
        // than "not_install" and "error" are ignored.
        mWx.setEventHandler(new SWechat.EventHandler() {
            @Override
            public void onLoggedIn() {
                signIn();
            }

            @Override
            public void onError(String type, String msg) {
                if (type.equals("not_install")) {
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_not_install_wx, msg);
                } else if (type.equals("error")) {
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_sign_in_fail, msg);
                }
            }
        });

        ViewGroup vg = findViewById(R.id.slib_login_lay_frame);
        mWaitingWindow = new SWaitingWindow(vg, 1);
        mTipView = findViewById(R.id.slib_login_stv_err);

        findViewById(R.id.slib_login_sib_back).setOnClickListener(view -> finish());
        // A registration result of 1 with an email extra prefills the email field with the newly
        // registered address.
        findViewById(R.id.slib_login_stb_register).setOnClickListener(view -> {
            SRegisterActivity.startActivityForResult(SLoginActivity.this, (resultCode, data) -> {
                if (resultCode == 1 && data != null) {
                    String email = data.getStringExtra(SRegisterActivity.EXTRA_REGISTER_EMAIL);
                    if (email != null) {
                        EditText et = findViewById(R.id.slib_login_ste_email);
                        et.setText(email);
                    }
                }
            });
        });
        findViewById(R.id.slib_login_stb_login).setOnClickListener(view -> login());
        // This checkbox gates only the email login button; it starts unchecked, so login stays
        // disabled until the user ticks it.
        CheckBox cb = findViewById(R.id.slib_login_cb_read_policy);
        cb.setChecked(false);
        cb.setOnClickListener(v -> {
            CheckBox c = (CheckBox) v;
            setLoginBtnEnabled(c.isChecked());
        });
        setLoginBtnEnabled(false);
        findViewById(R.id.slib_login_stb_read_policy).setOnClickListener(view -> {
            startActivity(new Intent(SLoginActivity.this, STermsOfUseActivity.class));
        });
        // Passes whatever is in the email field, which may be empty, to the password recovery
        // screen.
        findViewById(R.id.slib_login_stb_forget).setOnClickListener(view -> {
            EditText et = findViewById(R.id.slib_login_ste_email);
            SFindPasswordActivity.startActivityForResult(SLoginActivity.this, et.getText().toString());
        });

        // This second checkbox gates the Google and WeChat buttons independently of the email
        // login button.
        cb = findViewById(R.id.slib_login_cb_policy);
        cb.setChecked(false);
        cb.setOnClickListener(v -> {
            CheckBox c = (CheckBox) v;
            setBtnEnabled(c.isChecked());
        });
        setBtnEnabled(false);

        View btn = findViewById(R.id.slib_login_sib_google);
        // The Google button shows only on the "Play" channel with sign-in enabled; the listener is
        // attached either way.
        if (SAppInfo.getChannel(this).equals("Play")
            && SGoogle.isSignInEnabled()) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }
        btn.setOnClickListener(v -> tryGoogleLogin());

        findViewById(R.id.slib_login_sib_wechat).setOnClickListener(view -> tryWechatLogin());
        findViewById(R.id.slib_login_stb_policy).setOnClickListener(view -> {
            startActivity(new Intent(SLoginActivity.this, STermsOfUseActivity.class));
        });
        ViewGroup vgSignInTitle = findViewById(R.id.slib_login_lay_sign_in_title);
        View vgSignIn = findViewById(R.id.slib_login_lay_sign_in);
        View vgPolicy = findViewById(R.id.slib_login_lay_policy);
        // WeChat availability decides whether the whole third-party sign-in section, its title and
        // its policy row are shown.
        if (mWx.available()) {
            vgSignInTitle.setVisibility(View.VISIBLE);
            vgSignIn.setVisibility(View.VISIBLE);
            vgPolicy.setVisibility(View.VISIBLE);
        } else {
            vgSignInTitle.setVisibility(View.GONE);
            vgSignIn.setVisibility(View.GONE);
            vgPolicy.setVisibility(View.GONE);
        }

        // Default result when the user leaves without logging in; the success paths overwrite it
        // with 1.
        setResult(2);
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();

        SGoogle.onStart(this);
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();

        mUserAcc.load();
        log("mUserAcc.type " + mUserAcc.type);
        mTickCount = 0;
        // A saved type of "wx" means a WeChat sign-in is pending, so polling starts with the
        // waiting overlay shown.
        if (mUserAcc.type.equals("wx")) {
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnableCheckStatus, CHK_STATUS_TICK_TIME);
            String waitingText = getString(R.string.slib_logining);
            mWaitingWindow.open(this, waitingText);
        }
    }

    @Override
    public void onPause() {
        // Pausing stops the poll and closes the overlay; if the type is still "wx", the next
        // onResume restarts counting from 0.
        if (mWaitingWindow != null) {
            mWaitingWindow.close();
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableCheckStatus);
            mHandler = null;
        }
        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);
        if (mTipView != null) {
            mTipView.release();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setLoginBtnEnabled(boolean enabled) {
        View v = findViewById(R.id.slib_login_stb_login);
        v.setEnabled(enabled);
        if (enabled) {
            v.setBackgroundResource(R.drawable.xml_login_button);
        } else {
            v.setBackgroundResource(R.drawable.xml_login_btn_disabled);
        }
    }

    private void setBtnEnabled(boolean enabled) {
        ImageView ivGoogle = findViewById(R.id.slib_login_sib_google);
        ImageView ivWechat = findViewById(R.id.slib_login_sib_wechat);
        if (enabled) {
            ivGoogle.setImageResource(R.drawable.img_login_google);
            // In coming-soon mode the WeChat icon keeps its disabled image but stays clickable, so
            // tryWechatLogin can show the toast.
            if (mWx.comingSoon()) {
                ivWechat.setImageResource(R.drawable.img_login_wechat_d);
            } else {
                ivWechat.setImageResource(R.drawable.img_login_wechat);
            }
        } else {
            ivGoogle.setImageResource(R.drawable.img_login_google_d);
            ivWechat.setImageResource(R.drawable.img_login_wechat_d);
        }
        ivGoogle.setEnabled(enabled);
        ivWechat.setEnabled(enabled);
    }

    private void login() {
        String email;
        EditText et = findViewById(R.id.slib_login_ste_email);
        email = et.getText().toString();
        // An empty field only moves focus to it and returns; no message is shown.
        if (email.isEmpty()) {
            et.requestFocus();
            return;
        }

        String passwd;
        et = findViewById(R.id.slib_login_ste_password);
        passwd = et.getText().toString();
        if (passwd.isEmpty()) {
            et.requestFocus();
            return;
        }

        // Only the MD5 digest of the password is sent. If hashing throws, login stops and focus
        // returns to the password field.
        try {
            passwd = SEncryption.md5(passwd);
        } catch (Exception ex) {
            log("Exception: " + ex.getMessage());
            et.requestFocus();
            return;
        }

        // The request is issued before the waiting overlay opens just below; both callbacks close
        // the overlay, and success also finishes with result 1.
        SLoginApi.login(this, email, passwd, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String uid) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_LOGIN_RESULT, uid);
                setResult(1, intent);
                finish();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int ecode, String msg) {
                mWaitingWindow.close();
                SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_login_fail_msg,
                        ecode + ":" + msg);
            }
        });

        String waitingText = getString(R.string.slib_logining);
        mWaitingWindow.open(this, waitingText);
    }

    private void tryGoogleLogin() {
        SGoogle.signIn(this, new SGoogle.EventHandler() {
            @Override
            public void onLoggedIn() {
                signIn();
            }

            @Override
            public void onError(String type, String msg) {
                if (type.equals("error")) {
                    SLoginApi.showError(SLoginActivity.this, mTipView, R.string.slib_google_sign_in_fail, msg);
                }
            }
        });
    }

    private void tryWechatLogin() {
        // In coming-soon mode the tap only shows a toast and no sign-in starts.
        if (mWx.comingSoon()) {
            Toast.makeText(this, getString(R.string.slib_coming_soon), Toast.LENGTH_SHORT).show();
            return;
        }
        treatNextPopOutAsInternal();
        mWx.signIn(mUserAcc);
    }

    private void signIn() {
        // Reloads so the account data saved by the Google or WeChat flow is what gets sent.
        mUserAcc.load();
        SLoginApi.signIn(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String uid) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_LOGIN_RESULT, uid);
                setResult(1, intent);
                finish();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int ecode, String msg) {
                mWaitingWindow.close();
                // Maps the error code to a message resource; 0 means no mapping, so the generic
                // sign-in failure text is used.
                int id = SLoginApi.getErrorMsgRes(ecode);
                if (id == 0) {
                    id = R.string.slib_sign_in_fail;
                }
                SLoginApi.showError(SLoginActivity.this, mTipView, id, ecode + ":" + msg);
            }
        });

        String waitingText = getString(R.string.slib_logining);
        mWaitingWindow.open(this, waitingText);
    }

    public static void startActivityForResult(SActivityBase activity, SLogin.EventHandler handler) {
        // A null caller is ignored and nothing is launched.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, SLoginActivity.class);
        activity.startActivityForResult(intent, (resultCode, data) -> {
            // Only result 1 with data counts as a login; the default result 2 or a missing intent
            // reports nothing.
            if (resultCode == 1 && data != null) {
                try {
                    // After a successful login the last params sync timestamp is reset to 0.
                    // Exceptions from this step or the handler are only logged.
                    SConfigsBase.setParamsLastSyncTimestamp(0);
                    String uid = data.getStringExtra(SLoginActivity.EXTRA_LOGIN_RESULT);
                    if (handler != null) {
                        handler.onLoggedIn(uid);
                    }
                } catch (Exception ex) {
                    log("Exception: " + ex.getMessage());
                }
            }
        });
        activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
    }

    /**
     * Does nothing unless DEBUG is true, which it is not here.
     */
    private static void log(String msg) {
        if (!DEBUG) {
            return;
        }
        Log.d(TAG, msg);
    }
}
