/*
 * Broadcast receiver whose handler does nothing with any intent it receives.
 */
package com.drarano.dsmmedia.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PublicBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
