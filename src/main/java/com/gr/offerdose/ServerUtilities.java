package com.gr.offerdose;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

/**
 * Keeps GCMRegistrar's record of whether this device is registered on the app's server.
 */
public final class ServerUtilities {

	/**
	 * The server keeps no separate registration here, so only the local record is cleared, and the
	 * screens are told.
	 */
	static void unregister(final Context context, final String regId) {
		Log.i(CommonUtilities.TAG, "unregistering device (regId = " + regId + ")");
		GCMRegistrar.setRegisteredOnServer(context, false);
		CommonUtilities.displayMessage(context, "Your device unregistered from GCM");
	}
}
