package com.velsadex.slib.android;

public class SNotification {
    /**
     * Id of the ongoing notification of the app's foreground service.
     */
    public static final int SERVICE_NOTIFICATION_ID = 10001;
}
