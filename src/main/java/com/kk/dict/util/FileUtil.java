/*
 * File helpers for the packages: recursive size, delete and copy over folders, a free-space check
 * against the storage root with a toast on failure, and the mapping of download and unzip steps
 * onto one progress bar. The progress split gives 0 to 90 to the download and 90 to 100 to the
 * unzip, so the unzip starts where a finished download ends.
 */
package com.kk.dict.util;

import android.app.Activity;
import android.content.Context;
import android.os.StatFs;
import android.widget.Toast;

import com.kk.dict.cidianwys.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	/** Free space the storage root always keeps beside the packages, as PackageMoveTask does. */
	private static final long RESERVED_SIZE = 64L * 1024 * 1024;

	/** Bytes that the type 10 package takes once unzipped. */
	private static final long CIZU_PACKAGE_SIZE = 16L * 1024 * 1024;

	/** The share of the shown percentage that the download phase covers; the unzip covers the rest. */
	private static final int DOWNLOAD_SHARE = 90;

	/** Bytes under a folder, or the size of a single file. */
	public static long getSize(File file) {
		// listFiles gives null for a plain file or a missing path, so those fall back to length,
		// which is 0 when the path is missing.
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long size = 0;
		for (File child : children) {
			size += getSize(child);
		}
		return size;
	}

	public static long getAvailableSize(String path) {
		return new StatFs(path).getAvailableBytes();
	}

	/** Deletes a file or a folder with all it holds; true when nothing is left. */
	public static boolean delete(File file) {
		// Children are deleted first because File.delete fails on a non-empty folder. Their
		// results are not checked; the final exists test decides.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// Also true when the file was already gone.
		return file.delete() || !file.exists();
	}

	/** Copies a folder with all it holds; false on any failure. */
	public static boolean copyDirectory(String sourcePath, String targetPath) {
		File target = new File(targetPath);
		File[] children = new File(sourcePath).listFiles();
		// Fails when the source is not a listable folder or the target can't be made; a target
		// that already exists is reused.
		if (children == null || !(target.isDirectory() || target.mkdirs())) {
			return false;
		}
		for (File child : children) {
			File copy = new File(target, child.getName());
			boolean copied = child.isDirectory() ? copyDirectory(child.getPath(), copy.getPath()) : copyFile(child, copy);
			if (!copied) {
				// The first failed child stops the copy and leaves whatever was copied so far.
				return false;
			}
		}
		return true;
	}

	private static boolean copyFile(File source, File target) {
		// The target is overwritten if it is already there.
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * True when the storage root has room for the type's package beside the reserve; otherwise a
	 * toast tells the user and false is returned.
	 */
	public static boolean checkStorageSpace(Context context, int type) {
		// Only type 10 has a known size; other types are reported and refused.
		if (type != 10) {
			ErrorReporter.reportInvalidType(type);
			return false;
		}
		// With the sizes here, the root needs more than 80 MiB free: 16 for the package plus 64
		// reserved. Exactly 80 MiB fails.
		if (getAvailableSize(PathConfig.storageRoot) > CIZU_PACKAGE_SIZE + RESERVED_SIZE) {
			return true;
		}
		Toast.makeText(context, R.string.download_storage_not_enough, Toast.LENGTH_SHORT).show();
		return false;
	}

	/** Checks the space as checkStorageSpace does and makes the package folder. */
	public static boolean prepareDownload(Activity activity, int type) {
		if (!checkStorageSpace(activity, type)) {
			return false;
		}
		File folder = new File(PathConfig.getPackagePath());
		// Also true when the folder already exists.
		return folder.isDirectory() || folder.mkdirs();
	}

	/** The shown percentage for a download step (0 to 100 of that phase). */
	public static int getDownloadPercent(int type, int step) {
		// Step 50 of the download shows 45, and step 100 shows 90.
		return step * DOWNLOAD_SHARE / 100;
	}

	/** The shown percentage for an unzip step; it starts where the download ends. */
	public static int getUnzipPercent(int type, int step) {
		// Step 0 shows 90, step 50 shows 95 and step 100 shows 100.
		return DOWNLOAD_SHARE + step * (100 - DOWNLOAD_SHARE) / 100;
	}
}
