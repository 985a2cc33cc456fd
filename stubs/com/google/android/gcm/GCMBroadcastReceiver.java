// Stand-in for the Google Cloud Messaging client library's GCMBroadcastReceiver, written for this
// project. It copies each broadcast it gets (REGISTRATION / RECEIVE) and starts the app's
// <package>.GCMIntentService with it. It holds no wake lock and sets no result code.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(GCMBaseIntentService.toAppService(context, intent));
	}
}
