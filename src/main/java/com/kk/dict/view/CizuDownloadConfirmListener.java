/*
 * Reads the footer's download type and context directly. It then either brings a running download
 * forward or, after the space check and folder creation, starts a foreground download, toasting in
 * both cases.
 */
package com.kk.dict.view;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.kk.dict.cidianwys.R;
import com.kk.dict.download.DownloadManager;
import com.kk.dict.util.FileUtil;

/**
 * The Yes button of the footer's mobile-data prompt: closes the prompt and downloads as the
 * footer does on another network.
 */
public class CizuDownloadConfirmListener implements View.OnClickListener {
	private final FooterViewOfCizu footer;
	private final ConfirmDialog dialog;

	public CizuDownloadConfirmListener(FooterViewOfCizu footer, ConfirmDialog dialog) {
		this.footer = footer;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		int type = footer.downloadType;
		// A running task, such as the application's Wi-Fi download, is not restarted. Its later
		// broadcasts are marked as foreground instead.
		if (DownloadManager.isDownloading(type)) {
			DownloadManager.bringToForeground(type);
			Toast.makeText(footer.context, R.string.package_downloading, Toast.LENGTH_SHORT).show();
		} else if (FileUtil.prepareDownload((Activity) footer.context, type)) {
			DownloadManager.startDownload(footer.context, type, false);
			Toast.makeText(footer.context, R.string.package_download_start, Toast.LENGTH_SHORT).show();
		}
	}
}
