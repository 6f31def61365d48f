/*
 * Robolectric tests of the sign-in screens. A bare SActivityBase host opens SLoginActivity for a
 * result, with a callback that keeps the uid it receives. Robolectric delivers neither started
 * activities nor results by itself. The helpers therefore pop each started intent, build the next
 * screen from it, and hand results back by hand. Every click drains the main looper, so work
 * posted by the click lands before the asserts.
 */
package com.velsadex.slib.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SLoginActivityTest {
    /**
     * A fresh host is built for each test, because JUnit makes a new instance per test method.
     */
    private final SActivityBase host = Robolectric.buildActivity(SActivityBase.class).setup().get();
    /**
     * This is set only once handBack passes the login screen's result to the host.
     */
    private String gotUid;

    private SLoginActivity open() {
        SLoginActivity.startActivityForResult(host, uid -> gotUid = uid);
        Intent it = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(SLoginActivity.class, it).setup().get();
    }

    /**
     * The asserted class name fails the test if a different screen was started.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(cls, it).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Robolectric does not pass results back on its own. receiveResult matches the intent `from`
     * was started with against the host's pending request, then calls the host's onActivityResult.
     */
    private static void handBack(Activity to, Activity from) {
        ShadowActivity s = shadowOf(from);
        shadowOf(to).receiveResult(from.getIntent(), s.getResultCode(), s.getResultIntent());
    }

    private static void assertTip(Activity a, int id, int msgRes) {
        TextView tip = a.findViewById(id);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(a.getString(msgRes), tip.getText().toString());
    }

    /**
     * Returns the register screen without handing its result back, so each test can decide whether
     * the login screen sees it.
     */
    private static SRegisterActivity register(SLoginActivity login, String email, String passwd, String confirm) {
        click(login, R.id.slib_login_stb_register);
        SRegisterActivity reg = next(login, SRegisterActivity.class);
        type(reg, R.id.slib_register_ste_email, email);
        type(reg, R.id.slib_register_ste_password, passwd);
        type(reg, R.id.slib_register_ste_confirm, confirm);
        click(reg, R.id.slib_register_stb_ok);
        return reg;
    }

    @Test
    public void signsInWithEmailAndPassword() {
        SLoginActivity a = open();
        register(a, "ann@example.com", "secret", "secret");
        View login = a.findViewById(R.id.slib_login_stb_login);
        // Login stays disabled until the read-policy box is checked.
        assertFalse(login.isEnabled());
        click(a, R.id.slib_login_cb_read_policy);
        assertTrue(login.isEnabled());

        EditText email = a.findViewById(R.id.slib_login_ste_email);
        EditText passwd = a.findViewById(R.id.slib_login_ste_password);
        passwd.requestFocus();
        // With the email empty, focus moves to the email field. With the email filled but no
        // password, it moves to the password field.
        click(a, R.id.slib_login_stb_login);
        assertTrue(email.isFocused());
        email.setText("ann@example.com");
        click(a, R.id.slib_login_stb_login);
        assertTrue(passwd.isFocused());

        passwd.setText("wrong");
        click(a, R.id.slib_login_stb_login);
        // A wrong password keeps the screen open and shows the fail tip instead of the error-code
        // message.
        assertFalse(a.isFinishing());
        assertTip(a, R.id.slib_login_stv_err, R.string.slib_login_fail_msg);

        passwd.setText("secret");
        click(a, R.id.slib_login_stb_login);
        assertTrue(a.isFinishing());
        handBack(host, a);
        assertFalse(gotUid.isEmpty());
    }

    @Test
    public void registeredEmailComesBack() {
        SLoginActivity a = open();
        SRegisterActivity reg = register(a, "bob@example.com", "p1", "p2");
        assertTip(reg, R.id.slib_register_stv_err, R.string.slib_password_mismatch);
        type(reg, R.id.slib_register_ste_confirm, "p1");
        click(reg, R.id.slib_register_stb_ok);
        handBack(a, reg);
        assertEquals("bob@example.com", ((EditText) a.findViewById(R.id.slib_login_ste_email)).getText().toString());

        reg = register(a, "bob@example.com", "p3", "p3");
        assertFalse(reg.isFinishing());
        assertTip(reg, R.id.slib_register_stv_err, R.string.slib_err_email_taken);
    }

    @Test
    public void forgotPasswordOpensWithTypedEmail() {
        SLoginActivity a = open();
        type(a, R.id.slib_login_ste_email, "cat@example.com");
        click(a, R.id.slib_login_stb_forget);
        SFindPasswordActivity f = next(a, SFindPasswordActivity.class);
        assertEquals("cat@example.com", ((EditText) f.findViewById(R.id.slib_find_ste_email)).getText().toString());
        click(f, R.id.slib_find_stb_ok);
        assertEquals(f.getString(R.string.slib_err_no_account),
                ((TextView) f.findViewById(R.id.slib_find_tv_result)).getText().toString());
    }

    @Test
    public void termsOpenFromBothPolicyLinks() {
        SLoginActivity a = open();
        click(a, R.id.slib_login_stb_read_policy);
        next(a, STermsOfUseActivity.class);
        click(a, R.id.slib_login_stb_policy);
        next(a, STermsOfUseActivity.class);
    }

    @Test
    public void googleAndWechatAnswerAsTheirServices() {
        SLoginActivity a = open();
        // Without CHANNEL=Play in the app meta-data, the Google button is hidden. WeChat stays
        // disabled until the separate policy box is checked.
        assertEquals(View.GONE, a.findViewById(R.id.slib_login_sib_google).getVisibility());
        View wx = a.findViewById(R.id.slib_login_sib_wechat);
        assertFalse(wx.isEnabled());
        click(a, R.id.slib_login_cb_policy);
        assertTrue(wx.isEnabled());
        click(a, R.id.slib_login_sib_wechat);
        assertTip(a, R.id.slib_login_stv_err, R.string.slib_not_install_wx);

        Bundle meta = new Bundle();
        meta.putString("CHANNEL", "Play");
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Adding meta-data to the package info takes effect on a login screen opened after the
        // change.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.metaData = meta;
        a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.slib_login_sib_google).getVisibility());
        click(a, R.id.slib_login_cb_policy);
        click(a, R.id.slib_login_sib_google);
        assertTip(a, R.id.slib_login_stv_err, R.string.slib_google_sign_in_fail);
    }
}
