// Stand-in for the Google Cloud Messaging client library's GCMRegistrar, written for this project
// from the app's calls. There is no Google server: register() makes a registration id on the
// device (UUID based), stores it and hands it to the app's <package>.GCMIntentService as a
// REGISTRATION intent. The id and the on-server flag live in the SharedPreferences file
// "gcm_stand_in". checkDevice, checkManifest and onDestroy check and release nothing.
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	private static final String PREFS = "gcm_stand_in";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Accepts every device. */
	public static void checkDevice(Context context) {
	}

	/** Checks nothing; the manifest is not read. */
	public static void checkManifest(Context context) {
	}

	/** The stored registration id, or "" until register() has run. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/**
	 * Makes (or reuses) a registration id, stores it and sends it to the app's GCMIntentService
	 * with action com.google.android.c2dm.intent.REGISTRATION and extra registration_id.
	 */
	public static void register(Context context, String... senderIds) {
		String regId = getRegistrationId(context);
		if (regId.equals("")) {
			regId = "stand-in-" + UUID.randomUUID().toString();
			prefs(context).edit().putString(KEY_REG_ID, regId).commit();
		}
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
		context.startService(GCMBaseIntentService.toAppService(context, intent));
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	/** Nothing to release: the stand-in registers no receivers of its own. */
	public static void onDestroy(Context context) {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
