/*
 * Drives the download screen under Robolectric against the local package server and checks each
 * state of its one package row. It checks the status text, which of the download, continue and
 * upgrade images shows, the auto-download toggle and the storage path label. Each test first sets
 * host state through Host: the network type, free space, a partial file or an installed database
 * of some version. It then opens a fresh activity with open(), clicks, and uses Host.awaitTasks to
 * run the main looper until the download or delete of type 10 ends. The helpers all read the
 * activity field, so they always see the screen opened last.
 */
package com.kk.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.kk.dict.activity.DownloadActivity;
import com.kk.dict.cidianwys.R;
import com.kk.dict.cidianwys.provider.PreferenceHelper;
import com.kk.dict.data.db.CizuDataManager;
import com.kk.dict.download.DownloadManager;
import com.kk.dict.util.PathConfig;
import com.kk.dict.view.ConfirmDialog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
	private DownloadActivity activity;

	/**
	 * Runs before every test, but Host.startServer returns at once while its process is still up,
	 * so the server starts once per class and the AfterClass hook stops it.
	 */
	@Before
	public void startServer() throws Exception {
		Host.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		Host.stopServer();
	}

	/**
	 * Builds, creates, starts and resumes a new activity on each call, so a test can change files
	 * or preferences and reopen to see how the screen reads them.
	 */
	private DownloadActivity open() {
		activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		return activity;
	}

	private TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Passing 0 for visibleImage asserts that all three images are hidden, since no view id is 0;
	 * otherwise exactly the named image must be VISIBLE and the other two not.
	 */
	private void assertRow(int status, int visibleImage) {
		assertEquals(activity.getString(status), text(R.id.text_download_status_ciku).getText().toString());
		for (int image : new int[] {R.id.image_download_ciku, R.id.image_continue_ciku, R.id.image_upgrade_ciku}) {
			assertEquals(image == visibleImage, activity.findViewById(image).getVisibility() == View.VISIBLE);
		}
	}

	/**
	 * Fails unless the latest dialog Robolectric saw is a ConfirmDialog that is still showing, so
	 * a click that opened nothing, or opened another kind of dialog, is caught here.
	 */
	private ConfirmDialog confirmDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
		return (ConfirmDialog) dialog;
	}

	/**
	 * Watches the status and step views; each entry is their texts joined with '|', and a hidden
	 * view gives an empty part.
	 */
	private List<String> awaitRow() throws InterruptedException {
		return Host.awaitTasks(text(R.id.text_download_status_ciku), text(R.id.text_download_step_ciku));
	}

	/**
	 * The unfinished download's file under the storage root; even an empty one puts the row in the
	 * paused state, as the first test shows.
	 */
	private File partialFile() {
		return new File(PathConfig.storageRoot + "/kkdict_cidianwys/cizu.zip.part");
	}

	private void onWifiWithSpace() {
		Host.setNetwork(ConnectivityManager.TYPE_WIFI);
		Host.setFreeSpace(PathConfig.storageRoot, 1024);
	}

	@Test
	public void opensWithTheStateOfThePackageTheToggleAndThePath() throws Exception {
		// Stored before open() so the toggle is read as checked when the screen is built.
		PreferenceHelper.setWifiAutoDownload(Host.app(), true);
		open();
		assertRow(R.string.setting_download_no_text, R.id.image_download_ciku);
		assertTrue(((ToggleButton) activity.findViewById(R.id.toggle_download_auto)).isChecked());
		assertEquals("存储位置：" + Environment.getExternalStorageDirectory().getPath() + "/kkdict_cidianwys/",
				text(R.id.text_sdcard_usage).getText().toString());

		// An empty .part file is enough: the reopened screen shows the pause text and the continue
		// image.
		partialFile().getParentFile().mkdirs();
		new FileOutputStream(partialFile()).close();
		open();
		assertRow(R.string.setting_download_pause_text, R.id.image_continue_ciku);

		// The partial file is removed first so only the installed database's version decides the
		// state: version 2 shows as current, version 1 as needing an upgrade.
		partialFile().delete();
		Host.installDatabase(2);
		open();
		assertRow(R.string.setting_download_ok_text, 0);

		Host.installDatabase(1);
		open();
		assertRow(R.string.setting_download_upgrade_text, R.id.image_upgrade_ciku);
	}

	@Test
	public void backClosesTheScreen() {
		open();
		click(R.id.button_title);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theToggleIsStoredAndShownAgain() {
		open();
		// The toggle starts unchecked here, so one click turns it on and must write true to the
		// preference; the reopened screen then shows it checked.
		click(R.id.toggle_download_auto);
		assertTrue(PreferenceHelper.isWifiAutoDownload(activity));
		open();
		assertTrue(((ToggleButton) activity.findViewById(R.id.toggle_download_auto)).isChecked());
	}

	@Test
	public void downloadOnWifiRisesToFinishedAndInstallsTheDatabase() throws Exception {
		onWifiWithSpace();
		open();
		click(R.id.image_download_ciku);
		// Entry 0 is the row as it was when awaitRow began, so entry 1 is the first change, which
		// must start at 0%.
		List<String> seen = awaitRow();

		assertTrue(seen.toString(), seen.get(1).startsWith("正在下载|0%"));
		// Needs more than five entries carrying a percentage, and risingPercentages throws if any
		// of them falls back.
		assertTrue(seen.toString(), Host.risingPercentages(seen).size() > 5);
		assertTrue(seen.toString(), seen.contains("正在下载|100%|"));
		assertRow(R.string.setting_download_ok_text, 0);
		assertTrue(CizuDataManager.getInstance().isDownloaded());
		assertFalse(CizuDataManager.getInstance().needsUpgrade());
		// A finished download leaves no .part file behind.
		assertFalse(partialFile().exists());
	}

	@Test
	public void mobileDataAsksFirstAndNoNetworkOrNoSpaceToasts() throws Exception {
		// On mobile data with enough space the click only asks; No closes the dialog with no
		// download of type 10 started and the row unchanged.
		Host.setNetwork(ConnectivityManager.TYPE_MOBILE);
		Host.setFreeSpace(PathConfig.storageRoot, 1024);
		open();
		click(R.id.image_download_ciku);
		confirmDialog().findViewById(R.id.button_confirm_negative).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(DownloadManager.isDownloading(10));
		assertRow(R.string.setting_download_no_text, R.id.image_download_ciku);

		// The same screen takes each further click; with no active network the click only toasts.
		Host.setNetwork(-1);
		click(R.id.image_download_ciku);
		assertEquals(activity.getString(R.string.without_network_to_download), ShadowToast.getTextOfLatestToast());

		Host.setNetwork(ConnectivityManager.TYPE_WIFI);
		// 70 MB free on Wi-Fi is refused with the storage toast and starts nothing, while the 1024
		// MB used elsewhere passes.
		Host.setFreeSpace(PathConfig.storageRoot, 70);
		click(R.id.image_download_ciku);
		assertEquals(activity.getString(R.string.download_storage_not_enough), ShadowToast.getTextOfLatestToast());
		assertFalse(DownloadManager.isDownloading(10));

		Host.setNetwork(ConnectivityManager.TYPE_MOBILE);
		Host.setFreeSpace(PathConfig.storageRoot, 1024);
		click(R.id.image_download_ciku);
		// Yes on the mobile-data dialog starts the download at once, and awaitRow runs it through
		// to the installed state.
		confirmDialog().findViewById(R.id.button_confirm_positive).performClick();
		assertTrue(DownloadManager.isDownloading(10));
		awaitRow();
		assertRow(R.string.setting_download_ok_text, 0);
	}

	@Test
	public void pauseKeepsThePartialFileAndContinueFinishesIt() throws Exception {
		onWifiWithSpace();
		open();
		click(R.id.image_download_ciku);
		// Waits up to 500 × 2 ms for the first bytes to land in the .part file, so the pause below
		// interrupts a real partial download rather than one that has not begun.
		for (int i = 0; i < 500 && partialFile().length() == 0; i++) {
			Thread.sleep(2);
		}
		// Runs the posted row updates before the step text is clicked; that click is what pauses
		// the download, as the asserts below show.
		Host.idle();
		click(R.id.text_download_step_ciku);
		awaitRow();
		assertRow(R.string.setting_download_pause_text, R.id.image_continue_ciku);
		// Pausing keeps the bytes already fetched and installs nothing.
		assertTrue(partialFile().length() > 0);
		assertFalse(CizuDataManager.getInstance().isDownloaded());

		click(R.id.image_continue_ciku);
		List<String> seen = awaitRow();
		// Only the entries from the first 0% one onward are checked, which leaves out the texts
		// from before the pause; if the row never shows that exact text, indexOf gives -1 and
		// subList throws.
		assertTrue(seen.toString(), Host.risingPercentages(seen.subList(seen.indexOf("正在下载|0%|"), seen.size())).size() > 5);
		assertRow(R.string.setting_download_ok_text, 0);
		assertTrue(CizuDataManager.getInstance().isDownloaded());
	}

	@Test
	public void upgradeReplacesAnOlderDatabase() throws Exception {
		// Version 1 puts the row in the upgrade state; after the upgrade the installed database
		// must report version 2.
		Host.installDatabase(1);
		onWifiWithSpace();
		open();
		click(R.id.image_upgrade_ciku);
		awaitRow();
		assertRow(R.string.setting_download_ok_text, 0);
		assertEquals(2, CizuDataManager.getInstance().getVersion());
	}

	@Test
	public void longPressDeletesTheInstalledPackageOnYesOnly() throws Exception {
		File database = Host.installDatabase(2);
		open();
		// A long press asks first; No leaves the database file in place.
		activity.findViewById(R.id.package_ciku).performLongClick();
		confirmDialog().findViewById(R.id.button_confirm_negative).performClick();
		assertTrue(database.exists());

		activity.findViewById(R.id.package_ciku).performLongClick();
		confirmDialog().findViewById(R.id.button_confirm_positive).performClick();
		List<String> seen = awaitRow();
		// Deleting walks the row through exactly three texts, each with an empty step part, and
		// ends in the not-downloaded state.
		assertEquals("[已下载||, 正在删除||, 未下载||]", seen.toString());
		assertRow(R.string.setting_download_no_text, R.id.image_download_ciku);
		assertFalse(database.exists());

		// A failed delete shows the installed package again, so it can be long pressed once more.
		Host.installDatabase(2);
		open();
		// Sends a delete start broadcast and a failed delete finished broadcast for type 10 while
		// no delete is running, then idles so the screen handles them.
		for (String event : new String[] {"start", "finished"}) {
			Host.app().sendBroadcast(new Intent("com.kk.dict.cidianwys.action.broadcast_delete_" + event)
					.putExtra("param_delete_type", 10).putExtra("param_delete_result", false));
		}
		Host.idle();
		assertRow(R.string.setting_download_ok_text, 0);
		assertTrue(activity.findViewById(R.id.package_ciku).isLongClickable());
	}

	@Test
	public void movePicksAVolumeAndMovesThePackages() throws Exception {
		// The second volume is a sibling folder named sdcard1 beside the current storage root.
		String oldRoot = PathConfig.storageRoot;
		File newRoot = new File(new File(oldRoot).getParentFile(), "sdcard1");
		newRoot.mkdirs();
		File database = Host.installDatabase(2);
		open();
		StorageManager storage = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
		// With only one mounted volume registered, tapping the path row only toasts.
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", new File(oldRoot), "内部存储", UserHandle.of(0), "mounted").build());
		click(R.id.relative_download_path);
		assertEquals(activity.getString(R.string.sdcard_only_one_prompt), ShadowToast.getTextOfLatestToast());

		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sdcard1", newRoot, "SD卡", UserHandle.of(0), "mounted").build());
		click(R.id.relative_download_path);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// Two volumes give a picker with two items, in the order they were added.
		assertEquals(2, picker.getListView().getAdapter().getCount());
		// Picking item 0, the volume at the current root, opens nothing further: the picker stays
		// the latest dialog.
		shadowOf(picker).clickOnItem(0);
		assertTrue(ShadowDialog.getLatestDialog() == picker);

		// A running download of type 10 makes the move get refused with a toast; awaitRow then
		// lets that download end so the moves below are not refused for it.
		DownloadManager.startDownload(activity, 10, true);
		click(R.id.relative_download_path);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(activity.getString(R.string.move_in_downloading_deleting_prompt), ShadowToast.getTextOfLatestToast());
		awaitRow();

		// With 60 MB free the target is too small, so the move fails and the database stays; with
		// 1024 MB it moves the database, stores the new root and relabels the path.
		Host.setFreeSpace(newRoot.getPath(), 60);
		assertEquals(activity.getString(R.string.move_target_storage_not_enough), moveTo(newRoot));
		assertTrue(database.exists());

		Host.setFreeSpace(newRoot.getPath(), 1024);
		assertEquals(activity.getString(R.string.move_package_successful), moveTo(newRoot));
		assertFalse(database.exists());
		assertTrue(new File(newRoot, "kkdict_cidianwys/cizu.db").exists());
		assertEquals(newRoot.getPath(), PreferenceHelper.getStoragePath(activity));
		assertEquals("存储位置：" + newRoot.getPath() + "/kkdict_cidianwys/", text(R.id.text_sdcard_usage).getText().toString());
	}

	/** Picks the second volume, says Yes and returns the toast that the move ends with. */
	private String moveTo(File root) throws InterruptedException {
		// Clears old toasts so the wait below ends on this move's own result, not on a toast left
		// from an earlier step.
		ShadowToast.reset();
		click(R.id.relative_download_path);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		confirmDialog().findViewById(R.id.button_confirm_positive).performClick();
		// Polls up to 500 × 10 ms, idling the main looper each round so a toast posted to it gets
		// shown.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(10);
			Host.idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}
}
