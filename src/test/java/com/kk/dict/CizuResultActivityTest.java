/*
 * Robolectric tests of the phrase screen's footer. They cover which prompt it shows with no
 * package, an old package and a current one, downloads on Wi-Fi and on mobile data, taking over a
 * background download, and the web search button. Host provides the server, network, free space
 * and installed database. Its awaitTasks returns the footer texts it saw while the tasks ran.
 */
package com.kk.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import com.kk.dict.activity.CizuResultActivity;
import com.kk.dict.cidianwys.R;
import com.kk.dict.data.db.CizuDataManager;
import com.kk.dict.download.DownloadManager;
import com.kk.dict.util.PathConfig;
import com.kk.dict.view.ConfirmDialog;
import com.kk.dict.view.FooterViewOfCizu;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CizuResultActivityTest {
	private CizuResultActivity activity;

	/**
	 * Runs before every test, whereas the server is stopped only once, after the whole class.
	 */
	@Before
	public void startServer() throws Exception {
		Host.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		Host.stopServer();
	}

	private CizuResultActivity open() {
		// The key matches CizuResultActivity.EXTRA_PHRASE.
		Intent intent = new Intent(Host.app(), CizuResultActivity.class).putExtra("phrase", "画蛇添足");
		activity = Robolectric.buildActivity(CizuResultActivity.class, intent).setup().get();
		return activity;
	}

	private TextView view(int id) {
		return (TextView) activity.findViewById(id);
	}

	/** The footer's prompt and the one action button it shows, or "" when it shows none. */
	private String footer() {
		// Each shown view adds its text and a bar, so the prompt with its download button reads
		// "prompt|button|".
		String shown = "";
		for (int id : new int[] {R.id.footer_cizu_prompt_textview_id, R.id.footer_cizu_action_download_button_id, R.id.footer_cizu_action_update_button_id}) {
			if (view(id).isShown()) {
				shown += view(id).getText() + "|";
			}
		}
		return shown;
	}

	private List<String> awaitFooter() throws InterruptedException {
		return Host.awaitTasks(view(R.id.footer_cizu_prompt_textview_id), view(R.id.footer_cizu_download_step_text_id));
	}

	@Test
	public void theFooterOffersTheDownloadOrTheUpdateOrNothing() {
		open();
		// With no database installed, the footer shows the download prompt and its button.
		assertEquals("下载词库包，查看更多词组释义|下载|", footer());

		// With a version 1 database installed, the footer shows the update prompt and its button.
		Host.installDatabase(1);
		open();
		assertEquals("词库包有新版本，请更新|更新|", footer());

		ShadowLog.clear();
		((FooterViewOfCizu) activity.findViewById(R.id.footer_cizu)).refreshState(false, true);
		assertEquals("词库包有新版本，请更新|更新|", footer());
		assertEquals("ErrorReporter", ShadowLog.getLogs().get(0).tag);

		Host.installDatabase(2);
		open();
		// Version 2 shows nothing, and refreshState(true, true) then brings the update prompt
		// back.
		assertEquals("", footer());
		((FooterViewOfCizu) activity.findViewById(R.id.footer_cizu)).refreshState(true, true);
		assertEquals("词库包有新版本，请更新|更新|", footer());
	}

	@Test
	public void downloadOnWifiShowsTheRisingStepThenHidesThePrompt() throws Exception {
		Host.setNetwork(ConnectivityManager.TYPE_WIFI);
		// Sets enough free space for the space check to pass.
		Host.setFreeSpace(PathConfig.storageRoot, 1024);
		open();
		view(R.id.footer_cizu_action_download_button_id).performClick();
		// The start toast shows that the click took the Wi-Fi path without a prompt.
		assertEquals(activity.getString(R.string.package_download_start), ShadowToast.getTextOfLatestToast());
		List<String> seen = awaitFooter();

		// The second text seen is the download prompt at 0%.
		assertEquals("词库包下载中|进度：0%|", seen.get(1));
		// More than five rising percentages show that the steps reach the footer.
		assertTrue(seen.toString(), Host.risingPercentages(seen).size() > 5);
		assertTrue(seen.toString(), seen.contains("词库包下载中|进度：100%|"));
		// After the unzip the footer hides its prompt, and the database file is in place.
		assertEquals("", footer());
		assertTrue(CizuDataManager.getInstance().isDownloaded());
	}

	@Test
	public void mobileDataAsksFirstAndNoNetworkToasts() throws Exception {
		// With no network, the click only shows a toast and starts nothing.
		Host.setNetwork(-1);
		open();
		view(R.id.footer_cizu_action_download_button_id).performClick();
		assertEquals(activity.getString(R.string.without_network_to_download), ShadowToast.getTextOfLatestToast());
		assertFalse(DownloadManager.isDownloading(10));

		Host.setNetwork(ConnectivityManager.TYPE_MOBILE);
		Host.setFreeSpace(PathConfig.storageRoot, 1024);
		view(R.id.footer_cizu_action_download_button_id).performClick();
		// On mobile data the click asks first, so nothing is running yet.
		assertFalse(DownloadManager.isDownloading(10));
		ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
		// Yes dismisses the prompt and starts the download, as the Wi-Fi path would.
		dialog.findViewById(R.id.button_confirm_positive).performClick();
		assertFalse(dialog.isShowing());
		awaitFooter();
		assertEquals("", footer());
		assertTrue(CizuDataManager.getInstance().isDownloaded());
	}

	@Test
	public void tappingDuringABackgroundDownloadBringsItForward() throws Exception {
		Host.setNetwork(ConnectivityManager.TYPE_WIFI);
		open();
		// Started as a background download, as the application does on Wi-Fi.
		DownloadManager.startDownload(activity, 10, true);
		view(R.id.footer_cizu_action_download_button_id).performClick();
		// The tap finds the task running, so it gets the downloading toast instead of a new start.
		assertEquals(activity.getString(R.string.package_downloading), ShadowToast.getTextOfLatestToast());
		List<String> seen = awaitFooter();
		// The steps after the tap still reach the footer, and the footer ends empty.
		assertTrue(seen.toString(), Host.risingPercentages(seen).size() > 3);
		assertEquals("", footer());
	}

	@Test
	public void searchOpensAWebSearchForThePhrase() {
		open();
		view(R.id.footer_cizu_baidu_search_button_id).performClick();
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, search.getAction());
		// CizuResultActivity URL-encodes the phrase, so the URI is decoded here before comparing.
		assertEquals("https://www.baidu.com/s?wd=画蛇添足", Uri.decode(search.getData().toString()));
	}
}
