package com.velsadex.slib.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Opens the system picture picker and returns the picked picture's uri, kept readable later:
 * result 1 with EXTRA_RESULT_LIST, else 2.
 */
public class SImagePickerActivity extends Activity {
    public static final String EXTRA_RESULT_LIST = "EXTRA_RESULT_LIST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(2);
        if (savedInstanceState == null) {
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("image/*");
            startActivityForResult(it, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (resultCode == RESULT_OK && uri != null) {
            try {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
                // the picker gave no persistable grant: the uri stays readable for now only
            }
            ArrayList<String> list = new ArrayList<>();
            list.add(uri.toString());
            setResult(1, new Intent().putStringArrayListExtra(EXTRA_RESULT_LIST, list));
        }
        finish();
    }

    /**
     * max and selectedJson (a JSON list of the current uris) describe the caller's choice; the
     * system picker returns one picture. Going to the picker does not lock the app.
     */
    public static void startActivityForResult(SActivityBase host, int max, String selectedJson, SResultCallback callback) {
        host.treatNextPopOutAsInternal();
        host.startActivityForResult(new Intent(host, SImagePickerActivity.class), callback);
    }
}
