/*
 * After the dialog closes, act starts the type's download as a foreground task unless one is
 * already running or storage is short.
 */
package com.kk.dict.activity;

import com.kk.dict.download.DownloadManager;
import com.kk.dict.util.FileUtil;
import com.kk.dict.view.ConfirmDialog;

/**
 * The Yes button of the mobile-data download prompt: closes it and starts the download as
 * DownloadActivity.downloadPackage does on Wi-Fi.
 */
public class DownloadConfirmListener extends DialogButtonListener {
	private final int type;

	public DownloadConfirmListener(DownloadActivity activity, int type, ConfirmDialog dialog) {
		super(activity, dialog);
		this.type = type;
	}

	@Override
	protected void act() {
		// isDownloading is tested first, so this button doesn't start a second task for a running
		// type. checkStorageSpace shows its own toast when it fails.
		if (!DownloadManager.isDownloading(type) && FileUtil.checkStorageSpace(activity, type)) {
			DownloadManager.startDownload(activity, type, false);
		}
	}
}
