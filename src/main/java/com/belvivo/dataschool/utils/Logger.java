/*
 * Only logError and logErrorMessage produce output, at error level with the tag prefixed by "ds_".
 * The other level methods have empty bodies and discard their arguments.
 */
package com.belvivo.dataschool.utils;

import android.util.Log;

public class Logger {

	public static void logInfo(String tag, String message) {
	}

	public static void logInfoWithThrowable(String tag, String message,
			Throwable ex) {
	}

	public static void logWarn(String tag, String message) {
	}

	public static void logError(String tag, String message, Throwable ex) {
		Log.e("ds_" + tag, message, ex);
	}

	public static void logDebug(String tag, String message) {
	}

	public static void logTrace(String tag, String message) {
	}

	public static void logErrorMessage(String tag, String message) {
		Log.e("ds_" + tag, message);
	}
}
