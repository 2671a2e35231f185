/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package jp.ne.obbelor.googleplay_nizikano2d;

import android.util.Log;

/**
 * デバッグログ出力
 */
public class LogUtil {
	private static final String TAG = "LogUtil";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
