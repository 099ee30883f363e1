/*
 * Keeps the package type chosen when the prompt was built. After DialogButtonListener has
 * dismissed the dialog, it hands that type to DownloadManager.deletePackage, which deletes on its
 * own thread and reports by broadcast.
 */
package com.kk.dict.activity;

import com.kk.dict.download.DownloadManager;
import com.kk.dict.view.ConfirmDialog;

/**
 * The Yes button of the delete prompt: closes it and deletes the package.
 */
public class DeleteConfirmListener extends DialogButtonListener {
	private final int type;

	public DeleteConfirmListener(DownloadActivity activity, int type, ConfirmDialog dialog) {
		super(activity, dialog);
		this.type = type;
	}

	@Override
	protected void act() {
		DownloadManager.deletePackage(activity, type);
	}
}
