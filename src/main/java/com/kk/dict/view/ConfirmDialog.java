/*
 * Builds a title-less dialog from its layout and looks up the message and the two buttons once;
 * the setters only change their text or their click listener. Nothing here dismisses the dialog,
 * so each listener calls dismiss itself.
 */
package com.kk.dict.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.kk.dict.cidianwys.R;

/**
 * A message with a negative and a positive button; each button's listener decides what follows.
 */
public class ConfirmDialog extends Dialog {
	private final TextView messageText;
	private final Button negativeButton;
	private final Button positiveButton;

	public ConfirmDialog(Context context) {
		super(context);
		// This must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.confirm_dialog);
		messageText = (TextView) findViewById(R.id.text_confirm_message);
		negativeButton = (Button) findViewById(R.id.button_confirm_negative);
		positiveButton = (Button) findViewById(R.id.button_confirm_positive);
	}

	public void setMessage(int resId) {
		messageText.setText(resId);
	}

	public void setNegativeButton(int resId) {
		negativeButton.setText(resId);
	}

	public void setPositiveButton(int resId) {
		positiveButton.setText(resId);
	}

	public void setNegativeListener(View.OnClickListener listener) {
		negativeButton.setOnClickListener(listener);
	}

	public void setPositiveListener(View.OnClickListener listener) {
		positiveButton.setOnClickListener(listener);
	}
}
