/*
 * Receives an activity result: the result code and the returned intent.
 */
package com.velsadex.slib.activity;

import android.content.Intent;

public interface SResultCallback {
    void onResult(int resultCode, Intent data);
}
