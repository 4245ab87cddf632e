/*
 * Checked exception whose Context constructor stops a connecting screen's threads, shows the same
 * error dialog as the 403 case, then loops on the calling thread.
 */
package com.drarano.dsmmedia.exception;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.ui.ConnectingActivity;
import com.drarano.dsmmedia.util.DialogFactory;

public class Response419Exception extends Exception {

	private static final long serialVersionUID = 2994593072399200659L;
	
	public Response419Exception() {};
	
	public Response419Exception(Context context) {
		Looper.prepare();
		// The exact class-name match guards the cast, so for a ConnectingActivity all its threads
		// are stopped before the dialog appears.
		if(FinalStringEntity.CONNECTINGACTIVITY.equals(context.getClass().getName())){
			((ConnectingActivity)context).falseStopAllThread();
		}
		DialogFactory dialogFactory = new DialogFactory();
		Dialog alertDialog = dialogFactory.getDialogError4(context);
		alertDialog.show();
		Looper.loop();//进入loop中的循环，查看消息队列
	};

	
}
