/*
 * Sends one key value to the connected device on a worker thread and reports success through an
 * optional Handler. run builds a SendKey request with the shared session key, turns it into XML
 * and posts it. The reply is split on "@@": the second part is read as the status and the first
 * part as the XML body. On OK, keyType decides the outcome: the handler gets the key label, the
 * key action or a parsed keyboard response, or a power-off reply returns the app to the discovery
 * screen.
 */
package com.drarano.dsmmedia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.drarano.dsmmedia.comm.ConnectionManager;
import com.drarano.dsmmedia.comm.Obj2Xml;
import com.drarano.dsmmedia.comm.Xml2Obj;
import com.drarano.dsmmedia.entity.FinalStringEntity;
import com.drarano.dsmmedia.entity.request.SendKeyCommandRequest;
import com.drarano.dsmmedia.keyboard.view.KeyImage;
import com.drarano.dsmmedia.keyboard.view.KeyNormal;
import com.drarano.dsmmedia.ui.DiscoveringActivity;

public class SendKeyCodeRunnable implements Runnable {

	String value;

	Context context;

	Handler handler;

	/**
	 * Constructors that take no key type leave this at 0.
	 */
	int keyType;

	String keyLabel;

	int keyaction;

	public SendKeyCodeRunnable(Context context, String value) {
		this.value = value;
		this.context = context;
	}

	public SendKeyCodeRunnable(Context context, String value, int keyType, String keyLabel, Handler handler) {
		this.value = value;
		this.context = context;
		this.keyType = keyType;
		this.handler = handler;
		this.keyLabel = keyLabel;
	}

	public SendKeyCodeRunnable(Context context, String value, int keyType, int keyaction, Handler handler) {
		this.value = value;
		this.context = context;
		this.keyType = keyType;
		this.keyaction = keyaction;
		this.handler = handler;
	}

	public SendKeyCodeRunnable(Context context, String value, Handler handler) {
		this.value = value;
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void run() {
		SendKeyCommandRequest request = new SendKeyCommandRequest("SendKey", FinalStringEntity.sessionKey, value);
		String responseString = ConnectionManager.sendRequestFromHttpClient(context, Obj2Xml.oTx(request));
		// For example, "<x/>@@OK" gives status "OK" and body "<x/>"; any other status posts
		// nothing.
		if ("OK".equals(responseString.split("@@")[1])) {
			if(keyType == KeyNormal.KEYNORMAL){
				if (handler != null){
					Message msg = Message.obtain();
					msg.obj = keyLabel;
					handler.sendMessage(msg);
				}
			}else if(keyType == KeyImage.KEYIMAGE){
				if (handler != null){
					Message msg = Message.obtain();
					msg.arg1 = keyaction;
					handler.sendMessage(msg);
				}
			}else{
				// The reply is only parsed when a handler exists and the text contains "keyboard";
				// the power-off branch also needs a non-null handler.
				if (handler != null && responseString.indexOf("keyboard")!=-1){
					Message msg = Message.obtain();
					msg.obj = Xml2Obj.parse(responseString.split("@@")[0],"com.drarano.dsmmedia.entity.response.KeyboardResponse");
					handler.sendMessage(msg);
				}else if (handler != null && responseString.indexOf("Power_OFF")!=-1){
					((Activity)context).finish();
					context.startActivity(new Intent(context,DiscoveringActivity.class));
				}
			}
		}
	}
}
