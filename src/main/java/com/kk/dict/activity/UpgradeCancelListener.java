/*
 * Leaves act empty: declining only dismisses the prompt and keeps the installed package.
 */
package com.kk.dict.activity;

import com.kk.dict.view.ConfirmDialog;

/**
 * The No button of the upgrade prompt: closes it.
 */
public class UpgradeCancelListener extends DialogButtonListener {

	public UpgradeCancelListener(DownloadActivity activity, ConfirmDialog dialog) {
		super(activity, dialog);
	}
}
