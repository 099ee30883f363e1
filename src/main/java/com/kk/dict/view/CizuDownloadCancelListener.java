/*
 * Only dismisses the prompt it was given; no download is started or changed.
 */
package com.kk.dict.view;

import android.view.View;

/**
 * The No button of the footer's mobile-data prompt: closes the prompt.
 */
public class CizuDownloadCancelListener implements View.OnClickListener {
	private final ConfirmDialog dialog;

	public CizuDownloadCancelListener(FooterViewOfCizu footer, ConfirmDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
