/*
 * Leaves DialogButtonListener's act empty, so the click's only effect is dismissing the delete
 * prompt.
 */
package com.kk.dict.activity;

import com.kk.dict.view.ConfirmDialog;

/**
 * The No button of the delete prompt: closes it.
 */
public class DeleteCancelListener extends DialogButtonListener {

	public DeleteCancelListener(DownloadActivity activity, ConfirmDialog dialog) {
		super(activity, dialog);
	}
}
