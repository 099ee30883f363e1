/*
 * Adds only a resource-id overload of setMessage, which resolves the text through the dialog's
 * context.
 */
package com.kk.dict.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinning progress dialog with a title and a message.
 */
public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context) {
		super(context);
	}

	public void setMessage(int resId) {
		setMessage(getContext().getText(resId));
	}
}
