/*
 * Shows the phrase from the intent's EXTRA_PHRASE with the package footer beneath it. The footer's
 * receiver is registered in onCreate and unregistered in onDestroy, so the footer follows download
 * broadcasts only while the screen lives. Its search button opens a web search for the phrase.
 */
package com.kk.dict.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.kk.dict.cidianwys.R;
import com.kk.dict.download.DownloadManager;
import com.kk.dict.util.PathConfig;
import com.kk.dict.view.FooterViewOfCizu;
import com.kk.dict.view.FooterViewOfCizu.OnSearchListener;

import java.io.File;

/**
 * Shows a phrase with the footer that offers the phrase package.
 */
public class CizuResultActivity extends Activity {
	public static final String EXTRA_PHRASE = "phrase";

	private FooterViewOfCizu footer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cizu_result);

		final String phrase = getIntent().getStringExtra(EXTRA_PHRASE);
		((TextView) findViewById(R.id.text_phrase)).setText(phrase);

		footer = (FooterViewOfCizu) findViewById(R.id.footer_cizu);
		footer.registerReceiver();
		footer.setOnSearchListener(new OnSearchListener() {
			@Override
			public void onSearchClick() {
				String url = getString(R.string.search_url, Uri.encode(phrase));
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		// The first flag checks only that the storage root exists, not the package itself. The
		// second asks DownloadManager whether the installed type 10 package is older than the
		// newest one known.
		footer.refreshState(new File(PathConfig.storageRoot).exists(), DownloadManager.hasNewVersion(this, 10));
	}

	@Override
	protected void onDestroy() {
		footer.unregisterReceiver();
		super.onDestroy();
	}
}
