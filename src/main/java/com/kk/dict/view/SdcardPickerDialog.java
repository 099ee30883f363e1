/*
 * Copies the volumes' root paths into an array when built, and shows them as a plain AlertDialog
 * list each time show is called. A tap passes the saved storage path, read at that moment, and the
 * tapped root.
 */
package com.kk.dict.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.kk.dict.cidianwys.provider.PreferenceHelper;
import com.kk.dict.util.StorageUtil.StorageInfo;

import java.util.List;

/**
 * Lists the storage roots; choosing one closes the list and reports the stored path and the
 * chosen root.
 */
public class SdcardPickerDialog {
	private final Context context;
	private final String[] paths;
	private OnPathChangeListener listener;

	public interface OnPathChangeListener {
		void onPathChanged(String oldValue, String newValue);
	}

	public SdcardPickerDialog(Context context, List<StorageInfo> storageList) {
		this.context = context;
		paths = new String[storageList.size()];
		for (int i = 0; i < paths.length; i++) {
			paths[i] = storageList.get(i).path;
		}
	}

	public void setOnPathChangeListener(OnPathChangeListener listener) {
		this.listener = listener;
	}

	public void show() {
		new AlertDialog.Builder(context).setItems(paths, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener must be set before a tap. Choosing the root already saved passes
				// two equal values, so the listener decides whether anything moves.
				listener.onPathChanged(PreferenceHelper.getStoragePath(context), paths[which]);
			}
		}).show();
	}
}
