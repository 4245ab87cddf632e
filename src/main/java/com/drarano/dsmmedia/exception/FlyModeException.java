/*
 * Checked exception whose Context constructor shows an error dialog and then runs a message loop
 * on the calling thread, so that constructor does not return until the loop quits.
 */
package com.drarano.dsmmedia.exception;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.drarano.dsmmedia.util.DialogFactory;

public class FlyModeException extends Exception {

	private static final long serialVersionUID = -4572271750563612722L;

	public FlyModeException() {
	};

	public FlyModeException(Context context) {
		Looper.prepare();
		DialogFactory dialogFactory = new DialogFactory();
		Dialog alertDialog = dialogFactory.getDialogError1(context);
		alertDialog.show();
		Looper.loop();// 进入loop中的循环，查看消息队列
	}

}
