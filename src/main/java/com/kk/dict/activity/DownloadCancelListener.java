/*
 * Overrides nothing, so the click only dismisses the download prompt through
 * DialogButtonListener.onClick.
 */
package com.kk.dict.activity;

import com.kk.dict.view.ConfirmDialog;

/**
 * The No button of the download prompt: closes it.
 */
public class DownloadCancelListener extends DialogButtonListener {

	public DownloadCancelListener(DownloadActivity activity, ConfirmDialog dialog) {
		super(activity, dialog);
	}
}
