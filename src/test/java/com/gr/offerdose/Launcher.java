package com.gr.offerdose;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher activity, Splash, and prints each screen it reaches (the
 * activity and its visible texts). It types nothing. Run it with the README's start command; the
 * setting offerdose.seconds says how long it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		Host host = new Host();
		System.out.println("offers backend stand-in at " + Host.backend.baseUrl());
		host.launch(Splash.class);
		String shown = "";
		long end = System.currentTimeMillis() + 1000 * Long.getLong("offerdose.seconds", 5);
		while (System.currentTimeMillis() < end) {
			host.step();
			String screen = Host.screen(host.front());
			if (!screen.equals(shown)) {
				System.out.println("screen: " + screen);
				shown = screen;
			}
			Host.sleep(50);
		}
	}
}
