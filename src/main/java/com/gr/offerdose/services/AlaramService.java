package com.gr.offerdose.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gr.offerdose.helpers.SessionManager;

import java.util.HashMap;

/**
 * Receives the alarm set by Splash and, for a logged-in user, sends the user id and the stored
 * location to the backend on a background thread.
 */
public class AlaramService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SessionManager session = new SessionManager(context);
		if (!session.isLoggedIn()) {
			return;
		}
		final HashMap<String, String> user = session.getUserDetails();
		new Thread(new Runnable() {
			public void run() {
				Services.setBackground_sync(user.get(SessionManager.KEY_UID), user.get(SessionManager.SMLatitude),
						user.get(SessionManager.SMLongitude));
			}
		}).start();
	}
}
