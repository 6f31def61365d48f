package com.velsadex.slib.android;

public class SNotification {
    public static final int SERVICE_NOTIFICATION_ID = 10001;
}
