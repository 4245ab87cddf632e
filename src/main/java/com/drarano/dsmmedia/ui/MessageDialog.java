/*
 * Shows non-cancelable alert dialogs on the activity it was given, building each one on that
 * activity's UI thread while holding a lock on this instance. In show, both buttons only log. In
 * the wifi-lost dialog, Reconnect checks mobile and wifi connectivity and reopens the dialog while
 * neither is connected. Exit, on a separate thread, broadcasts to CyberService, clears the default
 * shared preferences, waits one second and exits through ExitApplication.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.util.ExitApplication;

/**
 * Builds the wifi-lost dialog, or one with the caller's title and message, on the owning
 * activity's UI thread.
 */
public class MessageDialog {

	/**
	 * The activity's default shared preferences, cleared completely by the Exit button.
	 */
	private SharedPreferences mPrefs;
	/**
	 * Each call replaces this builder with a new one.
	 */
	private AlertDialog.Builder mAlertDialog;
	private Activity mApp;

	public MessageDialog(Activity app) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
		mAlertDialog = null;
		mApp = app;
	}

	/**
	 * Neither button does more than log. Pressing one closes the dialog, as AlertDialog buttons
	 * do.
	 */
	public void show(final String title, final String msg) {
		mAlertDialog = null;
		mApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (MessageDialog.this) {

					mAlertDialog = new AlertDialog.Builder(mApp);
					mAlertDialog.setTitle(title);
					mAlertDialog.setMessage(msg);
					mAlertDialog.setCancelable(false);
					mAlertDialog.setPositiveButton("Reconnect",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									System.out
											.println("--- MessageDialog PositiveButton Reconnect");
								}
							});
					mAlertDialog.setNegativeButton("Exit",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									System.out
											.println("--- MessageDialog PositiveButton Exit");

								}
							});
					mAlertDialog.show();
				}
			}
		});
	}

	public void showWifiLostDialog() {
		mAlertDialog = null;
		mApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (MessageDialog.this) {

					mAlertDialog = new AlertDialog.Builder(mApp);
					mAlertDialog.setTitle(mApp
							.getString(R.string.wifi_lost_dialog_title));
					mAlertDialog.setMessage(mApp
							.getString(R.string.wifi_lost_dialog_msg));
					mAlertDialog.setCancelable(false);
					mAlertDialog.setPositiveButton("Reconnect",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									System.out
											.println("--- MessageDialog PositiveButton Reconnect");
                			// A device without a mobile or wifi radio reports no NetworkInfo for
                			// it, hence the null checks below.
                			ConnectivityManager connectMgr = (ConnectivityManager)mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
                			NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                			NetworkInfo wifiNetInfo =  connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                			// a device without a mobile or wifi radio reports no info for it
                			boolean mobConnected = mobNetInfo != null && mobNetInfo.isConnected();
                			boolean wifiConnected = wifiNetInfo != null && wifiNetInfo.isConnected();

                			System.out.println("--- CyberService mobNetInfo :"+mobConnected);
                			System.out.println("--- CyberService wifiNetInfo :"+wifiConnected);
                			// With no connection at all the dialog is shown again. This repeats on
                			// every Reconnect press until a network is connected.
                			if(!mobConnected&&!wifiConnected){
                				System.out.println("--- CyberService no netWork ");
                				showWifiLostDialog();
                			}
                			else{
                				System.out.println("--- CyberService has netWork ");
                			}
								}
							});
					mAlertDialog.setNegativeButton("Exit",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									System.out
											.println("--- MessageDialog PositiveButton Exit");
									/*exit course*/
									new Thread(){
										// Runs off the UI thread, so the sleep below does not
										// block the dialog's thread.
										public void run() {
								    		Intent intent = new Intent();
								    		intent.setAction(CyberService.CYBER_SERVICE_ACTION);
								    		Bundle b = new Bundle();
								    		// MediaServerBrowserActivity sends the same flag 44
								    		// before it launches a player.
								    		b.putInt(CyberService.BUNDLE_TYPE_FLAG, 44);
								    		intent.putExtras(b);
								    		mApp.sendBroadcast(intent);
											SharedPreferences.Editor editor = mPrefs.edit();
									        // clear() removes every key, and commit() writes the
									        // change before returning.
									        editor.clear();
									        editor.commit(); 	
									        try {
												// A one-second pause separates the broadcast and
												// preference clearing from the application exit.
												Thread.sleep(1000);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											ExitApplication.getInstance().exit();										
									}
								}.start();
								}
							});
					mAlertDialog.show();
				}
			}
		});
	}
}
