package c2;

import android.util.Log;

/**
 * Writes the app's log lines to the Android log.
 */
public class Logger {
	private static final String TAG = "mapyourtown";

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void log(String msg) {
		Log.i(TAG, msg);
	}

	public static void trace(String msg) {
		Log.d(TAG, msg);
	}
}
