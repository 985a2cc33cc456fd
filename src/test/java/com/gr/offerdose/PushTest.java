/*
 * Checks the app's push handling by broadcasting intents addressed to
 * com.google.android.gcm.GCMBroadcastReceiver, which starts the app's GCMIntentService with a copy
 * of each one. Results are read from three places: CommonUtilities.DISPLAY_MESSAGE_ACTION
 * broadcasts collected by listen, the notification Robolectric records, and session and backend
 * state. Robolectric builds a new instance for each test, so each test gets its own Host, message
 * list and notification shadow.
 */
package com.gr.offerdose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gcm.GCMRegistrar;
import com.gr.offerdose.helpers.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	final Host host = new Host();
	final List<String> messages = new ArrayList<String>();
	/**
	 * This is the shadow of the host app's NotificationManager; opens() reads its first
	 * notification.
	 */
	final ShadowNotificationManager notifications = shadowOf(host.app.getSystemService(NotificationManager.class));

	@Test
	public void messageIsStoredBroadcastAcknowledgedAndOpensNotifications() throws Exception {
		String id = host.login("push-m@example.com", new String[] {"1"}, new String[] {"5"});
		listen();
		// Notification type "M" opens Notifications. Store_id "3" ends up as the session's "sid".
		deliver(gcm("RECEIVE", "message", "New offers for you", "offer_id", "4", "notification", "M", "Store_id", "3"));
		// Waits both for the display broadcast and for the backend's notification count to reach
		// "1", since both follow the same delivery.
		host.until(() -> messages.contains("New offers for you")
				&& "1".equals(Host.backend.user(id).get("notifications")), 10000);
		assertEquals("3", new SessionManager(host.app).getUserDetails().get("sid"));
		assertEquals(Notifications.class.getName(), opens("New offers for you").getComponent().getClassName());
	}

	@Test
	public void otherTypesOpenTheStoreAndLoggedOutOpensLogin() throws Exception {
		host.login("push-store@example.com", new String[] {"2"}, new String[] {"7"});
		deliver(gcm("RECEIVE", "message", "Harbour deals", "offer_id", "8", "notification", "S", "Store_id", "5"));
		Intent store = opens("Harbour deals");
		// Type "S" opens Ind_Store, and Store_id becomes its "item_id" extra.
		assertEquals(Ind_Store.class.getName(), store.getComponent().getClassName());
		assertEquals("5", store.getStringExtra("item_id"));
		// A second message is also read at index 0, and only one notification remains at the end,
		// so each new message takes the place of the shown one.
		deliver(gcm("RECEIVE", "message", "Market deals", "offer_id", "9", "notification", "S", "Store_id", "8"));
		assertEquals("8", opens("Market deals").getStringExtra("item_id"));

		new SessionManager(host.app).logoutUser();
		deliver(gcm("RECEIVE", "message", "Come back", "offer_id", "8", "notification", "M", "Store_id", "5"));
		// After logout, the same kind of message opens Login.
		assertEquals(Login.class.getName(), opens("Come back").getComponent().getClassName());
		assertEquals(1, notifications.size());
	}

	@Test
	public void registrationUnregistrationErrorsAndDeletionsAreReported() {
		listen();
		// Launching Splash starts registration. The expected text keeps the app's own spelling.
		host.launch(Splash.class);
		host.until(() -> messages.contains("Your device registred with GCM"), 10000);
		String regId = GCMRegistrar.getRegistrationId(host.app);
		assertFalse(regId.isEmpty());

		// The flag is set first, so clearing it can show that the unregistered intent was handled.
		GCMRegistrar.setRegisteredOnServer(host.app, true);
		deliver(gcm("REGISTRATION", "unregistered", regId));
		host.until(() -> !GCMRegistrar.isRegisteredOnServer(host.app)
				&& messages.contains("Your device unregistered from GCM"), 10000);

		deliver(gcm("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE"));
		// Builds the expected text from the app's own format resource, so the check follows the
		// string resource and its argument.
		String error = host.app.getString(R.string.gcm_error, "SERVICE_NOT_AVAILABLE");
		host.until(() -> messages.contains(error), 10000);

		// The deleted count arrives as the string "3" and is formatted into R.string.gcm_deleted
		// as the number 3.
		deliver(gcm("RECEIVE", "message_type", "deleted_messages", "total_deleted", "3"));
		String deleted = host.app.getString(R.string.gcm_deleted, 3);
		host.until(() -> messages.contains(deleted), 10000);
	}

	/** A GCM intent with the given action suffix and extras, addressed as the system addresses it. */
	private static Intent gcm(String action, String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent." + action);
		intent.setClassName("com.gr.offerdose", "com.google.android.gcm.GCMBroadcastReceiver");
		// Extras are read as key/value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// when the last key has no value.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	private void deliver(Intent intent) {
		host.app.sendBroadcast(intent);
		host.step();
	}

	private void listen() {
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps every EXTRA_MESSAGE in arrival order. The receiver stays registered for
				// the rest of the test.
				messages.add(intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE));
			}
		}, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
	}

	/** The intent the showing notification with that text opens. */
	private Intent opens(String message) {
		// Waits until notification 0 carries this ticker text, then returns the intent saved in
		// its content PendingIntent.
		host.until(() -> notifications.getNotification(0) != null
				&& message.equals(String.valueOf(notifications.getNotification(0).tickerText)), 10000);
		Notification shown = notifications.getNotification(0);
		return shadowOf(shown.contentIntent).getSavedIntent();
	}
}
