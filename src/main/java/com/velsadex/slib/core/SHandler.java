package com.velsadex.slib.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler on the main thread.
 */
public class SHandler extends Handler {
    public SHandler() {
        super(Looper.getMainLooper());
    }
}
