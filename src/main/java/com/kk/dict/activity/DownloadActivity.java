/*
 * Shows a download settings screen with one package row, a Wi-Fi auto-download switch and a
 * storage-path picker, and keeps the row in step with broadcasts about package work. Taps on the
 * row start, continue, pause or upgrade package type 10 through DownloadManager; on a mobile
 * network a confirmation comes first. A long tap asks to delete the package. A
 * DownloadStatusReceiver registered for the activity's lifetime turns download, unzip, delete and
 * pause broadcasts into per-type percentages and STATE_ codes, which updateViewsForState draws.
 * Picking another storage volume runs PackageMoveTask, which copies the package folder in the
 * background, saves the new path and broadcasts a restart.
 */
package com.kk.dict.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.kk.dict.cidianwys.R;
import com.kk.dict.download.DownloadManager;
import com.kk.dict.statistics.StatisticsAgent;
import com.kk.dict.cidianwys.provider.PreferenceHelper;
import com.kk.dict.util.ErrorReporter;
import com.kk.dict.util.FileUtil;
import com.kk.dict.util.NetworkUtil;
import com.kk.dict.util.PathConfig;
import com.kk.dict.util.StorageUtil;
import com.kk.dict.util.StorageUtil.StorageInfo;
import com.kk.dict.view.ConfirmDialog;
import com.kk.dict.view.LoadingDialog;
import com.kk.dict.view.SdcardPickerDialog;
import com.kk.dict.view.SdcardPickerDialog.OnPathChangeListener;

import java.io.File;
import java.util.List;

/**
 * The activity is its own click, toggle and path-change listener, so each handler finds out which
 * control fired by comparing the source view.
 */
public class DownloadActivity extends Activity implements OnClickListener, OnCheckedChangeListener, OnPathChangeListener {
	
	/**
	 * These are display states passed to refreshView and updateViewsForState. getPackageState only
	 * ever returns NOT_DOWNLOADED, DOWNLOADING, PAUSED, FINISHED, DELETING or UPGRADE; the
	 * receiver adds UNZIPPING.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_NOT_DOWNLOADED = 1;
	private static final int STATE_DOWNLOADING = 2;
	private static final int STATE_PAUSED = 3;
	private static final int STATE_FAILED = 4;
	private static final int STATE_UNZIPPING = 6;
	private static final int STATE_FINISHED = 7;
	private static final int STATE_DELETING = 9;
	private static final int STATE_UPGRADE = 10;
	
	private Button backButton;
	private ToggleButton autoDownloadToggle;
	private RelativeLayout downloadPathLayout;
	private TextView sdcardUsageText;
	private ImageView sdcardBottomLine;
	
	/**
	 * These are the widgets of the single package row. updateCikuView and updateChengyuView both
	 * draw into these same views and differ only in which progress field they pass.
	 */
	private View cikuPackageView;
	private TextView cikuStatusText;
	private ImageView cikuDownloadImage;
	private ProgressBar cikuDownloadProgress;
	private TextView cikuStepText;
	private ProgressBar cikuDeleteProgress;
	private ImageView cikuContinueImage;
	private ImageView cikuUpgradeImage;
	
	/**
	 * The receiver is kept so onDestroy can unregister the same instance that onCreate registered.
	 */
	private DownloadStatusReceiver progressReceiver;
	
	/**
	 * Each field holds the last known percentage for one package type, and -1 means none yet;
	 * updateViewsForState shows empty step text for any negative value. storeProgress and
	 * updateProgress write these fields, and resetProgress and clearProgress set them back to -1.
	 */
	private int basicPackageProgress = -1;
	private int voicePackageProgress = -1;
	private int cikuPackageProgress = -1;
	private int moviePackageProgress = -1;
	private int kangxiPackageProgress = -1;
	private int shuowenPackageProgress = -1;
	private int cikuFullPackageProgress = -1;
	private int ziyuanzixingPackageProgress = -1;
	private int chengyuPackageProgress = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views must be bound before listeners are attached and before initState reads them. The
		// receiver is registered before the first state is drawn, so broadcasts that arrive right
		// after initState still update the row.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		
		bindViews();
		setListeners();
		registerProgressReceiver();
		initState();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The statistics resume call here is paired with the pause call in onPause.
		StatisticsAgent.onResume(this);
		StatisticsAgent.onEvent(this, "download_page_resume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatisticsAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy undoes the registration made in onCreate. The null
		// check covers the case where no receiver was created.
		unregisterProgressReceiver();
		super.onDestroy();
	}

	@Override
    public void onClick(View v) {
	    // Every package action in this handler targets type 10. The pause branch can only be
	    // reached while updateViewsForState has made the progress bar and step text clickable,
	    // which happens only in STATE_DOWNLOADING.
	    if (v.equals(backButton)) {
	    	finish();
	    } else if (v.equals(downloadPathLayout)) {
	    	// Switching storage needs API level 14 or higher; on older systems only a toast is
	    	// shown.
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    			Toast.makeText(this, R.string.sdcard_system_too_old, Toast.LENGTH_SHORT).show();
    		} else {
		    	List<StorageInfo> list = StorageUtil.getStorageList(this);
		    	// With zero or one volume there is nothing to choose, so the picker opens only
		    	// when there are at least two. It reports the user's choice back through
		    	// onPathChanged.
		    	if (list.size() <= 1) {
		    		Toast.makeText(this, R.string.sdcard_only_one_prompt, Toast.LENGTH_SHORT).show();
		    	} else {
		    		SdcardPickerDialog spd = new SdcardPickerDialog(this, list);
		    		spd.setOnPathChangeListener(this);
		    		spd.show();
		    	}
    		}
	    } else if (v.equals(cikuDownloadImage)) {
	    	downloadPackage(10);
			StatisticsAgent.onEvent(this, "download_page_xd");
	    } else if (v.equals(cikuContinueImage)) {
	    	continuePackage(10);
			StatisticsAgent.onEvent(this, "download_page_xd_continue");
	    } else if (v.equals(cikuDownloadProgress) || v.equals(cikuStepText)) {
	    	// Pausing calls DownloadManager directly and does not redraw the row here; the row
	    	// changes when DownloadStatusReceiver receives a pause broadcast.
	    	DownloadManager.pauseDownload(this, 10);
			StatisticsAgent.onEvent(this, "download_page_xd_pause");
	    } else if (v.equals(cikuUpgradeImage)) {
	    	upgradePackage(10);
			StatisticsAgent.onEvent(this, "download_page_xd_upgrade");
	    }
    }
	
	@Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    // Only the auto-download toggle uses this listener, and its new value is saved to
	    // preferences. The statistics event below is sent for any caller, whatever the source
	    // view.
	    if (buttonView.equals(autoDownloadToggle)) {
	    	autoDownloadToggle.setChecked(isChecked);
	    	PreferenceHelper.setWifiAutoDownload(this, isChecked);
	    }
		StatisticsAgent.onEvent(this, "download_page_wifi_auto");
    }
	
	private void bindViews() {
		backButton = (Button) findViewById(R.id.button_title);
		autoDownloadToggle = (ToggleButton) findViewById(R.id.toggle_download_auto);
		downloadPathLayout = (RelativeLayout) findViewById(R.id.relative_download_path);
		sdcardUsageText = (TextView) findViewById(R.id.text_sdcard_usage);
		sdcardBottomLine = (ImageView) findViewById(R.id.image_sdcard_bottom_line);
		
		cikuPackageView = findViewById(R.id.package_ciku);
		cikuStatusText = (TextView) findViewById(R.id.text_download_status_ciku);
		cikuDownloadImage = (ImageView) findViewById(R.id.image_download_ciku);
		cikuDownloadProgress = (ProgressBar) findViewById(R.id.progress_download_ciku);
		cikuStepText = (TextView) findViewById(R.id.text_download_step_ciku);
		cikuDeleteProgress = (ProgressBar) findViewById(R.id.progress_delete_ciku);
		cikuContinueImage = (ImageView) findViewById(R.id.image_continue_ciku);
		cikuUpgradeImage = (ImageView) findViewById(R.id.image_upgrade_ciku);
	}
	
	private void setListeners() {
		backButton.setOnClickListener(this);
		autoDownloadToggle.setOnCheckedChangeListener(this);
		downloadPathLayout.setOnClickListener(this);
		cikuPackageView.setOnLongClickListener(new PackageLongClickListener());
		cikuDownloadImage.setOnClickListener(this);
		cikuContinueImage.setOnClickListener(this);
		cikuUpgradeImage.setOnClickListener(this);
		cikuDownloadProgress.setOnClickListener(this);
		cikuStepText.setOnClickListener(this);
	}
	
	private void registerProgressReceiver() {
		// Each action here has a matching branch in DownloadStatusReceiver.onReceive. An action
		// handled there but left out of this filter is never delivered to the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.dict.cidianwys.action.broadcast_download_start");
		filter.addAction("com.kk.dict.cidianwys.action.broadcast_download_step");
		filter.addAction("com.kk.dict.cidianwys.action.broadcast_download_finished");
		filter.addAction("com.kk.dict.cidianwys.action.broadcast_unzip_start");
		filter.addAction("com.kk.dict.cidianwys.action.broadcast_unzip_step");
		filter.addAction("com.kk.dict.cidianwys.action.broadcast_unzip_finished");
		filter.addAction("com.kk.dict.cidianwys.action.broadcast_delete_start");
		filter.addAction("com.kk.dict.cidianwys.action.broadcast_delete_finished");
		filter.addAction("com.kk.dict.cidianwys.action.broadcast_download_pause");
		
		progressReceiver = new DownloadStatusReceiver();
		registerReceiver(progressReceiver, filter);
	}
	
	private void unregisterProgressReceiver() {
		if (progressReceiver != null) {
			unregisterReceiver(progressReceiver);
		}
	}
	
	private void initState() {
		// setListeners has already run, so if the saved value differs from the toggle's current
		// state, setChecked fires onCheckedChanged. That writes the same value back and sends a
		// statistics event.
		autoDownloadToggle.setChecked(PreferenceHelper.isWifiAutoDownload(this));
		
		refreshSdcardPath();
		// The first state is read from DownloadManager, so reopening the screen during a download,
		// a deletion or a pause shows the matching controls.
		updateChengyuView(getPackageState(10));
	}

	@Override
	public void onPathChanged(String oldValue, String newValue) {
		// Choosing the current path does nothing. Moving is refused while any listed package type
		// is downloading or deleting; otherwise a confirmation dialog passes both paths to
		// MoveConfirmListener.
		if (!oldValue.equals(newValue)) {
			if (hasDownloadingPackage() || hasDeletingPackage()) {
				Toast.makeText(this, R.string.move_in_downloading_deleting_prompt, Toast.LENGTH_SHORT).show();
			} else {
				ConfirmDialog dialog = new ConfirmDialog(this);
				dialog.setMessage(R.string.move_package_prompt);
				dialog.setNegativeButton(R.string.no);
				dialog.setPositiveButton(R.string.yes);
				dialog.setNegativeListener(new MoveCancelListener(this, dialog));
				dialog.setPositiveListener(new MoveConfirmListener(this, dialog, oldValue, newValue));
				dialog.show();
			}
		}
	}
	
	/**
	 * Checks the fixed type list (1 to 10 without 4) and stops at the first type DownloadManager
	 * reports as downloading. hasDeletingPackage does the same for deletions.
	 */
	public boolean hasDownloadingPackage() {
		boolean downloadingExisted = false;
		int[] types = new int[] {1, 2, 3, 5, 6, 7, 8, 9, 10};
		for (int i = 0; i < types.length; i++) {
			if (DownloadManager.isDownloading(types[i])) {
				downloadingExisted = true;
				break;
			}
		}
		return downloadingExisted;
	}
	
	public boolean hasDeletingPackage() {
		boolean deletingExisted = false;
		int[] types = new int[] {1, 2, 3, 5, 6, 7, 8, 9, 10};
		for (int i = 0; i < types.length; i++) {
			if (DownloadManager.isDeleting(types[i])) {
				deletingExisted = true;
				break;
			}
		}
		return deletingExisted;
	}
	
	/**
	 * Moves the package folder from one storage root to another. A dialog that cannot be cancelled
	 * is shown on the UI thread, the size check and copy run in doInBackground, and onPostExecute
	 * acts on the Integer result code. Being an inner class lets onPostExecute call
	 * refreshSdcardPath on the activity.
	 */
	class PackageMoveTask extends AsyncTask {
		private static final int RESULT_NOT_ENOUGH_SPACE = 1;
		private static final int RESULT_FAILED = 2;
		private static final int RESULT_SUCCESS = 3;

		private Context context;
		private String sourcePath;
		private String targetPath;
		private LoadingDialog progressDialog;
		
		public PackageMoveTask(Context context, String sourcePath, String targetPath) {
			this.context = context;
			this.sourcePath = sourcePath;
			this.targetPath = targetPath;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new LoadingDialog(context);
			progressDialog.setTitle(R.string.package_move_prompt);
			progressDialog.setMessage(R.string.package_moving);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
	        // Both paths get the same subfolder name appended, so the source and target folders
	        // differ only in their storage root.
	        String srcPath = sourcePath + "/kkdict_cidianwys/";
	        long sourcePackageSize = FileUtil.getSize(new File(srcPath));
	        
	        int result;
	        // There is enough space only if the free space is strictly greater than the package
	        // size plus a reserve of 67,108,864 bytes (64 MiB). For example, a 100 MiB package
	        // needs more than 164 MiB free, and exactly 164 MiB is rejected. When the check fails,
	        // nothing on disk is touched.
	        long externalSize = FileUtil.getAvailableSize(targetPath);
	        long msize = 64*1024*1024;//字典文件夹总能够预留64M
	        if(externalSize <= sourcePackageSize+msize){
	        	result = RESULT_NOT_ENOUGH_SPACE;
	        	return Integer.valueOf(result);
	        }
	        
	        String dstPath = targetPath + "/kkdict_cidianwys/";
	        File targetdir = new File(dstPath);
	        // Any existing target folder is deleted first so the copy starts from nothing. The
	        // source is deleted only after copyDirectory reports success, so a failed copy leaves
	        // the original folder in place.
	        FileUtil.delete(targetdir);
	        boolean moveRet = FileUtil.copyDirectory(srcPath, dstPath);
	        if(moveRet){
	        	File srcdir = new File(srcPath);
	        	FileUtil.delete(srcdir);
	        	result = RESULT_SUCCESS;
	        }else{
	        	result = RESULT_FAILED;
	        }
			return Integer.valueOf(result);
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			// The dialog is dismissed before the switch, so it closes for every result.
			progressDialog.dismiss();
			switch ((Integer)result) {
			case RESULT_SUCCESS:
				Toast.makeText(context, R.string.move_package_successful, Toast.LENGTH_SHORT).show();
				// setStoragePath must run before refreshSdcardPath, because that method reads the
				// path from preferences. PathConfig.storageRoot is also updated, and a restart
				// broadcast follows.
				PreferenceHelper.setStoragePath(context, targetPath);
				PathConfig.storageRoot = targetPath;
				refreshSdcardPath();
				Intent intent = new Intent("com.kk.dict.cidianwys.action.broadcast_self_restart");
				context.sendBroadcast(intent);
				break;
			case RESULT_NOT_ENOUGH_SPACE:
				Toast.makeText(context, R.string.move_target_storage_not_enough, Toast.LENGTH_SHORT).show();
				break;
			case RESULT_FAILED:
				Toast.makeText(context, R.string.move_package_failed, Toast.LENGTH_SHORT).show();
				break;
			default:
				// doInBackground only returns the three codes above, so any other value is
				// reported as unreachable.
				ErrorReporter.reportUnreachable();
			}
		}
	}
	
	/**
	 * On a mobile network the download starts only if the user confirms a message chosen for the
	 * type, through DownloadConfirmListener. On any other connection it starts at once, unless the
	 * type is already downloading or checkStorageSpace fails. Without a network only a toast is
	 * shown. This method never redraws the row itself.
	 */
	public void downloadPackage(int type) {
		if(NetworkUtil.isMobileNetwork(this)){
			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setMessage(getDownloadDetailMessage(type));
			dialog.setNegativeButton(R.string.no);
			dialog.setPositiveButton(R.string.yes);
			dialog.setNegativeListener(new DownloadCancelListener(this, dialog));
			dialog.setPositiveListener(new DownloadConfirmListener(this, type, dialog));
			dialog.show();
	    }else if (NetworkUtil.isNetworkAvailable(this)) {
			if (!DownloadManager.isDownloading(type)) {
				if(FileUtil.checkStorageSpace(this, type)){
					DownloadManager.startDownload(this, type, false);
				}
			}
		} else {
			Toast.makeText(this, R.string.without_network_to_download, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Follows the same flow as downloadPackage but with upgrade messages and listeners. The direct
	 * path calls startDownload with the same arguments as a fresh download.
	 */
	public void upgradePackage(int type) {
		if(NetworkUtil.isMobileNetwork(this)){
			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setMessage(getUpgradeMessage(type));
			dialog.setNegativeButton(R.string.no);
			dialog.setPositiveButton(R.string.yes);
			dialog.setNegativeListener(new UpgradeCancelListener(this, dialog));
			dialog.setPositiveListener(new UpgradeConfirmListener(this, type, dialog));
			dialog.show();
	    }else if (NetworkUtil.isNetworkAvailable(this)) {
			if (!DownloadManager.isDownloading(type)) {
				if(FileUtil.checkStorageSpace(this, type)){
					DownloadManager.startDownload(this, type, false);
				}
			}
		} else {
			Toast.makeText(this, R.string.without_network_to_download, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Unlike download and upgrade, the direct path here redraws the row as downloading straight
	 * away. It uses whatever percentage is still stored for the type.
	 */
	public void continuePackage(int type) {
		if(NetworkUtil.isMobileNetwork(this)){
			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setMessage(getContinueMessage(type));
			dialog.setNegativeButton(R.string.no);
			dialog.setPositiveButton(R.string.yes);
			dialog.setNegativeListener(new ContinueCancelListener(this, dialog));
			dialog.setPositiveListener(new ContinueConfirmListener(this, type, dialog));
			dialog.show();
	    }else if (NetworkUtil.isNetworkAvailable(this)) {
			if (!DownloadManager.isDownloading(type)) {
				if(FileUtil.checkStorageSpace(this, type)){
					DownloadManager.startDownload(this, type, false);
					refreshView(type, STATE_DOWNLOADING);
				}
			}
		} else {
			Toast.makeText(this, R.string.without_network_to_download, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Maps a package type to its mobile-data confirmation string. An unlisted type is reported and
	 * gets the type-1 string set before the switch. getUpgradeMessage and getContinueMessage
	 * follow the same pattern with their own string sets.
	 */
	private int getDownloadDetailMessage(int type) {
		int message = R.string.mobiledata_download_detail_package;
		switch (type) {
		case 1:
			message = R.string.mobiledata_download_detail_package;
			break;
		case 2:
			message = R.string.mobiledata_download_voice_package;
			break;
		case 5:
			message = R.string.mobiledata_download_movie_package;
			break;
		case 6:
			message = R.string.mobiledata_download_shuowen_package;
			break;
		case 7:
			message = R.string.mobiledata_download_kangxi_package;
			break;
		case 8:
			message = R.string.mobiledata_download_ciku_full_package;
			break;
		case 9:
			message = R.string.mobiledata_download_ziyuanzixing_package;
			break;
		case 10:
			message = R.string.mobiledata_download_chengyu_package;
			break;
		case 3:
			message = R.string.mobiledata_download_ciku_package;
			break;
		default:
			ErrorReporter.reportInvalidType(type);
		}
		return message;
	}
	
	private int getUpgradeMessage(int type) {
		int message = R.string.mobiledata_upgrade_xiangjie_package;
		switch (type) {
		case 1:
			message = R.string.mobiledata_upgrade_xiangjie_package;
			break;
		case 2:
			message = R.string.mobiledata_upgrade_voice_package;
			break;
		case 5:
			message = R.string.mobiledata_upgrade_movie_package;
			break;
		case 6:
			message = R.string.mobiledata_upgrade_shuowen_package;
			break;
		case 7:
			message = R.string.mobiledata_upgrade_kangxi_package;
			break;
		case 8:
			message = R.string.mobiledata_upgrade_ciku_full_package;
			break;
		case 9:
			message = R.string.mobiledata_upgrade_ziyuanzixing_package;
			break;
		case 10:
			message = R.string.mobiledata_upgrade_chengyu_package;
			break;
		case 3:
			message = R.string.mobiledata_upgrade_ciku_package;
			break;
		default:
			ErrorReporter.reportInvalidType(type);
		}
		return message;
	}
	
	private int getContinueMessage(int type) {
		int message = R.string.mobiledata_download_xiangjie_package_continue;
		switch (type) {
		case 1:
			message = R.string.mobiledata_download_xiangjie_package_continue;
			break;
		case 2:
			message = R.string.mobiledata_download_voice_package_continue;
			break;
		case 5:
			message = R.string.mobiledata_download_movie_package_continue;
			break;
		case 6:
			message = R.string.mobiledata_download_shuowen_package_continue;
			break;
		case 7:
			message = R.string.mobiledata_download_kangxi_package_continue;
			break;
		case 8:
			message = R.string.mobiledata_download_ciku_full_package_continue;
			break;
		case 9:
			message = R.string.mobiledata_download_ziyuanzixing_package_continue;
			break;
		case 10:
			message = R.string.mobiledata_download_chengyu_package_continue;
			break;
		case 3:
			message = R.string.mobiledata_download_ciku_package_continue;
			break;
		default:
			ErrorReporter.reportInvalidType(type);
		}
		return message;
	}
	
	/**
	 * Converts a raw download step into a percentage with FileUtil.getDownloadPercent and stores
	 * it in the field for the type. An unknown type is reported and nothing is stored. That
	 * includes type 0, which the receiver uses as the default when the extra is missing.
	 */
	private void storeProgress(int type, int step) {
		switch (type) {
		case 1:
			basicPackageProgress = FileUtil.getDownloadPercent(type, step);
			break;
		case 2:
			voicePackageProgress = FileUtil.getDownloadPercent(type, step);
			break;
		case 3:
			cikuPackageProgress = FileUtil.getDownloadPercent(type, step);
			break;
		case 5:
			moviePackageProgress = FileUtil.getDownloadPercent(type, step);
			break;
		case 6:
			shuowenPackageProgress = FileUtil.getDownloadPercent(type, step);
			break;
		case 7:
			kangxiPackageProgress = FileUtil.getDownloadPercent(type, step);
			break;
		case 8:
			cikuFullPackageProgress = FileUtil.getDownloadPercent(type, step);
			break;
		case 9:
			ziyuanzixingPackageProgress = FileUtil.getDownloadPercent(type, step);
			break;
		case 10:
			chengyuPackageProgress = FileUtil.getDownloadPercent(type, step);
			break;
		default:
			ErrorReporter.reportInvalidType(type);
		}
	}
	
	/**
	 * Sets the type's percentage back to -1 so the step text shows empty. The receiver calls this
	 * when a download finishes without success.
	 */
	private void resetProgress(int type) {
		switch (type) {
		case 1:
			basicPackageProgress = -1;
			break;
		case 2:
			voicePackageProgress = -1;
			break;
		case 3:
			cikuPackageProgress = -1;
			break;
		case 5:
			moviePackageProgress = -1;
			break;
		case 6:
			shuowenPackageProgress = -1;
			break;
		case 7:
			kangxiPackageProgress = -1;
			break;
		case 8:
			cikuFullPackageProgress = -1;
			break;
		case 9:
			ziyuanzixingPackageProgress = -1;
			break;
		case 10:
			chengyuPackageProgress = -1;
			break;
		default:
			ErrorReporter.reportInvalidType(type);
		}
	}
	
	/**
	 * The unzip counterpart of storeProgress: it overwrites the same per-type fields using
	 * FileUtil.getUnzipPercent. Once unzipping begins, the shown figure comes from the unzip step
	 * instead of the download step.
	 */
	private void updateProgress(int type, int step) {
		switch (type) {
		case 1:
			basicPackageProgress = FileUtil.getUnzipPercent(type, step);
			break;
		case 2:
			voicePackageProgress = FileUtil.getUnzipPercent(type, step);
			break;
		case 3:
			cikuPackageProgress = FileUtil.getUnzipPercent(type, step);
			break;
		case 5:
			moviePackageProgress = FileUtil.getUnzipPercent(type, step);
			break;
		case 6:
			shuowenPackageProgress = FileUtil.getUnzipPercent(type, step);
			break;
		case 7:
			kangxiPackageProgress = FileUtil.getUnzipPercent(type, step);
			break;
		case 8:
			cikuFullPackageProgress = FileUtil.getUnzipPercent(type, step);
			break;
		case 9:
			ziyuanzixingPackageProgress = FileUtil.getUnzipPercent(type, step);
			break;
		case 10:
			chengyuPackageProgress = FileUtil.getUnzipPercent(type, step);
			break;
		default:
			ErrorReporter.reportInvalidType(type);
		}
	}
	
	/**
	 * Has the same effect as resetProgress; the receiver calls it when unzipping fails.
	 */
	private void clearProgress(int type) {
		switch (type) {
		case 1:
			basicPackageProgress = -1;
			break;
		case 2:
			voicePackageProgress = -1;
			break;
		case 3:
			cikuPackageProgress = -1;
			break;
		case 5:
			moviePackageProgress = -1;
			break;
		case 6:
			shuowenPackageProgress = -1;
			break;
		case 7:
			kangxiPackageProgress = -1;
			break;
		case 8:
			cikuFullPackageProgress = -1;
			break;
		case 9:
			ziyuanzixingPackageProgress = -1;
			break;
		case 10:
			chengyuPackageProgress = -1;
			break;
		default:
			ErrorReporter.reportInvalidType(type);
		}
	}
	
	/**
	 * Sends a state to the view updater for a package type. Types 3 and 10 both draw into the
	 * single row, type 8 is accepted without any change, and any other type, including 0, is
	 * reported.
	 */
	final void refreshView(int packageCategory, int state) {
		switch (packageCategory) {
		case 3: {
			updateCikuView(state);
			break;
		}
		case 8:
			break;
		case 10: {
			updateChengyuView(state);
			break;
		}
		default:
			ErrorReporter.reportInvalidType(packageCategory);
		}
	}
	
	/**
	 * Sets every control of a row for one state. The progress bar and step text can be tapped only
	 * in STATE_DOWNLOADING, which is what makes pausing possible; in STATE_UNZIPPING they are
	 * visible but cannot be tapped. Long-tap deletion is enabled only in STATE_FINISHED and
	 * STATE_UPGRADE. STATE_FAILED leaves all views as they are, and STATE_PAUSED hides the step
	 * text without clearing it. A progress of 42 shows "42%".
	 */
	private void updateViewsForState(int state, View packageView, TextView statusText, ImageView downloadImage, ImageView upgradeImage, ImageView continueImage, ProgressBar downloadProgress, ProgressBar deleteProgress, TextView stepText, int progress) {
		switch (state) {
		case STATE_NOT_DOWNLOADED:
			packageView.setLongClickable(false);
			statusText.setText(R.string.setting_download_no_text);
			downloadImage.setVisibility(View.VISIBLE);
			continueImage.setVisibility(View.GONE);
			downloadProgress.setVisibility(View.GONE);
			downloadProgress.setClickable(false);
			deleteProgress.setVisibility(View.GONE);
			stepText.setVisibility(View.GONE);
			stepText.setClickable(false);
			stepText.setText("");
			upgradeImage.setVisibility(View.GONE);
			upgradeImage.setClickable(false);
			break;
		case STATE_UPGRADE:
			packageView.setLongClickable(true);
			statusText.setText(R.string.setting_download_upgrade_text);
			downloadImage.setVisibility(View.GONE);
			continueImage.setVisibility(View.GONE);
			downloadProgress.setVisibility(View.GONE);
			downloadProgress.setClickable(false);
			deleteProgress.setVisibility(View.GONE);
			stepText.setVisibility(View.GONE);
			stepText.setClickable(false);
			stepText.setText("");
			upgradeImage.setVisibility(View.VISIBLE);
			upgradeImage.setClickable(true);
			break;
		case STATE_DOWNLOADING:
			packageView.setLongClickable(false);
			statusText.setText(R.string.setting_download_downloading_text);
			downloadImage.setVisibility(View.GONE);
			continueImage.setVisibility(View.GONE);
			downloadProgress.setVisibility(View.VISIBLE);
			downloadProgress.setClickable(true);
			deleteProgress.setVisibility(View.GONE);
			stepText.setVisibility(View.VISIBLE);
			stepText.setClickable(true);
			stepText.setText(progress >= 0 ? (progress + "%") : "");
			upgradeImage.setVisibility(View.GONE);
			upgradeImage.setClickable(false);
			break;
		case STATE_PAUSED:
			packageView.setLongClickable(false);
			statusText.setText(R.string.setting_download_pause_text);
			downloadImage.setVisibility(View.GONE);
			continueImage.setVisibility(View.VISIBLE);
			downloadProgress.setVisibility(View.GONE);
			downloadProgress.setClickable(false);
			deleteProgress.setVisibility(View.GONE);
			stepText.setVisibility(View.GONE);
			stepText.setClickable(false);
			upgradeImage.setVisibility(View.GONE);
			upgradeImage.setClickable(false);
			break;
		case STATE_FAILED:
			break;
		case STATE_FINISHED:
			packageView.setLongClickable(true);
			statusText.setText(R.string.setting_download_ok_text);
			downloadImage.setVisibility(View.GONE);
			continueImage.setVisibility(View.GONE);
			downloadProgress.setVisibility(View.GONE);
			downloadProgress.setClickable(false);
			deleteProgress.setVisibility(View.GONE);
			stepText.setVisibility(View.GONE);
			stepText.setClickable(false);
			stepText.setText("");
			upgradeImage.setVisibility(View.GONE);
			upgradeImage.setClickable(false);
			break;
		case STATE_UNZIPPING:
			packageView.setLongClickable(false);
			statusText.setText(R.string.setting_download_downloading_text);
			downloadImage.setVisibility(View.GONE);
			continueImage.setVisibility(View.GONE);
			downloadProgress.setVisibility(View.VISIBLE);
			downloadProgress.setClickable(false);
			deleteProgress.setVisibility(View.GONE);
			stepText.setVisibility(View.VISIBLE);
			stepText.setClickable(false);
			stepText.setText(progress >= 0 ? (progress + "%") : "");
			upgradeImage.setVisibility(View.GONE);
			upgradeImage.setClickable(false);
			break;
		case STATE_DELETING:
			packageView.setLongClickable(false);
			statusText.setText(R.string.setting_download_deleteing_text);
			downloadImage.setVisibility(View.GONE);
			continueImage.setVisibility(View.GONE);
			downloadProgress.setVisibility(View.GONE);
			downloadProgress.setClickable(false);
			deleteProgress.setVisibility(View.VISIBLE);
			stepText.setVisibility(View.GONE);
			stepText.setClickable(false);
			stepText.setText("");
			upgradeImage.setVisibility(View.GONE);
			upgradeImage.setClickable(false);
			break;
		// Any state outside the listed cases, such as STATE_NONE, is reported.
		default: {
			ErrorReporter.reportInvalidType(state);
		}
		}
	}
	
	private void refreshSdcardPath() {
		// Shows the path saved in preferences, not PathConfig.storageRoot, with the package
		// subfolder appended. To show a move, it must run after setStoragePath.
		String path = PreferenceHelper.getStoragePath(this);
		String format = getResources().getString(R.string.sdcard_current_path);
		sdcardUsageText.setText(String.format(format, path + "/kkdict_cidianwys/"));
	}
	
	private class PackageLongClickListener implements OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			// Only the package row has this listener, and it offers deletion of type 10. Returning
			// true consumes the long tap, so no normal click follows it.
			if (v.equals(cikuPackageView)) {
				showConfirmDialog(R.string.delete_cidian_prompt, 10);
			}
			return true;
		}
		
	}
	
	/**
	 * Builds a yes/no dialog for deleting the package. The row does not change here; it changes
	 * only when delete start and delete finished broadcasts arrive.
	 */
	private void showConfirmDialog(int message, int type) {
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setMessage(message);
		dialog.setNegativeButton(R.string.no);
		dialog.setPositiveButton(R.string.yes);
		dialog.setNegativeListener(new DeleteCancelListener(this, dialog));
		dialog.setPositiveListener(new DeleteConfirmListener(this, type, dialog));
		dialog.show();
	}
	
	/**
	 * Draws the shared row using the percentage stored for type 3.
	 */
	private void updateCikuView(int state) {
		updateViewsForState(state, cikuPackageView, cikuStatusText, cikuDownloadImage, cikuUpgradeImage, cikuContinueImage, cikuDownloadProgress, cikuDeleteProgress, cikuStepText, cikuPackageProgress);
	}
	
	/**
	 * Draws the same row using the percentage stored for type 10, the type that initState and
	 * every click handler use.
	 */
	private void updateChengyuView(int state) {
		updateViewsForState(state, cikuPackageView, cikuStatusText, cikuDownloadImage, cikuUpgradeImage, cikuContinueImage, cikuDownloadProgress, cikuDeleteProgress, cikuStepText, chengyuPackageProgress);
	}
	
	/**
	 * Registered without a handler, so onReceive runs on the main thread and can change views
	 * directly. Each branch reads the package type from an extra that defaults to 0. It stores or
	 * clears the percentage before redrawing, because updateViewsForState reads that field while
	 * drawing.
	 */
	private class DownloadStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.kk.dict.cidianwys.action.broadcast_download_start")) {
				int type = intent.getIntExtra("param_download_type", 0);
				storeProgress(type, 0);
				refreshView(type, STATE_DOWNLOADING);
			} else if (action.equals("com.kk.dict.cidianwys.action.broadcast_download_step")) {
				int type = intent.getIntExtra("param_download_type", 0);
				int percent = intent.getIntExtra("param_download_step", 0);
				storeProgress(type, percent);
				refreshView(type, STATE_DOWNLOADING);
			} else if (action.equals("com.kk.dict.cidianwys.action.broadcast_download_finished")) {
				int type = intent.getIntExtra("param_download_type", 0);
				// A successful download keeps the row in the downloading state at the 100-step
				// percentage until an unzip broadcast takes over. A failed download clears the
				// percentage and shows the row as paused, so the continue button appears.
				boolean result = intent.getBooleanExtra("param_download_result", false);
				int state = STATE_DOWNLOADING;
				if (result) {
					storeProgress(type, 100);
				} else {
					resetProgress(type);
					state = STATE_PAUSED;
				}
				refreshView(type, state);
			} else if (action.equals("com.kk.dict.cidianwys.action.broadcast_unzip_start")) {
				// Unzip broadcasts carry the package type under a different extra name from
				// download broadcasts.
				int type = intent.getIntExtra("param_unzip_type", 0);
				updateProgress(type, 0);
				refreshView(type, STATE_UNZIPPING);
			} else if (action.equals("com.kk.dict.cidianwys.action.broadcast_unzip_step")) {
				int type = intent.getIntExtra("param_unzip_type", 0);
				int percent = intent.getIntExtra("param_unzip_step", 0);
				updateProgress(type, percent);
				refreshView(type, STATE_UNZIPPING);
			} else if (action.equals("com.kk.dict.cidianwys.action.broadcast_unzip_finished")) {
				int type = intent.getIntExtra("param_unzip_type", 0);
				boolean result = intent.getBooleanExtra("param_unzip_result", false);
				// A failed unzip also falls back to paused; only success reaches STATE_FINISHED.
				int state = STATE_PAUSED;
				if (result) {
					state = STATE_FINISHED;
					updateProgress(type, 100);
				} else {
					clearProgress(type);
				}
				refreshView(type, state);
			} else if (action.equals("com.kk.dict.cidianwys.action.broadcast_delete_start")) {
				int type = intent.getIntExtra("param_delete_type", 0);
				refreshView(type, STATE_DELETING);
			} else if (action.equals("com.kk.dict.cidianwys.action.broadcast_delete_finished")) {
				int type = intent.getIntExtra("param_delete_type", 0);
				boolean result = intent.getBooleanExtra("param_delete_result", false);
				// After a successful delete the row shows the download button again.
				if (result) {
					refreshView(type, STATE_NOT_DOWNLOADED);
				} else {
					// The package is still there, so the row shows its state again.
					refreshView(type, getPackageState(type));
				}
			} else if (action.equals("com.kk.dict.cidianwys.action.broadcast_download_pause")) {
				// The stored percentage is kept here, so the immediate redraw in continuePackage
				// shows it again.
				int type = intent.getIntExtra("param_download_type", 0);
				refreshView(type, STATE_PAUSED);
			}
		}
		
	}
	
	/**
	 * Works out a row state by asking DownloadManager in priority order: an active download, then
	 * an active deletion, then a complete package, then a partial download (shown as paused);
	 * anything else is not downloaded. A complete package becomes STATE_UPGRADE if either upgrade
	 * check is true. For example, a downloaded package flagged only by hasNewVersion gives
	 * STATE_UPGRADE.
	 */
	private int getPackageState(int type) {
		int state = STATE_NOT_DOWNLOADED;
		if (DownloadManager.isDownloading(type)) {
			state = STATE_DOWNLOADING;
		} else if (DownloadManager.isDeleting(type)) {
			state = STATE_DELETING;
		} else if (DownloadManager.isDownloaded(type)) {
			if (DownloadManager.needsUpgrade(this, type) || DownloadManager.hasNewVersion(this, type)) {
				state = STATE_UPGRADE;
			} else {
				state = STATE_FINISHED;
			}
		} else if (DownloadManager.hasPartialDownload(this, type)) {
			state = STATE_PAUSED;
		}
		return state;
	}
}
