/*
 * Carries the old and new storage roots from the picker. Once the prompt is closed, it runs the
 * activity's PackageMoveTask with them.
 */
package com.kk.dict.activity;

import com.kk.dict.view.ConfirmDialog;

/**
 * The Yes button of the move prompt: closes it and moves the packages to the new storage root.
 */
public class MoveConfirmListener extends DialogButtonListener {
	private final String oldValue;
	private final String newValue;

	public MoveConfirmListener(DownloadActivity activity, ConfirmDialog dialog, String oldValue, String newValue) {
		super(activity, dialog);
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	@Override
	protected void act() {
		// PackageMoveTask is an inner class of DownloadActivity, hence the qualified activity.new.
		activity.new PackageMoveTask(activity, oldValue, newValue).execute();
	}
}
