// The ProFitX SDK's own logging base (Logger extends it), missing from the sources; written from
// its callers. Output goes to android.util.Log, gated on Logger.level: 0 (release) logs nothing,
// 1 errors, 2 plain log lines, 3 method logs, 4 (DEV/STG) debug lines as well.
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import android.util.Log;

public class LoggerDumpSupport {
	private static final String TAG = "ProFitX";

	public static void error(String message) {
		if (Logger.level >= 1) {
			Log.e(TAG, String.valueOf(message));
		}
	}

	public static void log(String message) {
		if (Logger.level >= 2) {
			Log.i(TAG, String.valueOf(message));
		}
	}

	public static void log(Class clazz, String method, String message) {
		if (Logger.level >= 2) {
			Log.i(TAG, clazz.getSimpleName() + "#" + method + " " + message);
		}
	}

	public static void logMethod(Class clazz, String method, String message) {
		if (Logger.level >= 3) {
			Log.d(TAG, clazz.getSimpleName() + "#" + method + " " + message);
		}
	}

	public static void debug(String message) {
		if (Logger.level >= 4) {
			Log.d(TAG, String.valueOf(message));
		}
	}
}
