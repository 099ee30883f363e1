/*
 * Sets the storage root that PathConfig and the download code read before any screen runs. It then
 * may start a background download of the phrase package.
 */
package com.kk.dict.cidianwys;

import android.app.Application;

import com.kk.dict.cidianwys.provider.PreferenceHelper;
import com.kk.dict.download.DownloadManager;
import com.kk.dict.util.NetworkUtil;
import com.kk.dict.util.PathConfig;

public class CidianApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// This must come first, because every package path is built from PathConfig.storageRoot.
		PathConfig.storageRoot = PreferenceHelper.getStoragePath(this);

		// The download screen's toggle: on Wi-Fi the phrase package is fetched in the background.
		if (PreferenceHelper.isWifiAutoDownload(this) && NetworkUtil.isNetworkAvailable(this)
				&& !NetworkUtil.isMobileNetwork(this)
				&& (!DownloadManager.isDownloaded(10) || DownloadManager.needsUpgrade(this, 10))
				&& !DownloadManager.isDownloading(10)) {
			// With background set to true, the task's broadcasts say so until a screen calls
			// bringToForeground.
			DownloadManager.startDownload(this, 10, true);
		}
	}
}
