/*
 * Downloads an update package in the background and reports progress, success or failure through
 * one status-bar notification. onStart must run first: it chooses the target file, posts the first
 * notification and fills the fields that the worker thread and the handler later read. A new
 * thread then runs updateRunnable, which calls downloadUpdateFile and posts one result message to
 * updateHandler. On the main thread, that handler either points the notification at the installer
 * or reports failure and deletes the file, then stops the service.
 */
package com.drarano.dsmmedia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.drarano.dsmmedia.R;
import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.ui.LaunchingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpgradeService extends Service {
	private int titleId = 0;
	private File updateDir = null;
	private File updateFile = null;
	
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;
	
	private UpgradeBinder upgradeBinder;
	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL  = 1;
	
	/**
	 * Created while the service object is constructed, so it binds to the main looper and its
	 * cases run on the UI thread, not on the download thread.
	 */
	private Handler updateHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case DOWNLOAD_COMPLETE:					
					// updateFile is the field set in onStart, so this message must come from a
					// download that onStart started.
					Uri uri = Uri.fromFile(updateFile);

					// ACTION_VIEW with the package-archive MIME type makes a tap on the
					// notification open the system installer for the downloaded file.
					Intent installIntent =new Intent(Intent.ACTION_VIEW);
					installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
					
					updatePendingIntent = PendingIntent.getActivity(UpgradeService.this, 0, installIntent, 0);
					updateNotification.flags=Notification.FLAG_AUTO_CANCEL;
					updateNotification.defaults = Notification.DEFAULT_SOUND;
					Notification.Builder.recoverBuilder(UpgradeService.this, updateNotification).setContentTitle("Dlink Remote Controller").setContentText("End Download, Please Click On And Installing!").setContentIntent(updatePendingIntent).build();
					// Reusing notification id 0 replaces the progress notification instead of
					// adding a second one.
					updateNotificationManager.notify(0,updateNotification);
					UpgradeService.this.stopSelf();
					break;
					
				case DOWNLOAD_FAIL:
					updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
					Notification.Builder.recoverBuilder(UpgradeService.this, updateNotification).setContentTitle("Dlink Remote Controller").setContentText("False Download").setContentIntent(updatePendingIntent).build();
					updateNotificationManager.notify(0, updateNotification);
					// Removes whatever createNewFile or a partial download left behind.
					if(updateFile.exists()){
						updateFile.delete();
					}
					UpgradeService.this.stopSelf();
					break;
				default:
					UpgradeService.this.stopSelf();
					break;
			}
		}
	};
	
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) {	// a sticky restart after the process died brings no download to do
			stopSelf();
			return;
		}
		// The extra must be a valid string resource id, because its text names the saved file
		// below.
		titleId = intent.getIntExtra("titleId",0);
		
		// External storage is used only while it is mounted; otherwise the app's private files
		// directory is used.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			//sd卡
			updateDir=new File(Environment.getExternalStorageDirectory(),Global.downloadDir);
		}else{
			updateDir=getFilesDir();			
		}
		// With a resource text of, say, "player", the file is "player.apk" inside the chosen
		// directory.
		updateFile = new File(updateDir.getPath(),getResources().getString(titleId)+".apk");		
				
		updateNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();
		updateIntent = new Intent(this, LaunchingActivity.class);
		
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
		updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
		updateNotification.icon = R.drawable.controllerinterface_down_normal;
		updateNotification.tickerText = "Began Download";
		Notification.Builder.recoverBuilder(this, updateNotification).setContentTitle("Dlink Remote Controller").setContentText("0%").setContentIntent(updatePendingIntent).build();
		updateNotificationManager.notify(0, updateNotification);
		
		// Each start runs its own worker thread, and all of them share the fields set above.
		new Thread(new updateRunnable()).start();
				
		super.onStart(intent, startId);
	}

	class updateRunnable implements Runnable{
		/**
		 * The message is obtained once, when the runnable is built, so each download posts at most
		 * one result.
		 */
		Message message = updateHandler.obtainMessage();
		
		public void run() {
			// Defaults to success; only an exception thrown below switches it to DOWNLOAD_FAIL.
			message.what = DOWNLOAD_COMPLETE;
			try {
				if(!updateDir.exists()){
					updateDir.mkdirs();
				}
				if(!updateFile.exists()){
					updateFile.createNewFile();
				}
				
				// Marks the file executable through a shell command; if the command cannot start,
				// the download still goes on.
				String cmd = "chmod +x " + updateFile.getPath();
				try {
					Runtime.getRuntime().exec(cmd);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Any exception from the download, including the 404 case, reaches the catch below
				// and is reported as a failure.
				long downloadSize = downloadUpdateFile(FinalStringEntity.DOWNLOAD_URL,updateFile);
				if(downloadSize > 0){
					updateHandler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				updateHandler.sendMessage(message);
			}									
		}
	}
	
	/**
	 * Streams the URL into saveFile, overwriting it, and returns the number of bytes written.
	 * Exceptions propagate to the caller after the finally block has closed the connection and
	 * streams.
	 */
	public long downloadUpdateFile(String downloadUrl,File saveFile)throws Exception{
		int downloadCount = 0;
		int currentSize = 0;
		long totalSize = 0;
		int updateTotalSize = 0;
		
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;
		
		try {
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			if(currentSize > 0){
				httpConnection.setRequestProperty("RANGE", "bytes="+currentSize+"-");
			}
			// Waits up to 10 seconds to connect and 20 seconds on each read before throwing.
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			// The total size from the Content-Length header is the divisor for every progress
			// percentage below.
			updateTotalSize = httpConnection.getContentLength();
			// Only a 404 status is turned into an error here; other failures surface when the
			// stream is opened or read.
			if(httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND){
				throw new Exception("fail!");
			}
			is = httpConnection.getInputStream();
			fos = new FileOutputStream(saveFile,false);
			byte[] buffer = new byte[4096];
			int readsize = 0;
			while((readsize = is.read(buffer)) > 0){
				fos.write(buffer, 0, readsize);
				totalSize += readsize;
				//为了防止频繁的通知导致应用吃紧，百分比增加10才通知一次
				if((downloadCount == 0)||(int)(totalSize*100/updateTotalSize)-10>downloadCount){
					downloadCount+=10;
					// The text shows one less than the computed percentage, so 21 percent appears
					// as "20%".
					Notification.Builder.recoverBuilder(this, updateNotification).setContentTitle("Dlink Remote Controller Is Download").setContentText((int)(totalSize*100/updateTotalSize)-1+"%").setContentIntent(updatePendingIntent).build();
					updateNotificationManager.notify(0, updateNotification);
				}
			}
		} finally{
			if(httpConnection != null){
				httpConnection.disconnect();
			}
			if(is != null){
				is.close();
			}
			if(fos != null){
				fos.close();
			}
		}
		
		// The count is a long, so multiplying it by 100 in the progress check does not overflow
		// for large files.
		return totalSize;
	}
			
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind creates a fresh binder; it carries no methods of its own.
		upgradeBinder = new UpgradeBinder();
		return upgradeBinder;
	}
	
	/**
	 * Only downloadDir is read in this class, as a path relative to external storage.
	 */
	public class Global {
		public final static int localVersion = 0;
		public final static int serverVersion = 0;
		public final static String downloadDir="app/download/";		
	}
	/**
	 * Passes every transaction unchanged to the base Binder.
	 */
	public class UpgradeBinder extends Binder{
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	}
	
}
