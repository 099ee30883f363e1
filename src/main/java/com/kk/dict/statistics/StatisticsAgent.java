/*
 * Each call writes one info line to the log under the StatisticsAgent tag. Resume and pause log
 * the context's simple class name, and onEvent logs only the event name.
 */
package com.kk.dict.statistics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: it only logs each call.
 */
public class StatisticsAgent {
	private static final String TAG = "StatisticsAgent";

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String event) {
		Log.i(TAG, "onEvent " + event);
	}
}
