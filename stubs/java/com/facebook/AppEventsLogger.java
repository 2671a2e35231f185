package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's AppEventsLogger (an analytics service): it records each event it
 * is given as a log line and sends nothing.
 */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private final String appId;

    private AppEventsLogger(String appId) {
        this.appId = appId;
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName) {
        Log.i(TAG, appId + " " + eventName);
    }
}
