/*
 * Runs one worker thread per download or delete and tracks them in two concurrent collections
 * keyed by type; isDownloading and isDeleting read those collections. A download task appends to a
 * .zip.part file with an HTTP Range request when part of it is already on disk, unzips the
 * finished file into the package folder and then deletes the zip. Each broadcast action is the
 * prefix plus phase and event, and its extras are named param_<phase>_..., for the screens that
 * register receivers.
 */
package com.kk.dict.download;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.kk.dict.cidianwys.R;
import com.kk.dict.data.db.CizuDataManager;
import com.kk.dict.util.ErrorReporter;
import com.kk.dict.util.FileUtil;
import com.kk.dict.util.PathConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads, unzips and deletes the packages by type, each task on a thread of its own, and reports
 * every step by broadcast. Type 10, the phrase package, is the one package this release has.
 */
public class DownloadManager {
	private static final String TAG = "DownloadManager";
	private static final String ACTION_PREFIX = "com.kk.dict.cidianwys.action.broadcast_";
	/**
	 * The number of bytes per read and write. A pause is noticed only between blocks of this size.
	 */
	private static final int BLOCK_SIZE = 1024;

	/**
	 * A type is present from startDownload until finish. UI threads read this map while worker
	 * threads remove from it, hence ConcurrentHashMap.
	 */
	private static final Map<Integer, DownloadTask> downloads = new ConcurrentHashMap<Integer, DownloadTask>();
	/**
	 * Types whose delete thread has not yet finished.
	 */
	private static final Set<Integer> deletes = ConcurrentHashMap.newKeySet();

	/** Downloads the type's package, resuming a partial download, then unzips it. */
	public static void startDownload(Context context, int type, boolean background) {
		// Unknown types are reported by getPackageName and ignored. The running-task check is left
		// to callers, as DownloadConfirmListener does.
		if (getPackageName(type) != null) {
			// The application context is kept so that the thread holds no activity.
			DownloadTask task = new DownloadTask(context.getApplicationContext(), type, background);
			downloads.put(type, task);
			new Thread(task).start();
		}
	}

	/** The running download stops after its current block and keeps its partial file. */
	public static void pauseDownload(Context context, int type) {
		DownloadTask task = downloads.get(type);
		if (task != null) {
			// This only sets the flag. download() sees it before its next read and returns false,
			// and the task then broadcasts download_pause. The .part file stays for a later
			// resume.
			task.paused = true;
		}
	}

	/** The running download's later broadcasts are sent as foreground ones. */
	public static void bringToForeground(int type) {
		DownloadTask task = downloads.get(type);
		if (task != null) {
			// intent() reads this volatile flag for each later broadcast, so those broadcasts
			// carry background set to false.
			task.background = false;
		}
	}

	public static boolean isDownloading(int type) {
		return downloads.containsKey(type);
	}

	public static boolean isDeleting(int type) {
		return deletes.contains(type);
	}

	public static boolean isDownloaded(int type) {
		// Type 10 maps to the phrase database, so any known type is answered by CizuDataManager.
		return getPackageName(type) != null && CizuDataManager.getInstance().isDownloaded();
	}

	public static boolean needsUpgrade(Context context, int type) {
		return getPackageName(type) != null && CizuDataManager.getInstance().needsUpgrade();
	}

	/** The installed package is older than the newest one this release knows of. */
	public static boolean hasNewVersion(Context context, int type) {
		// Compares the installed user_version with the newest version held in the app's resources.
		// Returns false when nothing is installed.
		return isDownloaded(type)
				&& CizuDataManager.getInstance().getVersion() < context.getResources().getInteger(R.integer.package_newest_version_cizu);
	}

	public static boolean hasPartialDownload(Context context, int type) {
		// True for a .part file left by a paused or failed download. A file that a running task is
		// still writing doesn't count.
		return getPackageName(type) != null && !isDownloading(type) && getPartialFile(type).exists();
	}

	/** Removes the type's installed files on a thread of its own. */
	public static void deletePackage(Context context, final int type) {
		if (getPackageName(type) == null) {
			return;
		}
		final Context appContext = context.getApplicationContext();
		// The type is added before the thread starts, so isDeleting is true at once.
		deletes.add(type);
		new Thread(new Runnable() {
			@Override
			public void run() {
				appContext.sendBroadcast(newIntent("delete", "start", type));
				// Only the database file is deleted. The result is true when it no longer exists.
				boolean result = FileUtil.delete(CizuDataManager.getInstance().getDatabaseFile());
				// The type is removed before the finished broadcast, so a receiver already sees
				// isDeleting as false.
				deletes.remove(type);
				appContext.sendBroadcast(newIntent("delete", "finished", type).putExtra("param_delete_result", result));
			}
		}).start();
	}

	private static String getPackageName(int type) {
		// This is the one known type. Any other type is logged with its stack and gives null,
		// which the public methods calling this treat as nothing to do.
		if (type == 10) {
			return "cizu";
		}
		ErrorReporter.reportInvalidType(type);
		return null;
	}

	private static File getPartialFile(int type) {
		// For type 10 this is <storageRoot>/kkdict_cidianwys/cizu.zip.part.
		return new File(PathConfig.getPackagePath(), getPackageName(type) + ".zip.part");
	}

	private static Intent newIntent(String phase, String event, int type) {
		// For phase "download" and event "start", the action is the prefix followed by
		// download_start, and the type goes in param_download_type.
		return new Intent(ACTION_PREFIX + phase + "_" + event).putExtra("param_" + phase + "_type", type);
	}

	/**
	 * One download of one type, run on its own thread.
	 */
	private static class DownloadTask implements Runnable {
		private final Context context;
		private final int type;
		/**
		 * bringToForeground writes this from another thread, hence volatile.
		 */
		volatile boolean background;
		/**
		 * pauseDownload writes this from another thread, hence volatile.
		 */
		volatile boolean paused;
		/**
		 * The last percentage broadcast in the current phase. It is reset to -1 at the start of
		 * each phase, so step 0 is always sent.
		 */
		private int lastStep;

		DownloadTask(Context context, int type, boolean background) {
			this.context = context;
			this.type = type;
			this.background = background;
		}

		@Override
		public void run() {
			File zip = getPartialFile(type);
			// Start is sent before any I/O, so a screen can show progress at once.
			context.sendBroadcast(intent("download", "start"));
			try {
				// A false return means the task was paused. It ends with download_pause and keeps
				// the .part file for resuming.
				if (!download(zip)) {
					finish(intent("download", "pause"));
					return;
				}
			} catch (IOException e) {
				Log.w(TAG, "download of type " + type + " failed", e);
				// Only download_finished with false is sent, and the partial file stays, so the
				// next start asks to resume from it.
				finish(intent("download", "finished").putExtra("param_download_result", false));
				return;
			}
			// This uses sendBroadcast rather than finish, because the task keeps running through
			// the unzip.
			context.sendBroadcast(intent("download", "finished").putExtra("param_download_result", true));
			context.sendBroadcast(intent("unzip", "start"));
			boolean unzipped = unzip(zip);
			// The zip is deleted whether or not the unzip succeeded, so after a failed unzip the
			// next download starts from byte 0.
			zip.delete();
			finish(intent("unzip", "finished").putExtra("param_unzip_result", unzipped));
		}

		/** True when the whole package is on disk, false when paused first. */
		private boolean download(File zip) throws IOException {
			// The package folder may not exist yet on the first download.
			zip.getParentFile().mkdirs();
			// length is 0 for a missing file, so done starts as the resume offset.
			long done = zip.length();
			URL url = new URL(context.getString(R.string.package_server_url) + getPackageName(type) + ".zip");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				// Only a non-empty partial file leads to a Range request for the rest.
				if (done > 0) {
					connection.setRequestProperty("Range", "bytes=" + done + "-");
				}
				int code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					// A 200 means the server sent the whole file. The partial bytes are then
					// dropped: the file is opened without append below, and the total starts from
					// zero.
					done = 0;
				} else if (code != HttpURLConnection.HTTP_PARTIAL) {
					// Any status other than 200 or 206 fails the task.
					throw new IOException("HTTP " + code);
				}
				// For a 206 the content length counts only the remaining bytes, so total is the
				// full size. With 3000 bytes on disk and 7000 sent, total is 10000.
				long total = done + connection.getContentLengthLong();
				lastStep = -1;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zip, done > 0)) {
					byte[] buffer = new byte[BLOCK_SIZE];
					while (done < total) {
						// Checked before each read, so a pause takes effect within one block.
						if (paused) {
							return false;
						}
						int count = in.read(buffer);
						if (count < 0) {
							// An early end of stream fails the task. The bytes already written
							// stay in the .part file.
							throw new IOException("connection closed after " + done + " of " + total + " bytes");
						}
						out.write(buffer, 0, count);
						done += count;
						sendStep("download", done, total);
					}
				}
				return true;
			} finally {
				// Runs on every path, including pause and failure.
				connection.disconnect();
			}
		}

		/** Unzips into the package folder, replacing the files there. */
		private boolean unzip(File zip) {
			try (ZipFile zipFile = new ZipFile(zip)) {
				// The entries are listed once so they can be walked twice: first to sum their
				// uncompressed sizes, then to extract them.
				List<? extends ZipEntry> entries = Collections.list(zipFile.entries());
				long total = 0;
				for (ZipEntry entry : entries) {
					total += entry.getSize();
				}
				long done = 0;
				lastStep = -1;
				byte[] buffer = new byte[BLOCK_SIZE];
				for (ZipEntry entry : entries) {
					// Entries go under the zip's own folder, which is the package folder.
					File target = new File(zip.getParentFile(), entry.getName());
					if (entry.isDirectory()) {
						target.mkdirs();
						continue;
					}
					// FileOutputStream truncates, so an existing file with the same name is
					// replaced.
					try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
						int count;
						while ((count = in.read(buffer)) > 0) {
							out.write(buffer, 0, count);
							done += count;
							sendStep("unzip", done, total);
						}
					}
				}
				return true;
			} catch (IOException e) {
				Log.w(TAG, "unzip of type " + type + " failed", e);
				// Failure is reported through the unzip_finished result, and the caller deletes
				// the zip either way.
				return false;
			}
		}

		private void sendStep(String phase, long done, long total) {
			// This is the integer percentage of the phase, and max guards against a zero total.
			// With 512 of 2048 bytes done the step is 25, and no further broadcast goes out while
			// it stays at 25.
			int step = (int) (done * 100 / Math.max(total, 1));
			if (step != lastStep) {
				lastStep = step;
				context.sendBroadcast(intent(phase, "step").putExtra("param_" + phase + "_step", step));
			}
		}

		private Intent intent(String phase, String event) {
			// background is read each time an intent is built, so bringToForeground takes effect
			// from the next broadcast on.
			return newIntent(phase, event, type).putExtra("param_" + phase + "_background", background);
		}

		/** The task counts as running until its last broadcast has gone out. */
		private void finish(Intent last) {
			// Used only for the final event of each outcome: a pause, a failed download or a
			// finished unzip.
			context.sendBroadcast(last);
			downloads.remove(type);
		}
	}
}
