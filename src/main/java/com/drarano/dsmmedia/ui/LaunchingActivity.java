/*
 * A splash screen that starts CyberService, then on every onResume checks the network on a new
 * thread and, once it is up, moves on to an update dialog or to DiscoveringActivity. The worker
 * thread only posts messages to launchingHandler, and all UI actions and screen changes happen in
 * handleMessage. The haveNewVersion flag decides which message mRunnable posts. Both messages are
 * delayed by one second, and onStop removes them from the queue. Each instance registers with
 * ExitApplication in onCreate and deregisters in onDestroy.
 */
package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.comm.ConnectionManager;
import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.service.CyberService;
import com.drarano.dsmmedia.service.UpgradeService;
import com.drarano.dsmmedia.util.ExitApplication;
import com.drarano.dsmmedia.util.MyAutoUpdate;

public class LaunchingActivity extends Activity implements View.OnClickListener {
	private MyAutoUpdate appVersionUpdate;
	public Handler launchingHandler;
	/**
	 * This flag is read by mRunnable on a worker thread. It stays false unless
	 * setHaveNewVersion(true) runs before the check, so by default the flow goes straight to
	 * discovery.
	 */
	private Boolean haveNewVersion=false; //是否有新版本
	@Override

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.launching);

		System.out
				.println("--- LaunchingActivity --- onCreate ----------------------------------------");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// 取得螢幕大小
		System.out.println("--- LaunchingActivity 手機銀幕大小為 " + dm.widthPixels
				+ " X " + dm.heightPixels);

		initialAll();
		setAllListeners();
		// 啟動服務
		Intent intent = new Intent(this, CyberService.class);
		// The service is started once per onCreate, before and apart from the network check that
		// onResume repeats.
		startService(intent);
		setTitle("onCreate");
		ExitApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onStart() {
		setTitle("onStart");
		super.onStart();
	}

	public void initialAll() {
		// The handler is built on the main thread with the no-argument constructor, so it uses
		// that thread's Looper. Messages posted from mRunnable's worker thread are therefore
		// handled on the main thread, where dialogs and activity starts are allowed.
		launchingHandler = new LauchingHandler();// 建立Handler物件
		// The updater is handed the same handler instance that handleMessage serves.
		appVersionUpdate = new MyAutoUpdate(this, launchingHandler);
	}

	public void toast(final String msg, final boolean lng) {
		runOnUiThread(new Runnable() {
			public void run() {
				// lng true gives a long toast, false a short one.
				Toast.makeText(getApplicationContext(), msg, lng ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void setAllListeners() {

	}

	@Override
	public void onClick(View v) {
	}

	class LauchingHandler extends Handler {
		public LauchingHandler() {
		}

		public LauchingHandler(Looper L) {
			super(L);
		}

		@Override
		public void handleMessage(Message msg) {

			System.out.println("-- > handleMessage msg.what: " + msg.what);
			// NO_AVAILABLE_NETWORK reruns the network check, and 99 jumps to MainGridView.
			switch (msg.what) {
			case FinalStringEntity.APP_VERSION_UPGRADE: // 顯示版本更新物件
				appVersionUpdate.showUpdateDialog();
				break;
			case FinalStringEntity.CANCEL_APP_UPGRADE: // 顯示取消更新訊息物件
				appVersionUpdate.showCancelDialog();
				break;
			case FinalStringEntity.UPGRADE_SERVICE_START:// 開始更新軟體
				Intent updateIntent = new Intent(LaunchingActivity.this,
						UpgradeService.class);
				updateIntent.putExtra("titleId", R.string.app_name);
				startService(updateIntent);
				// After UpgradeService starts, the flow goes on to discovery at once rather than
				// waiting on the upgrade.
				Message discoverMsg = new Message();
				discoverMsg.what = FinalStringEntity.DISCOVERING_MSG;
				launchingHandler.sendMessage(discoverMsg);
				break;
			case FinalStringEntity.NO_AVAILABLE_NETWORK:
				Thread thread = new Thread(mRunnable);
				thread.start();
				break;
			case FinalStringEntity.DISCOVERING_MSG:
				Intent discoveringIntent = new Intent();
				discoveringIntent.setClass(LaunchingActivity.this,
						DiscoveringActivity.class);
				// finish() only schedules teardown, so the startActivity call below still runs,
				// and the splash screen is not left on the back stack.
				LaunchingActivity.this.finish();
				LaunchingActivity.this.startActivity(discoveringIntent);
				break;
			case FinalStringEntity.FINISH:
				LaunchingActivity.this.finish();
				break;
			case 99:
				System.out
						.println("--- LaunchingActivity handleMessage TEST ---");
				Intent intent = new Intent();
				intent.setClass(LaunchingActivity.this, MainGridView.class);
				LaunchingActivity.this.finish();
				LaunchingActivity.this.startActivity(intent);
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			ExitApplication.getInstance().exit();
			return super.onKeyDown(keyCode, event);

		case KeyEvent.KEYCODE_BACK: 
			// Back exits every activity registered with ExitApplication and returns false without
			// calling super.
			ExitApplication.getInstance().exit();
			return false;

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * This runs on a new thread, from onResume and on NO_AVAILABLE_NETWORK. It touches no views
	 * itself and hands its result to launchingHandler.
	 */
	Runnable mRunnable = new Runnable() {
		public void run() {
 
			boolean netWorkStatus = ConnectionManager
					.checkNetworkIsValid(LaunchingActivity.this);
			Log.v("out", "the networkstate is:" + netWorkStatus);

			// With no network nothing is posted, so the screen waits until the check runs again on
			// the next onResume or on NO_AVAILABLE_NETWORK.
			if (netWorkStatus) {
				if (haveNewVersion) {
					Message updateMsg = new Message();
					updateMsg.what = FinalStringEntity.APP_VERSION_UPGRADE;
					// The 1000 ms delay keeps the splash screen up for at least a second. It also
					// leaves a window in which onStop can cancel the message.
					launchingHandler.sendMessageDelayed(updateMsg, 1000);
				} else {
					Message discoverMsg = new Message();
					discoverMsg.what = FinalStringEntity.DISCOVERING_MSG;
					launchingHandler.sendMessageDelayed(discoverMsg, 1000);
				}
			}
		}
	};

	@Override
	protected void onResume() {
 
		super.onResume();

		Thread thread = new Thread(mRunnable);
		thread.start();

	}

	@Override
	protected void onStop() {	
		// These calls drop the delayed messages that mRunnable may have queued, so a stop within
		// the one-second window opens neither the update dialog nor DiscoveringActivity. The next
		// onResume queues them again.
		launchingHandler.removeMessages(FinalStringEntity.APP_VERSION_UPGRADE);
		launchingHandler.removeMessages(FinalStringEntity.DISCOVERING_MSG);
		setTitle("onStop");
		if(ExitApplication.getInstance().testStop()){
			ExitApplication.getInstance().exit();
		}		
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		appVersionUpdate.delFile();
		setTitle("onDestroy");
		ExitApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	public Boolean getHaveNewVersion() {
		return haveNewVersion;
	}

	public void setHaveNewVersion(Boolean haveNewVersion) {
		this.haveNewVersion = haveNewVersion;
	}

}
