/*
 * Adds nothing to DownloadConfirmListener: dismissing the dialog, the running-download check and
 * the space check all come from it.
 */
package com.kk.dict.activity;

import com.kk.dict.view.ConfirmDialog;

/**
 * The Yes button of the mobile-data continue prompt: the download starts as it does from the
 * download prompt.
 */
public class ContinueConfirmListener extends DownloadConfirmListener {

	public ContinueConfirmListener(DownloadActivity activity, int type, ConfirmDialog dialog) {
		super(activity, type, dialog);
	}
}
