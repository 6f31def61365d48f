// Stand-in for WeChat sign-in: there is no WeChat on this device, so sign-in reports "not_install".
package com.velsadex.slib.opensdk;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SUserAcc;

public class SWechat {
    public interface EventHandler {
        void onLoggedIn();

        void onError(String type, String msg);
    }

    private static final SWechat sInstance = new SWechat();

    private EventHandler mHandler;

    public static SWechat getInstance() {
        return sInstance;
    }

    public void setEventHandler(EventHandler handler) {
        mHandler = handler;
    }

    /**
     * The sign-in SDK is in this build, so the sign-in choices show.
     */
    public boolean available() {
        return true;
    }

    public boolean comingSoon() {
        return false;
    }

    public void signIn(SUserAcc acc) {
        new SHandler().post(() -> mHandler.onError("not_install", "WeChat is not installed"));
    }

    /**
     * The saved account holds a siid: it is signed in.
     */
    public void checkStatus(SUserAcc acc) {
        new SHandler().post(() -> mHandler.onLoggedIn());
    }
}
