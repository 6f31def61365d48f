/*
 * Holds only the callback type used to report a signed-in user id.
 */
package com.velsadex.slib.login;

public class SLogin {
    public interface EventHandler {
        void onLoggedIn(String uid);
    }
}
