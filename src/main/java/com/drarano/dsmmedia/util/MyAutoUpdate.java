package com.drarano.dsmmedia.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.service.UpgradeService;
import com.drarano.dsmmedia.ui.LaunchingActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The update check of LaunchingActivity. It asks the update server (FinalStringEntity.VERSION_URL,
 * whose answer is a plain-text version code) for the latest version and tells LaunchingActivity
 * through setHaveNewVersion whether it is newer than the installed versionCode. Its dialogs post to
 * LaunchingActivity's handler: the update dialog 14 (update) or 11 (later), the cancel dialog 4
 * (go on) or 6 (close).
 */
public class MyAutoUpdate {

	//how long LaunchingActivity waits for the update server before it goes on without it
	private static final int CHECK_TIME = 3000;

	private LaunchingActivity activity;
	private Handler handler;
	private int localVersion = 0;
	//stays -1 when the update server does not answer
	private volatile int serverVersion = -1;

	public MyAutoUpdate(LaunchingActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		try {
			localVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// LaunchingActivity reads the answer as soon as onResume runs, so the check ends before the
		// constructor returns; the network is used off the UI thread.
		Thread check = new Thread(new Runnable() {
			public void run() {
				serverVersion = getServerVersion();
			}
		});
		check.start();
		try {
			check.join(CHECK_TIME);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		activity.setHaveNewVersion(serverVersion > localVersion);
	}

	private int getServerVersion() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(FinalStringEntity.VERSION_URL).openConnection();
			connection.setConnectTimeout(CHECK_TIME);
			connection.setReadTimeout(CHECK_TIME);
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				return Integer.parseInt(reader.readLine().trim());
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			System.out.println("--- MyAutoUpdate no version from the update server : " + e);
			return -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** A newer version exists: Update posts 14 (UpgradeService), Later posts 11. */
	public void showUpdateDialog() {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.Pop_up_Msg_1_title)
				.setMessage(R.string.Pop_up_Msg_1_msg)
				.setPositiveButton(R.string.Pop_up_Msg_1_positive_btg, post(FinalStringEntity.UPGRADE_SERVICE_START))
				.setNegativeButton(R.string.Pop_up_Msg_1_negative_btg, post(FinalStringEntity.CANCEL_APP_UPGRADE))
				.setCancelable(false)
				.show();
	}

	/** The update was put off: the positive button posts 4 (discovery), the negative one 6 (close). */
	public void showCancelDialog() {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.errorMsg6_title)
				.setMessage(R.string.errorMsg6_msg)
				.setPositiveButton(R.string.errorMsg6_positive_btg, post(FinalStringEntity.DISCOVERING_MSG))
				.setNegativeButton(R.string.errorMsg6_negative_btg, post(FinalStringEntity.FINISH))
				.setCancelable(false)
				.show();
	}

	/**
	 * Removes the package UpgradeService downloaded earlier once the installed version is the
	 * server's (or newer). While a newer version exists the package is left alone: UpgradeService
	 * may be writing it.
	 */
	public void delFile() {
		if (serverVersion < 0 || serverVersion > localVersion) {
			return;
		}
		File updateDir;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			updateDir = new File(Environment.getExternalStorageDirectory(), UpgradeService.Global.downloadDir);
		} else {
			updateDir = activity.getFilesDir();
		}
		File updateFile = new File(updateDir, activity.getString(R.string.app_name) + ".apk");
		if (updateFile.exists()) {
			updateFile.delete();
		}
	}

	private DialogInterface.OnClickListener post(final int what) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(what);
			}
		};
	}
}
