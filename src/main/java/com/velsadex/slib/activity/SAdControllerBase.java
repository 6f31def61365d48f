/*
 * Base for ad controllers. Subclasses supply availability checks, loading and showing, while this
 * class ties them to a host activity. The host calls setup, then onResume and onPause. readyToShow
 * starts a loop on an SHandler that checks every CHECK_TICK_TIME until an ad is available and the
 * host is not paused. It then offers the ad through the notify bar, and a tap shows the ad and
 * drops the loop. finish cancels the loop.
 */
package com.velsadex.slib.activity;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.widget.SAdNotifyBar;

import java.util.ArrayList;
import java.util.List;

public abstract class SAdControllerBase {
    private static final String TAG = "SAdControllerBase";
    static final boolean DEBUG = false;

    /**
     * Delay handed to postDelayed between readiness checks.
     */
    private static final int CHECK_TICK_TIME = 2000;

    private SActivityBase mHost = null;
    private SHandler mHandler = null;
    private boolean mPaused = false;
    private int mAdNotifyBarResId = 0;
    public static String sChannel = "";

    public abstract void init();

    public void release() {
    }

    public abstract boolean isAdAvailable();

    public abstract void loadAd(SActivityBase ac);
    public abstract void showAd(SActivityBase ac);

    public void setup(SActivityBase ac, int adNotifyBarResId) {
        mHost = ac;
        mAdNotifyBarResId = adNotifyBarResId;
        mPaused = false;
    }

    public void onResume() {
        mPaused = false;
        // No ad is loaded until setup has supplied a host.
        if (mHost != null)
            loadAd(mHost);
    }

    public void onPause() {
        // While paused, the polling loop keeps rescheduling itself but never offers the ad.
        mPaused = true;
        if (mHost != null) {
            if (mAdNotifyBarResId != 0) {
                SAdNotifyBar adNotifyBar = mHost.findViewById(mAdNotifyBarResId);
                if (adNotifyBar != null)
                    adNotifyBar.release();
            }
        }
    }

    public void readyToShow() {
        log("readyToShow");

        // Any earlier loop has its pending check removed first, so repeated calls never run two
        // loops at once.
        if (mHandler != null) {
            mHandler.removeCallbacks(mCheckReadyRunnable);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.post(mCheckReadyRunnable);
    }

    protected void finish() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mCheckReadyRunnable);
            mHandler = null;
        }
    }

    public List<String> getPermissionList() {
        return new ArrayList<>();
    }

    // Polls until an ad is ready, then offers it through the notify bar
    private final Runnable mCheckReadyRunnable = () -> {
        // If the ad is ready but the host, bar id or bar view is missing, the check returns
        // without reposting. Polling then stops until readyToShow is called again.
        if (!mPaused && isAdAvailable()) {
            log("check 0");
            if (mHost == null || mAdNotifyBarResId == 0)
                return;
            log("check 1");

            SAdNotifyBar sAdNotifyBar = mHost.findViewById(mAdNotifyBarResId);
            if (sAdNotifyBar != null) {
                log("check 2");
                // Only the bar's tap shows the ad and drops the handler. Until then nothing is
                // reposted, so there is just this one offer.
                sAdNotifyBar.show(it -> {
                    if (mHost != null) {
                        showAd(mHost);
                        if (mHandler != null) {
                            mHandler.removeCallbacks(this.mCheckReadyRunnable);
                            mHandler = null;
                        }
                    }
                });
            }
        } else {
            log("check no");
            mHandler.postDelayed(this.mCheckReadyRunnable, CHECK_TICK_TIME);
        }
    };


    private static void log(String s) {
    }
}
