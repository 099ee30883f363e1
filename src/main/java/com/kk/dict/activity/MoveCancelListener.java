/*
 * Keeps act empty, so the storage root and the packages stay where they are and the click only
 * closes the prompt.
 */
package com.kk.dict.activity;

import com.kk.dict.view.ConfirmDialog;

/**
 * The No button of the move prompt: closes it.
 */
public class MoveCancelListener extends DialogButtonListener {

	public MoveCancelListener(DownloadActivity activity, ConfirmDialog dialog) {
		super(activity, dialog);
	}
}
