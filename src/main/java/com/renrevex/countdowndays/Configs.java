/*
 * Typed getters and setters over the shared preferences sSp inherited from SConfigsBase. Each
 * value is keyed by the name of a CFG constant. It covers sort method, count options, widget
 * protection, three widget slots with the same six fields, the last notify value and a guide flag.
 * Every setter opens an editor, writes one key and calls apply().
 */
package com.renrevex.countdowndays;

import android.content.SharedPreferences;
import android.util.Log;

import com.velsadex.slib.info.SConfigsBase;

class Configs extends SConfigsBase {
    private static final String TAG = "Configs";
    private static final boolean DEBUG = false;

    /**
     * Keys come from the constant names, so renaming one loses its stored value, while reordering
     * is harmless.
     */
    private enum CFG {
        SORT_METHOD,
        COUNT_FROM_ONE,
        PROTECT_WIDGETS,
        WIDGET1_TITLE,
        WIDGET1_DEPOCH,
        WIDGET1_METHOD,
        WIDGET1_PATTERN,
        WIDGET1_IMG_ID,
        WIDGET1_IMG_URI,
        WIDGET2_TITLE,
        WIDGET2_DEPOCH,
        WIDGET2_METHOD,
        WIDGET2_PATTERN,
        WIDGET2_IMG_ID,
        WIDGET2_IMG_URI,
        WIDGET3_TITLE,
        WIDGET3_DEPOCH,
        WIDGET3_METHOD,
        WIDGET3_PATTERN,
        WIDGET3_IMG_ID,
        WIDGET3_IMG_URI,
        LAST_NOTIFY_DEPOCH,
        GUIDE_ON,
    }

    //Sort method
    static int getSortMethod() {
        // 0 when never set.
        return sSp.getInt(CFG.SORT_METHOD.toString(), 0);
    }

    static void setSortMethod(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.SORT_METHOD.toString(), value);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter right after sees the new value.
        editor.apply();
    }

    //Count options
    static boolean isCountFromOne() {
        // Off unless set.
        return sSp.getBoolean(CFG.COUNT_FROM_ONE.toString(), false);
    }

    static void setCountFromOne(boolean value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(CFG.COUNT_FROM_ONE.toString(), value);
        editor.apply();
    }

    //Widget protection
    static boolean needProtectWidgets() {
        // Defaults to true, so protection is on until the user turns it off.
        return sSp.getBoolean(CFG.PROTECT_WIDGETS.toString(), true);
    }

    static void setProtectWidgets(boolean value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(CFG.PROTECT_WIDGETS.toString(), value);
        editor.apply();
    }

    //Widgets
    static String getWidget1Title() {
        // Empty string when the slot has never been saved.
        return sSp.getString(CFG.WIDGET1_TITLE.toString(), "");
    }

    static void setWidget1Title(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.WIDGET1_TITLE.toString(), value);
        editor.apply();
    }

    static int getWidget1Depoch() {
        // 0 when unset, like the other int widget fields.
        return sSp.getInt(CFG.WIDGET1_DEPOCH.toString(), 0);
    }

    static void setWidget1Depoch(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET1_DEPOCH.toString(), value);
        editor.apply();
    }

    static int getWidget1Method() {
        return sSp.getInt(CFG.WIDGET1_METHOD.toString(), 0);
    }

    static void setWidget1Method(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET1_METHOD.toString(), value);
        editor.apply();
    }

    static int getWidget1Pattern() {
        return sSp.getInt(CFG.WIDGET1_PATTERN.toString(), 0);
    }

    static void setWidget1Pattern(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET1_PATTERN.toString(), value);
        editor.apply();
    }

    static int getWidget1ImageId() {
        // 0 when unset, the same default BgSelActivity uses when its id extra is missing.
        return sSp.getInt(CFG.WIDGET1_IMG_ID.toString(), 0);
    }

    static void setWidget1ImageId(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET1_IMG_ID.toString(), value);
        editor.apply();
    }

    static String getWidget1ImageUri() {
        // Empty when unset, which matches a built-in image with no URI.
        return sSp.getString(CFG.WIDGET1_IMG_URI.toString(), "");
    }

    static void setWidget1ImageUri(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.WIDGET1_IMG_URI.toString(), value);
        editor.apply();
    }

    /**
     * Widget 2 repeats widget 1's six fields under its own WIDGET2_ keys.
     */
    static String getWidget2Title() {
        return sSp.getString(CFG.WIDGET2_TITLE.toString(), "");
    }

    static void setWidget2Title(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.WIDGET2_TITLE.toString(), value);
        editor.apply();
    }

    static int getWidget2Depoch() {
        return sSp.getInt(CFG.WIDGET2_DEPOCH.toString(), 0);
    }

    static void setWidget2Depoch(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET2_DEPOCH.toString(), value);
        editor.apply();
    }

    static int getWidget2Method() {
        return sSp.getInt(CFG.WIDGET2_METHOD.toString(), 0);
    }

    static void setWidget2Method(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET2_METHOD.toString(), value);
        editor.apply();
    }

    static int getWidget2Pattern() {
        return sSp.getInt(CFG.WIDGET2_PATTERN.toString(), 0);
    }

    static void setWidget2Pattern(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET2_PATTERN.toString(), value);
        editor.apply();
    }

    static int getWidget2ImageId() {
        return sSp.getInt(CFG.WIDGET2_IMG_ID.toString(), 0);
    }

    static void setWidget2ImageId(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET2_IMG_ID.toString(), value);
        editor.apply();
    }

    static String getWidget2ImageUri() {
        return sSp.getString(CFG.WIDGET2_IMG_URI.toString(), "");
    }

    static void setWidget2ImageUri(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.WIDGET2_IMG_URI.toString(), value);
        editor.apply();
    }

    /**
     * Widget 3 repeats the same six fields under WIDGET3_ keys.
     */
    static String getWidget3Title() {
        return sSp.getString(CFG.WIDGET3_TITLE.toString(), "");
    }

    static void setWidget3Title(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.WIDGET3_TITLE.toString(), value);
        editor.apply();
    }

    static int getWidget3Depoch() {
        return sSp.getInt(CFG.WIDGET3_DEPOCH.toString(), 0);
    }

    static void setWidget3Depoch(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET3_DEPOCH.toString(), value);
        editor.apply();
    }

    static int getWidget3Method() {
        return sSp.getInt(CFG.WIDGET3_METHOD.toString(), 0);
    }

    static void setWidget3Method(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET3_METHOD.toString(), value);
        editor.apply();
    }

    static int getWidget3Pattern() {
        return sSp.getInt(CFG.WIDGET3_PATTERN.toString(), 0);
    }

    static void setWidget3Pattern(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET3_PATTERN.toString(), value);
        editor.apply();
    }

    static int getWidget3ImageId() {
        return sSp.getInt(CFG.WIDGET3_IMG_ID.toString(), 0);
    }

    static void setWidget3ImageId(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WIDGET3_IMG_ID.toString(), value);
        editor.apply();
    }

    static String getWidget3ImageUri() {
        return sSp.getString(CFG.WIDGET3_IMG_URI.toString(), "");
    }

    static void setWidget3ImageUri(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.WIDGET3_IMG_URI.toString(), value);
        editor.apply();
    }

    static int getLastNotifyDepoch() {
        // 0 when no value has been stored yet.
        return sSp.getInt(CFG.LAST_NOTIFY_DEPOCH.toString(), 0);
    }

    static void setLastNotifyDepoch(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.LAST_NOTIFY_DEPOCH.toString(), value);
        editor.apply();
    }

    static boolean isGuideOn() {
        // Defaults to true, so the guide shows until setGuideOn(false) is stored.
        return sSp.getBoolean(CFG.GUIDE_ON.toString(), true);
    }

    static void setGuideOn(boolean isOn) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(CFG.GUIDE_ON.toString(), isOn);
        editor.apply();
    }

    /**
     * Writes only when DEBUG is true; with DEBUG false nothing is logged.
     */
    private static void log(String txt) {
        if (DEBUG)
            Log.d(TAG, txt);
    }
}
