/*
 * Screen that shows the terms-of-use layout and closes from its own back button.
 */
package com.velsadex.slib.activity;

import android.os.Bundle;

import com.velsadex.slib.R;

/**
 * Shows the terms of use.
 */
public class STermsOfUseActivity extends SActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, or findViewById below gives null.
        setContentView(R.layout.slib_activity_terms_of_use);
        findViewById(R.id.slib_terms_sib_back).setOnClickListener(v -> finish());
    }
}
