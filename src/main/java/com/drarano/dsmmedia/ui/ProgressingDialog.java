package com.drarano.dsmmedia.ui;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Wraps a ProgressDialog that is created and shown on the owning activity's UI thread.
 */
public class ProgressingDialog {

	public static long PROGRESS_DELAY = 300;

	public static long PROGRESS_STAY = 500;

	private ProgressDialog mProgressDialog;
	private Activity mApp;
	private boolean dismissed;
	private long mStartTime;

	public ProgressingDialog(Activity app) {
		super();
		mProgressDialog = null;
		mApp = app;
		dismissed = false;
	}

	public boolean isShow() {
		if (mProgressDialog == null)
			return false;
		else
			return mProgressDialog.isShowing();
	}

	public void show(final String title, final String msg) {
		// Does nothing while a dialog is showing. Otherwise a new dialog replaces the old
		// one, unless dismiss is called before the UI thread shows it.
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			dismissed = false;
			mApp.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (ProgressingDialog.this) {
						if (dismissed) {
							return;
						}
						// Dismiss and drop any old progress dialog
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}

						mProgressDialog = new ProgressDialog(mApp);
						mProgressDialog.setOwnerActivity(mApp);
						mProgressDialog.setTitle(title);
						mProgressDialog.setMessage(msg);
						// Touches outside the dialog do not cancel it.
						mProgressDialog.setCanceledOnTouchOutside(false);
						mProgressDialog.show();
					}
				}
			});
		}
	}

	public void dismiss() {
		synchronized (this) {
			// Only a showing dialog is dismissed and dropped. A dialog that exists but is not
			// showing keeps its reference. A show still waiting for the UI thread shows nothing.
			dismissed = true;
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		}
	}
}
