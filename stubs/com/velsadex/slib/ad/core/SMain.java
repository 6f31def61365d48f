// Stand-in for the ad core service: no ads are loaded or shown.
package com.velsadex.slib.ad.core;

public class SMain {
    private static final SMain sInstance = new SMain();

    public static SMain getInstance() {
        return sInstance;
    }
}
