/*
 * A footer for word-group results that offers to download or update the word-group data package
 * and then follows that download. refreshState picks a state from whether the database exists and
 * from CizuDataManager's downloaded and upgrade flags, and setDisplayState shows the matching
 * prompt and button. A button click goes through startDownloadOrUpdate, which checks the network
 * type before starting through DownloadManager or asking for confirmation. Progress then arrives
 * as broadcasts, which the inner receiver turns into a percentage line and a new state.
 * registerReceiver must be called for the footer to follow the download, and unregisterReceiver
 * stops it.
 */
package com.kk.dict.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.dict.activity.CizuResultActivity;
import com.kk.dict.data.db.CizuDataManager;
import com.kk.dict.download.DownloadManager;
import com.kk.dict.statistics.StatisticsAgent;
import com.kk.dict.cidianwys.R;
import com.kk.dict.util.ErrorReporter;
import com.kk.dict.util.FileUtil;
import com.kk.dict.util.NetworkUtil;

/**
 * 词典页脚View
 * 
 */
public class FooterViewOfCizu extends LinearLayout implements View.OnClickListener {
	Context context;

	private TextView promptView;
	private TextView stepText;
	private DownloadProgressReceiver receiver;

	private Button downloadButton;
	private Button updateButton;
	private Button baiduSearchButton;
	private LinearLayout operateLayout;

	/**
	 * String resources passed as the message of the confirmation dialog shown before a download
	 * over mobile data.
	 */
	private int downloadTextId;
	private int updateTextId;

	/**
	 * Display states for setDisplayState. IDLE and HIDDEN collapse the controls in the same way,
	 * while the footer itself stays visible.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_HIDDEN = 1;
	private static final int STATE_DOWNLOAD = 2;
	private static final int STATE_UPDATE = 3;
	private static final int STATE_DOWNLOADING = 4;

	/**
	 * Records whether the last offer was an update, so a paused or failed transfer returns to the
	 * update button rather than the download one.
	 */
	private boolean updateAvailable;

	private OnSearchListener searchListener;
	/**
	 * Package type handed to DownloadManager and FileUtil and compared with each broadcast's type
	 * extra; refreshState sets it to 10 whenever it shows an offer.
	 */
	int downloadType;

	public FooterViewOfCizu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
		// Starts hidden; refreshState or show make it visible.
		setVisibility(GONE);
	}

	public FooterViewOfCizu(Context context) {
		super(context);
		this.context = context;
		initViews();
		setVisibility(GONE);
	}

	private void initViews() {
		// Inflates into this view and casts the context to Activity, so the footer can only be
		// built with an Activity context.
		LinearLayout view = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(
				R.layout.footer_cizu, this);

		operateLayout = (LinearLayout) view.findViewById(R.id.footer_cizu_prompt_operate_linearlayout_id);
		promptView = (TextView) view.findViewById(R.id.footer_cizu_prompt_textview_id);
		stepText = (TextView) view.findViewById(R.id.footer_cizu_download_step_text_id);
		downloadButton = (Button) view.findViewById(R.id.footer_cizu_action_download_button_id);
		updateButton = (Button) view.findViewById(R.id.footer_cizu_action_update_button_id);
		baiduSearchButton = (Button) view.findViewById(R.id.footer_cizu_baidu_search_button_id);

		downloadButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		updateButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		baiduSearchButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

		downloadButton.setOnClickListener(this);
		updateButton.setOnClickListener(this);
		baiduSearchButton.setOnClickListener(this);

		downloadTextId = R.string.mobiledata_download_ciku_package;
		updateTextId = R.string.mobiledata_upgrade_ciku_package;
	}

	/**
	 * There are three branches. On mobile data, a running download is brought forward; otherwise
	 * the user is asked, using the given prompt. On another connection, a running download is
	 * brought forward; otherwise the download starts at once if FileUtil.prepareDownload allows
	 * it. With no connection, only a toast is shown.
	 */
	private void startDownloadOrUpdate(int stringId) {
		
		if (NetworkUtil.isMobileNetwork(context)) {
			if (DownloadManager.isDownloading(downloadType)) {
				DownloadManager.bringToForeground(downloadType);
				Toast.makeText(context, R.string.package_downloading, Toast.LENGTH_SHORT).show();
			} else {
				// ask before downloading over mobile data
				ConfirmDialog dialog = new ConfirmDialog(context);
				dialog.setMessage(stringId);
				dialog.setNegativeButton(R.string.no);
				dialog.setPositiveButton(R.string.yes);
				dialog.setNegativeListener(new CizuDownloadCancelListener(this, dialog));
				dialog.setPositiveListener(new CizuDownloadConfirmListener(this, dialog));
				dialog.show();
			}

		} else if (NetworkUtil.isNetworkAvailable(context)) {
			if (DownloadManager.isDownloading(this.downloadType)) {
				DownloadManager.bringToForeground(this.downloadType);
				Toast.makeText(context, R.string.package_downloading, Toast.LENGTH_SHORT).show();
			} else if (FileUtil.prepareDownload((Activity) context, this.downloadType)) {
				DownloadManager.startDownload(this.context, this.downloadType, false);
				Toast.makeText(context, R.string.package_download_start, Toast.LENGTH_SHORT).show();

			}
		} else {
			// 无网络情况
			Toast.makeText(context, R.string.without_network_to_download, Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * An update cannot be offered for a database that does not exist, so this combination is
	 * reported and the view is left unchanged.
	 */
	public void refreshState(boolean isDBExist, boolean isUpdateAvailable) {
		if (!isDBExist && isUpdateAvailable) {
			ErrorReporter.reportError(" params error !!!");
		} else if (isDBExist) {
			// If the package is not downloaded, the download offer is shown. If it is downloaded
			// and needs an upgrade, the update offer is shown. If it is downloaded and current and
			// isUpdateAvailable is true, the full-update offer is shown. Otherwise the controls
			// are hidden.
			if (CizuDataManager.getInstance().isDownloaded()) {
				// 数据已下载
				if (CizuDataManager.getInstance().needsUpgrade()) {
					this.downloadType = 10;
					promptView.setText(R.string.footer_cizu_operation_update_text);
					updateAvailable = true;
					setDisplayState(STATE_UPDATE);
				} else {
					if (isUpdateAvailable) {
						if (CizuDataManager.getInstance().isDownloaded()) {
							if (!CizuDataManager.getInstance().needsUpgrade()) {
								this.downloadType = 10;
								promptView.setText(R.string.footer_cizu_full_operation_update_text);
								updateAvailable = true;
								setDisplayState(STATE_UPDATE);
							} else {
								setDisplayState(STATE_HIDDEN);
							}
						} else {
							this.downloadType = 10;
							promptView.setText(R.string.footer_cizu_full_operation_download_text);
							updateAvailable = false;
							setDisplayState(STATE_DOWNLOAD);
						}
					} else {
						setDisplayState(STATE_HIDDEN);
					}
				}
			} else {
				this.downloadType = 10;
				promptView.setText(R.string.footer_cizu_operation_download_text);
				updateAvailable = false;
				setDisplayState(STATE_DOWNLOAD);
			}
		} else {
			setDisplayState(STATE_HIDDEN);
		}
	}

	public void hide() {
		setVisibility(GONE);
	}
	public void show() {
		setVisibility(VISIBLE);
	}

	/**
	 * Appends the percentage only when progress is zero or more: 35 gives the prompt text followed
	 * by 35%, and a negative value leaves just the prompt.
	 */
	private void updateStepText(final int progress) {
		String text = getResources().getString(R.string.download_step_text_before_prompt);
		if (progress >= 0) {
			text = text + progress + "%";
		}
		stepText.setText(text);
	}

	private void setDisplayState(int state) {
		// Every state makes the footer itself visible, HIDDEN included, which only collapses its
		// children; hide() is what removes the whole footer.
		setVisibility(VISIBLE);
		switch (state) {
			case STATE_IDLE :
				operateLayout.setVisibility(GONE);
				promptView.setVisibility(GONE);
				promptView.setText("");
				downloadButton.setVisibility(GONE);
				updateButton.setVisibility(GONE);
				stepText.setVisibility(GONE);
				break;
			case STATE_HIDDEN :
				operateLayout.setVisibility(GONE);
				promptView.setVisibility(GONE);
				promptView.setText("");
				downloadButton.setVisibility(GONE);
				updateButton.setVisibility(GONE);
				stepText.setVisibility(GONE);
				break;
			case STATE_DOWNLOAD :
				operateLayout.setVisibility(VISIBLE);
				promptView.setVisibility(VISIBLE);
				promptView.setText(R.string.footer_cizu_operation_download_text);
				downloadButton.setVisibility(VISIBLE);
				updateButton.setVisibility(GONE);
				stepText.setVisibility(GONE);
				break;
			case STATE_UPDATE :
				operateLayout.setVisibility(VISIBLE);
				promptView.setVisibility(VISIBLE);
				promptView.setText(R.string.footer_cizu_operation_update_text);
				downloadButton.setVisibility(GONE);
				updateButton.setVisibility(VISIBLE);
				stepText.setVisibility(GONE);
				break;
			case STATE_DOWNLOADING :
				operateLayout.setVisibility(VISIBLE);
				promptView.setVisibility(VISIBLE);
				promptView.setText(R.string.footer_cizu_operation_text_downloading);
				downloadButton.setVisibility(GONE);
				updateButton.setVisibility(GONE);
				stepText.setVisibility(VISIBLE);
				break;
			default :
				ErrorReporter.reportUnexpectedValue(state);
		}
	}

	public void setOnSearchListener(OnSearchListener listener) {
		searchListener = listener;
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Statistics events are sent only when the context's class is exactly CizuResultActivity.
		// The search button expects setOnSearchListener to have been called first, because the
		// listener is used without a null check.
		if (v.equals(updateButton)) {
			startDownloadOrUpdate(updateTextId);
			if (context.getClass().equals(CizuResultActivity.class)) {
				StatisticsAgent.onEvent(context, "cizu_result_upgrade_db");
			}
		} else if (v.equals(downloadButton)) {
			startDownloadOrUpdate(downloadTextId);
			if (context.getClass().equals(CizuResultActivity.class)) {
				StatisticsAgent.onEvent(context, "cizu_result_download_db");
			}
		} else if (v.equals(baiduSearchButton)) {
			searchListener.onSearchClick();
		}
	}

	/**
	 * Each call creates a new receiver and replaces the field, so calls should pair one to one
	 * with unregisterReceiver.
	 */
	public void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.dict.cidianwys.action.broadcast_download_start");
		filter.addAction("com.kk.dict.cidianwys.action.broadcast_download_step");
		filter.addAction("com.kk.dict.cidianwys.action.broadcast_download_pause");
		filter.addAction("com.kk.dict.cidianwys.action.broadcast_download_finished");
		filter.addAction("com.kk.dict.cidianwys.action.broadcast_unzip_start");
		filter.addAction("com.kk.dict.cidianwys.action.broadcast_unzip_step");
		filter.addAction("com.kk.dict.cidianwys.action.broadcast_unzip_finished");
		receiver = new DownloadProgressReceiver();
		context.registerReceiver(receiver, filter);
	}

	/**
	 * Does nothing if registerReceiver was never called.
	 */
	public void unregisterReceiver() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}

	/**
	 * Handles download and unzip broadcasts for the package in downloadType. Download events and
	 * unzip start and step events are ignored when marked background. The background extra
	 * defaults to true, so a broadcast without it is ignored. unzip_finished is handled whatever
	 * its background flag.
	 */
	private class DownloadProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int progress = 0;
			String action = intent.getAction();
			if (action.equals("com.kk.dict.cidianwys.action.broadcast_download_start")) {
				boolean isBackground = intent.getBooleanExtra("param_download_background",
						true);
				if (!isBackground) {
					int type = intent.getIntExtra("param_download_type", 0);
					if (type == downloadType) {
						updateStepText(progress);
						setDisplayState(STATE_DOWNLOADING);
					}
				}
			} else if (action.equals("com.kk.dict.cidianwys.action.broadcast_download_step")) {
				boolean isBackground = intent.getBooleanExtra("param_download_background",
						true);
				if (!isBackground) {
					int type = intent.getIntExtra("param_download_type", 0);
					if (type == downloadType) {
						int stepProgress = intent.getIntExtra("param_download_step", 0);
						// The percentage shown comes from FileUtil's mapping of the raw step for
						// this package type, not from the raw step itself.
						progress = FileUtil.getDownloadPercent(downloadType, stepProgress);
						updateStepText(progress);
						setDisplayState(STATE_DOWNLOADING);
					}
				}
			} else if (action.equals("com.kk.dict.cidianwys.action.broadcast_download_finished")) {
				boolean isBackground = intent.getBooleanExtra("param_download_background",
						true);
				if (!isBackground) {
					int type = intent.getIntExtra("param_download_type", 0);
					if (type == downloadType) {
						int displayState;
						boolean result = intent.getBooleanExtra("param_download_result",
								false);
						// A successful download stays in the downloading state at the final
						// download percentage. A failed one resets progress to 0 and goes back to
						// whichever offer was shown.
						if (result) {
							progress = FileUtil.getDownloadPercent(downloadType, 100);
							displayState = STATE_DOWNLOADING;
						} else {
							if (updateAvailable) {
								displayState = STATE_UPDATE;
								progress = 0;
							} else {
								displayState = STATE_DOWNLOAD;
								progress = 0;
							}
						}
						updateStepText(progress);
						setDisplayState(displayState);
					}
				}
			} else if (action.equals("com.kk.dict.cidianwys.action.broadcast_download_pause")) {
				boolean isBackground = intent.getBooleanExtra("param_download_background",
						true);
				if (!isBackground) {
					int type = intent.getIntExtra("param_download_type", 0);
					if (type == downloadType) {
						int displayState;
						if (updateAvailable) {
							displayState = STATE_UPDATE;
						} else {
							displayState = STATE_DOWNLOAD;
						}
						// A pause clears the progress and shows the last offer again.
						updateStepText(0);
						setDisplayState(displayState);
					}
				}
			} else if (action.equals("com.kk.dict.cidianwys.action.broadcast_unzip_start")) {
				boolean isBackground = intent.getBooleanExtra("param_unzip_background",
						true);
				if (!isBackground) {
					int type = intent.getIntExtra("param_unzip_type", 0);
					if (type == downloadType) {
						int startProgress = FileUtil.getUnzipPercent(downloadType, 0);
						updateStepText(startProgress);
						setDisplayState(STATE_DOWNLOADING);
					}
				}
			} else if (action.equals("com.kk.dict.cidianwys.action.broadcast_unzip_step")) {
				boolean isBackground = intent.getBooleanExtra("param_unzip_background",
						true);
				if (!isBackground) {
					int type = intent.getIntExtra("param_unzip_type", 0);
					if (type == downloadType) {
						int stepProgress = intent.getIntExtra("param_unzip_step", 0);
						progress = FileUtil.getUnzipPercent(downloadType, stepProgress);
						updateStepText(progress);
						setDisplayState(STATE_DOWNLOADING);
					}
				}
			} else if (action.equals("com.kk.dict.cidianwys.action.broadcast_unzip_finished")) {
				int type = intent.getIntExtra("param_unzip_type", 0);
				if (type == downloadType) {
					int displayState;
					int finishedProgress;
					boolean result = intent.getBooleanExtra("param_unzip_result", false);
					// Only a successful unzip hides the controls; a failure shows the offer again
					// with progress 0.
					if (result) {
						displayState = STATE_HIDDEN;
						finishedProgress = FileUtil.getUnzipPercent(downloadType, 100);
					} else {
						if (updateAvailable) {
							displayState = STATE_UPDATE;
						} else {
							displayState = STATE_DOWNLOAD;
						}
						finishedProgress = 0;
					}
					updateStepText(finishedProgress);
					setDisplayState(displayState);
				}
			}
		}
	}

	/**
	 * Implemented by the host, which is called when the search button is clicked.
	 */
	public interface OnSearchListener {
		public void onSearchClick();
	}

}
