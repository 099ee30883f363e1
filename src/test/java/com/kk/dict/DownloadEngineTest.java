/*
 * Exercises DownloadManager directly, with no screen, and reads the outcome from the broadcasts
 * recorded on Robolectric's application. It covers a download with no server, a resume from half a
 * package, and the application's own Wi-Fi auto-download at onCreate. Each test that needs the
 * package server starts it, and the After hook stops it again, so the first test runs with none.
 */
package com.kk.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.kk.dict.cidianwys.R;
import com.kk.dict.cidianwys.provider.PreferenceHelper;
import com.kk.dict.data.db.CizuDataManager;
import com.kk.dict.download.DownloadManager;
import com.kk.dict.util.PathConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/** The download engine's rules that the screens' tests don't reach. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
	/**
	 * Prefix of every broadcast action the engine sends; the tests append the event name.
	 */
	private static final String ACTION = "com.kk.dict.cidianwys.action.broadcast_";

	@After
	public void stopServer() throws Exception {
		Host.stopServer();
	}

	/**
	 * Every intent sent so far, in sending order, so index 0 is the first event and the last index
	 * the final one.
	 */
	private static List<Intent> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	/**
	 * Counts the rows of the cizu table in the installed database, opened read-only; the try block
	 * closes both the database and the cursor.
	 */
	private static int phraseCount() {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(CizuDataManager.getInstance().getDatabaseFile().getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor cursor = db.rawQuery("SELECT count(*) FROM cizu", null)) {
			cursor.moveToFirst();
			return cursor.getInt(0);
		}
	}

	@Test
	public void aDownloadWhoseServerIsDownEndsInFailure() throws Exception {
		DownloadManager.startDownload(Host.app(), 10, false);
		Host.awaitTasks();
		Intent last = broadcasts().get(broadcasts().size() - 1);
		assertEquals(ACTION + "download_start", broadcasts().get(0).getAction());
		assertEquals(ACTION + "download_finished", last.getAction());
		// The extra defaults to true here, so only an explicit false passes.
		assertFalse(last.getBooleanExtra("param_download_result", true));
		assertFalse(DownloadManager.hasPartialDownload(Host.app(), 10));
	}

	@Test
	public void aResumedDownloadAsksForTheRestAndEndsWithTheWholePackage() throws Exception {
		Host.startServer();
		byte[] zip;
		// Fetches the whole package from the server first, then keeps its first half as the .part
		// file, so the resumed download only has to ask for the rest.
		try (InputStream in = new URL(Host.app().getString(R.string.package_server_url) + "cizu.zip").openStream()) {
			zip = in.readAllBytes();
		}
		File partial = new File(PathConfig.storageRoot + "/kkdict_cidianwys/cizu.zip.part");
		partial.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(partial)) {
			out.write(zip, 0, zip.length / 2);
		}
		assertTrue(DownloadManager.hasPartialDownload(Host.app(), 10));

		DownloadManager.startDownload(Host.app(), 10, false);
		Host.awaitTasks();
		assertEquals(ACTION + "download_step", broadcasts().get(1).getAction());
		// With half the bytes already on disk, the first step broadcast after the start must
		// report more than 50%.
		assertTrue(broadcasts().get(1).getIntExtra("param_download_step", 0) > 50);
		assertTrue(broadcasts().get(broadcasts().size() - 1).getBooleanExtra("param_unzip_result", false));
		assertEquals(5, phraseCount());
		assertFalse(partial.exists());
	}

	@Test
	public void theApplicationDownloadsInTheBackgroundOnWifiWhenTheToggleIsOn() throws Exception {
		Host.startServer();
		PreferenceHelper.setWifiAutoDownload(Host.app(), true);
		// onCreate is called by hand to rerun the application's startup check; on mobile data it
		// starts nothing.
		Host.setNetwork(ConnectivityManager.TYPE_MOBILE);
		RuntimeEnvironment.getApplication().onCreate();
		assertFalse(DownloadManager.isDownloading(10));

		Host.setNetwork(ConnectivityManager.TYPE_WIFI);
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(DownloadManager.isDownloading(10));
		Host.awaitTasks();
		// Every broadcast from a startup download carries a background flag, either for the
		// download part or for the unzip part.
		for (Intent intent : broadcasts()) {
			assertTrue(intent.getBooleanExtra("param_download_background", false) || intent.getBooleanExtra("param_unzip_background", false));
		}
		assertEquals(5, phraseCount());

		// Once the package is installed, a further onCreate starts no download.
		RuntimeEnvironment.getApplication().onCreate();
		assertFalse(DownloadManager.isDownloading(10));
	}
}
