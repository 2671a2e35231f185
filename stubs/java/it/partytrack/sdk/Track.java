package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Party Track SDK (ad tracking): it records what it is given as log lines and
 * sends nothing.
 */
public class Track {
    private static final String TAG = "Track";

    public static void setDebugMode(boolean debug) {
        Log.i(TAG, "debug " + debug);
    }

    public static void setOptionalparam(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void start(Context context, int appId, String appKey) {
        Log.i(TAG, "start " + appId + " " + appKey);
    }
}
