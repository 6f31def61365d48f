/*
 * Singleton that holds four preference values and mirrors them to Configs: load reads them after
 * the base load, and save writes them after the base save. decode parses JSON with Gson into a new
 * Params, separate from the shared instance.
 */
package com.renrevex.countdowndays;

import com.google.gson.Gson;
import com.velsadex.slib.account.SAccParams;

class Params extends SAccParams {
    @SuppressWarnings("unused")
    private static final String TAG = "Params";
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;
    @SuppressWarnings("unused")
    private static void log(String msg) {
    }

    private Params() {}

    private static Params sInstance;

    /**
     * Created on the first call and reused after that; there is no locking.
     */
    public static Params current() {
        if (sInstance == null) sInstance = new Params();
        return sInstance;
    }

    // fields and operators for all preference params
    int sortMethod;
    boolean isCountFromOne;
    boolean isGuideOn;
    int lastNotifyDepoch;

    @Override
    protected SAccParams decode(String jsonString) {
        try {
            return new Gson().fromJson(jsonString, Params.class);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return null;
    }

    @Override
    protected void load() {
        // The four values are read from Configs after the base load has run.
        super.load();

        sortMethod = Configs.getSortMethod();
        isCountFromOne = Configs.isCountFromOne();
        isGuideOn = Configs.isGuideOn();
        lastNotifyDepoch = Configs.getLastNotifyDepoch();
    }

    @Override
    protected void save() {
        super.save();

        Configs.setSortMethod(sortMethod);
        Configs.setCountFromOne(isCountFromOne);
        Configs.setGuideOn(isGuideOn);
        Configs.setLastNotifyDepoch(lastNotifyDepoch);
    }
}
