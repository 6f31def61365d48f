package com.velsadex.slib.info;

/**
 * The third-party account being signed in: its type ("wx", ...) and the sign-in id its SDK gave.
 */
public class SUserAcc {
    private static final String KEY_TYPE = "SLIB_USER_ACC_TYPE";
    private static final String KEY_SIID = "SLIB_USER_ACC_SIID";

    public String type = "";
    public String siid = "";

    public void load() {
        type = SConfigsBase.sSp.getString(KEY_TYPE, "");
        siid = SConfigsBase.sSp.getString(KEY_SIID, "");
    }

    public void save() {
        SConfigsBase.sSp.edit().putString(KEY_TYPE, type).putString(KEY_SIID, siid).apply();
    }
}
