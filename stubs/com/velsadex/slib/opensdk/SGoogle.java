// Stand-in for Google sign-in: there is no Google service here, so sign-in reports an error.
package com.velsadex.slib.opensdk;

import android.app.Activity;

import com.velsadex.slib.core.SHandler;

public class SGoogle {
    public interface EventHandler {
        void onLoggedIn();

        void onError(String type, String msg);
    }

    /**
     * Google sign-in is offered in this build; the screen still shows it only on the Play channel.
     */
    public static boolean isSignInEnabled() {
        return true;
    }

    /**
     * The real service restores its signed-in account here; the stand-in has none.
     */
    public static void onStart(Activity activity) {
    }

    public static void signIn(Activity activity, EventHandler handler) {
        new SHandler().post(() -> handler.onError("error", "no Google service"));
    }
}
