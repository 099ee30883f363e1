/*
 * Reads and writes two settings in one private preferences file: the Wi-Fi auto-download switch
 * and the storage root. Writes use apply, so they reach disk asynchronously but are visible at
 * once through the same SharedPreferences.
 */
package com.kk.dict.cidianwys.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

/**
 * The settings kept in the app's SharedPreferences.
 */
public class PreferenceHelper {
	private static final String PREFS_NAME = "kkdict_settings";
	private static final String KEY_WIFI_AUTO_DOWNLOAD = "wifi_auto_download";
	private static final String KEY_STORAGE_PATH = "storage_path";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isWifiAutoDownload(Context context) {
		// Off until the user turns it on.
		return getPreferences(context).getBoolean(KEY_WIFI_AUTO_DOWNLOAD, false);
	}

	public static void setWifiAutoDownload(Context context, boolean enabled) {
		getPreferences(context).edit().putBoolean(KEY_WIFI_AUTO_DOWNLOAD, enabled).apply();
	}

	/**
	 * The storage root the packages are kept under; the primary external storage until a move.
	 */
	public static String getStoragePath(Context context) {
		return getPreferences(context).getString(KEY_STORAGE_PATH, Environment.getExternalStorageDirectory().getPath());
	}

	public static void setStoragePath(Context context, String path) {
		// Saving the path leaves PathConfig.storageRoot unchanged; callers set that themselves.
		getPreferences(context).edit().putString(KEY_STORAGE_PATH, path).apply();
	}
}
