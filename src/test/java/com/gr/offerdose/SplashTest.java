/*
 * Launches Splash in three states: online and logged out, online and logged in, and offline. It
 * checks the alarm it schedules, GCM registration, the next screen, the wait before that screen,
 * and the offline dialog in each session language.
 */
package com.gr.offerdose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.net.ConnectivityManager;

import com.google.android.gcm.GCMRegistrar;
import com.gr.offerdose.helpers.SessionManager;
import com.gr.offerdose.services.AlaramService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void onlineAndLoggedOutOpensLogin() {
		Host host = new Host();
		long start = System.currentTimeMillis();
		host.launch(Splash.class);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(host.app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		// The next alarm targets AlaramService.
		assertEquals(AlaramService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The alarm fires about one second after launch: no earlier than start + 1000 and no later
		// than the current time + 1000.
		assertTrue(alarm.getTriggerAtMs() >= start + 1000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 1000);
		assertTrue(GCMRegistrar.getRegistrationId(host.app).length() > 0);
		host.until(Login.class);
		// host.services is keyed by class name.
		assertTrue(host.services.containsKey("com.gr.offerdose.services.SpeedCheckingService"));
	}

	@Test
	public void onlineAndLoggedInOpensOffers() throws Exception {
		Host host = new Host();
		host.login("splash-in@example.com", new String[] {"1"}, new String[] {"4"});
		long start = System.currentTimeMillis();
		host.launch(Splash.class);
		host.until(Offers.class);
		// Offers appears no sooner than 1200 ms after launch.
		assertTrue(System.currentTimeMillis() - start >= 1200);
	}

	@Test
	public void offlineShowsDialogInSessionLanguage() {
		Host host = new Host();
		// With no active network the app treats the device as offline.
		shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		SessionManager session = new SessionManager(host.app);
		host.launch(Splash.class);
		// No language set and language "1" give the same English text. Only "2" changes it.
		assertEquals("Internet Connection Error: Please connect to working internet connection", Host.dialogText());
		session.createLoginSession("7");
		session.lang("1");
		host.launch(Splash.class);
		assertEquals("Internet Connection Error: Please connect to working internet connection", Host.dialogText());
		session.lang("2");
		host.launch(Splash.class);
		assertEquals("Χωρίς σύνδεση στο Internet: Παρακαλώ συνδεθείτε στο Internet", Host.dialogText());
		// After 1500 ms Splash is still in front and no registration id was made, so the offline
		// path goes no further.
		host.idle(1500);
		assertTrue(host.front() instanceof Splash);
		assertFalse(GCMRegistrar.getRegistrationId(host.app).length() > 0);
	}
}
