/*
 * Lists the root paths of the storage volumes that are mounted and have a directory, in
 * StorageManager's order, for the storage picker.
 */
package com.kk.dict.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.util.ArrayList;
import java.util.List;

public class StorageUtil {

	/** A mounted storage volume, known by its root path. */
	public static class StorageInfo {
		public final String path;

		public StorageInfo(String path) {
			this.path = path;
		}
	}

	public static List<StorageInfo> getStorageList(Context context) {
		StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		for (StorageVolume volume : storageManager.getStorageVolumes()) {
			// Volumes that are not mounted, or that have no directory path, are skipped, so the
			// list may be empty.
			if (Environment.MEDIA_MOUNTED.equals(volume.getState()) && volume.getDirectory() != null) {
				list.add(new StorageInfo(volume.getDirectory().getPath()));
			}
		}
		return list;
	}
}
