/*
 * Base of the download screen's Yes and No buttons. onClick dismisses the dialog before calling
 * act, so a subclass's act always runs with the dialog closed. Subclasses override only act and
 * reach the screen through the protected activity.
 */
package com.kk.dict.activity;

import android.view.View;

import com.kk.dict.view.ConfirmDialog;

/**
 * A button of one of the download screen's confirm dialogs: it closes the dialog, then acts.
 */
abstract class DialogButtonListener implements View.OnClickListener {
	protected final DownloadActivity activity;
	private final ConfirmDialog dialog;

	DialogButtonListener(DownloadActivity activity, ConfirmDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		act();
	}

	/** What the button does once the dialog is closed; a No button does nothing more. */
	protected void act() {
	}
}
