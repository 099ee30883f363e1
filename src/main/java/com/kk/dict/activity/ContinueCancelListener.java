/*
 * A No button that only closes the continue prompt, since DialogButtonListener's act is left
 * empty.
 */
package com.kk.dict.activity;

import com.kk.dict.view.ConfirmDialog;

/**
 * The No button of the continue prompt: closes it.
 */
public class ContinueCancelListener extends DialogButtonListener {

	public ContinueCancelListener(DownloadActivity activity, ConfirmDialog dialog) {
		super(activity, dialog);
	}
}
