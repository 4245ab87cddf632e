/*
 * Checked exception whose Context constructor prepares a looper on the calling thread, shows the
 * first error dialog and then blocks in Looper.loop until that looper quits.
 */
package com.drarano.dsmmedia.exception;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.drarano.dsmmedia.util.DialogFactory;

public class NoAvailableNetWorkException extends Exception {
	
	
	private static final long serialVersionUID = -6709878918811662412L;
	

	public NoAvailableNetWorkException() {
	};

	public NoAvailableNetWorkException(Context context) {
		// Android's Looper.prepare throws if this thread already has a looper.
		Looper.prepare();
		DialogFactory dialogFactory = new DialogFactory();
		Dialog alertDialog = dialogFactory.getDialogError1(context);
		alertDialog.show();
		Looper.loop();// 进入loop中的循环，查看消息队列
	}

}
