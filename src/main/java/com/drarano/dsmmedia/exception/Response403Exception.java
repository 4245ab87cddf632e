/*
 * Checked exception whose Context constructor stops a connecting screen's thread, logs a marker
 * line, shows an error dialog and then blocks the calling thread in a message loop.
 */
package com.drarano.dsmmedia.exception;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.ui.ConnectingActivity;
import com.drarano.dsmmedia.util.DialogFactory;

public class Response403Exception extends Exception {

    private static final long serialVersionUID = 2994593072399200659L;

    public Response403Exception() {
    }

    public Response403Exception(Context context) {
        // Gives this thread a message queue for the dialog and the loop; Android throws here if
        // the thread already has one.
        Looper.prepare();
        System.out.println("--- ***************************************");
        // Matches the exact runtime class name, so only a ConnectingActivity itself, not a
        // subclass, gets its thread stopped before the cast.
        if (FinalStringEntity.CONNECTINGACTIVITY.equals(context.getClass().getName())) {
            ((ConnectingActivity) context).stopThread();
        }
        DialogFactory dialogFactory = new DialogFactory();
        Dialog alertDialog = dialogFactory.getDialogError4(context);
        alertDialog.show();
        Looper.loop();//进入loop中的循环，查看消息队列

    }

}
