/*
 * Shared by the tests to set up what the app sees, all through Robolectric shadows: the active
 * network, the free space for each path and an installed database of a chosen version. It also
 * runs a Python package server as a child process. awaitTasks drives the main looper by hand while
 * the download runs elsewhere, recording each change of the watched texts, and risingPercentages
 * then checks those texts.
 */
package com.kk.dict;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.kk.dict.cidianwys.R;
import com.kk.dict.data.db.CizuDataManager;
import com.kk.dict.download.DownloadManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test support: the host's state, set through Robolectric's shadows, and the stubs/ package server.
 */
final class Host {
	/**
	 * The server process, kept across tests; null while none runs.
	 */
	private static Process server;

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static int serverPort() {
		// The port comes from the same package_server_url string resource the app downloads from,
		// so the server and the app agree.
		return Uri.parse(app().getString(R.string.package_server_url)).getPort();
	}

	static void startServer() throws Exception {
		if (server != null) {
			return;
		}
		// The output is discarded, so the server's own messages never show in the test log.
		server = new ProcessBuilder("python3", "stubs/package_server.py").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls the port up to 100 times, 100 ms apart (about ten seconds), and returns as soon as
		// a connection is accepted.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", serverPort())) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the package server did not start");
	}

	static void stopServer() throws InterruptedException {
		if (server != null) {
			server.destroy();
			server.waitFor();
			// Cleared so the next startServer launches a fresh process.
			server = null;
		}
	}

	/** A connected network of the given ConnectivityManager type, or none for -1. */
	static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how having no connection is modelled.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	static void setFreeSpace(String path, int megabytes) {
		// Megabytes become StatFs blocks, given as the total, free and available counts alike;
		// with 4096-byte blocks, for instance, 70 MB is 70 × 256 = 17920 blocks.
		int blocks = megabytes * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(path, blocks, blocks, blocks);
	}

	static File installDatabase(int version) {
		File file = CizuDataManager.getInstance().getDatabaseFile();
		file.getParentFile().mkdirs();
		// The file gets only a user version and no tables, and the tests read that version as the
		// installed one.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.setVersion(version);
		db.close();
		return file;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper's tasks one by one until no download or delete of type 10 is left, and
	 * returns the joined texts of the given views, first as they are, then one entry per change.
	 */
	static List<String> awaitTasks(TextView... watched) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		List<String> seen = new ArrayList<String>();
		boolean running = true;
		// Runs at least once, since running starts true, and stops after 3000 rounds or once a
		// round finds no download or delete of type 10 and an idle looper.
		for (int i = 0; i < 3000 && (running || !looper.isIdle()); i++) {
			running = DownloadManager.isDownloading(10) || DownloadManager.isDeleting(10);
			StringBuilder text = new StringBuilder();
			for (TextView view : watched) {
				// A hidden view contributes an empty text, and each view's text ends with '|', so
				// two views give "status|step|".
				text.append(view.getVisibility() == TextView.VISIBLE ? view.getText() : "").append('|');
			}
			// Only changes are recorded; a text equal to the last one is dropped.
			if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(text.toString())) {
				seen.add(text.toString());
			}
			// When the looper is idle it sleeps 5 ms so the background work can post more;
			// otherwise it runs a single task, so every intermediate text gets seen.
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
			}
		}
		return seen;
	}

	/** The percentages in the seen texts, in order; they fail the test when one goes back. */
	static List<Integer> risingPercentages(List<String> seen) {
		List<Integer> percentages = new ArrayList<Integer>();
		for (String text : seen) {
			// Only the first number followed by % in each text counts; texts without one are
			// skipped, and an equal percentage is allowed.
			Matcher m = Pattern.compile("(\\d+)%").matcher(text);
			if (m.find()) {
				int percent = Integer.parseInt(m.group(1));
				if (!percentages.isEmpty() && percent < percentages.get(percentages.size() - 1)) {
					throw new AssertionError("the percentage went back: " + seen);
				}
				percentages.add(percent);
			}
		}
		return percentages;
	}
}
