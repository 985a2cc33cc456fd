package com.gr.offerdose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void onlineAndLoggedOutOpensLogin() {
		Host host = new Host();
		host.launch(Splash.class);
		host.until(Login.class);
		assertTrue(host.services.containsKey("com.gr.offerdose.services.SpeedCheckingService"));
	}
}
