/*
 * Receives GCM push messages and turns each into a status-bar notification. The callbacks for
 * registration, unregistration and errors only log, pass text to CommonUtilities.displayMessage,
 * or unregister through ServerUtilities. onMessage reads the message, offer_id, notification and
 * Store_id extras and saves the store id in the session. It then builds the notification, whose
 * tap target depends on login state and the notification extra. For a logged-in user it also
 * reports receipt to the server and sets the offer id statically on OfferIndividualDetails.
 */
package com.gr.offerdose;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.gr.offerdose.beans.OfferIndividualDetails;
import com.gr.offerdose.helpers.SessionManager;
import com.gr.offerdose.services.Services;

/**
 * IntentService responsible for handling GCM messages.
 * 
 * */

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String TAG = "GCMIntentService";
	
	public GCMIntentService() {
		// The base class gets the sender id it registers with.
		super(CommonUtilities.SENDER_ID);
	}
	
	SessionManager session;
	String reminder;

	@Override
	protected void onRegistered(Context context, String registrationId) {
		
		Log.i("deviceid", "Device registered: regId = "+ registrationId);
		 CommonUtilities.displayMessage(context, "Your device registred with GCM");
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		ServerUtilities.unregister(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		try {
			Log.i(TAG, "Received message");
			// If the intent has no extras, getExtras() returns null and the call below throws. The
			// catch block handles it, and no notification is posted.
			String message = intent.getExtras().getString("message");
			Log.i("gcm msg", "msg" + message);
			String extra = intent.getExtras().getString("offer_id");
			Log.i("offer_id", "id" + extra);
			
			String noti = intent.getExtras().getString("notification");
			Log.i("notification", "noti :" + noti);

			String item_id = intent.getExtras().getString("Store_id");
			
			
			session = new SessionManager(this.getApplicationContext());
			// The store id is saved in the session before the notification is built, whether or
			// not the extra was present.
			session.setPushStoreid(item_id);
			
			Log.i("item_id", "storeid :" + item_id);
			
			CommonUtilities.displayMessage(context, message);
			// notifies user
			generateNotification(context, message, extra, noti, item_id);
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("GCM OUTPUT", e.getMessage());
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		String message = getString(R.string.gcm_deleted, total);
		CommonUtilities.displayMessage(context, message);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error,
				errorId));
		// The base class's answer decides whether the registration is retried.
		return super.onRecoverableError(context, errorId);
	}
	
	/**
	 * Reports on a background thread that the current session user got a notification; the
	 * server's reply is not read.
	 */
	public class got_notificationTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			SessionManager session = new SessionManager(GCMIntentService.this);
			String uid = session.getUserDetails().get("uid");
			
			
			Services.setGot_Notification(uid);
			
			return null;
		}
	}

	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	private void generateNotification(Context context, String message, String extra1, String noti, String item_id) {
		
		session = new SessionManager(context);
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
		String title = context.getString(R.string.app_name);

		Intent notificationIntent = new Intent(context, Notifications.class);
		// A logged-in user is sent to Notifications when the type is "M" and to Ind_Store with the
		// store id otherwise. Anyone else is sent to Login.
		if (session.isLoggedIn()) {

			
			new got_notificationTask().execute();
			
			OfferIndividualDetails.setPid(extra1);
				
			// If the notification extra is missing, noti is null and this throws. onMessage's
			// catch block handles it, so nothing is posted.
			if(noti.equals("M")){
			 notificationIntent = new Intent(context,
					Notifications.class);
			}else{
				notificationIntent = new Intent(context,
						Ind_Store.class);
				notificationIntent.putExtra("item_id", item_id);
				
				Log.v("item_id", "item_id" + item_id);
			}

		} else {
			notificationIntent = new Intent(context,
					Login.class);
		}

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
		// with those of the newest message.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification
				.setLatestEventInfo(context, title, message, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Play default notification sound
		notification.defaults |= Notification.DEFAULT_SOUND;

		// Vibrate
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// The fixed id 0 makes each new message replace the one already shown.
		notificationManager.notify(0, notification);
	}

}
