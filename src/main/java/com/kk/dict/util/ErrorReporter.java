/*
 * Every report goes through reportError, which logs at error level with a new Throwable so the log
 * shows the stack at the call site. The helpers differ only in their message.
 */
package com.kk.dict.util;

import android.util.Log;

/**
 * Logs a fault with the caller's stack. Nothing is thrown, since every caller goes on after the
 * report.
 */
public class ErrorReporter {
	private static final String TAG = "ErrorReporter";

	public static void reportUnreachable() {
		reportError("unreachable code reached");
	}

	public static void reportInvalidType(int type) {
		reportError("invalid type: " + type);
	}

	public static void reportUnexpectedValue(int value) {
		reportError("unexpected value: " + value);
	}

	public static void reportError(String message) {
		Log.e(TAG, message, new Throwable());
	}
}
