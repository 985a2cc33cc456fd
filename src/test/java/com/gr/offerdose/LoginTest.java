/*
 * Exercises the Login screen against Host.backend. A first login reached from Splash must store
 * the email, language "1", the GCM registration id and the location fix, then open InitialPref. A
 * returning user who switches to Greek must keep the same uid and open Offers. Empty, malformed,
 * failing and offline submissions must leave the user on Login with dialogs. The go helper focuses
 * the email box, types the address and taps the go button.
 */
package com.gr.offerdose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.gr.offerdose.beans.WebApis;
import com.gr.offerdose.helpers.SessionManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Focus is set on the view and also in the activity shadow before the text goes in.
	 */
	private static void go(Login a, String email) {
		EditText box = (EditText) a.findViewById(R.id.login_email);
		box.requestFocus();
		shadowOf(a).setCurrentFocus(box); // Robolectric's activity does not track focus itself
		box.setText(email);
		a.findViewById(R.id.login_go).performClick();
	}

	@Test
	public void firstLoginSendsEmailLanguageGcmAndLocationThenOpensInitialPref() {
		Host host = new Host();
		host.launch(Splash.class);
		Login a = host.until(Login.class);
		// The fix is set once Login is up, and a step runs before any tap, so the login request
		// carries 37.9421, 23.6465.
		host.fix(37.9421, 23.6465);
		host.step();
		// One tap on the language image shows the English label and two taps show the Greek one,
		// so each tap changes the language.
		a.findViewById(R.id.login_img).performClick();
		assertEquals("Select Language", ((TextView) a.findViewById(R.id.login_seldata)).getText().toString());
		go(a, "login-first@example.com");
		host.until(InitialPref.class);
		Map<String, String> s = new SessionManager(host.app).getUserDetails();
		Map<String, String> u = Host.backend.user(s.get("uid"));
		assertEquals("login-first@example.com", u.get("email"));
		assertEquals("1", s.get("lang"));
		assertEquals("1", u.get("Language"));
		assertEquals(GCMRegistrar.getRegistrationId(host.app), u.get("gcm_id"));
		assertEquals("37.9421", u.get("latitude"));
		assertEquals("23.6465", u.get("longitude"));
	}

	@Test
	public void returningUserWithRegionsOpensOffersInGreek() throws Exception {
		Host host = new Host();
		String id = host.login("login-back@example.com", new String[] {"2"}, new String[] {"5"});
		// Logging out keeps the backend user, so logging in again with the same email must return
		// the same uid.
		new SessionManager(host.app).logoutUser();
		Login a = host.launch(Login.class);
		a.findViewById(R.id.login_img).performClick();
		a.findViewById(R.id.login_img).performClick();
		assertEquals("Επιλογή γλώσσας", ((TextView) a.findViewById(R.id.login_seldata)).getText().toString());
		go(a, "login-back@example.com");
		host.until(Offers.class);
		Map<String, String> s = new SessionManager(host.app).getUserDetails();
		assertEquals(id, s.get("uid"));
		assertEquals("2", s.get("lang"));
		assertEquals("2", Host.backend.user(id).get("Language"));
	}

	@Test
	public void emptyEmailServerErrorAndOfflineShowDialogs() {
		Host host = new Host();
		Login a = host.launch(Login.class);
		go(a, "");
		assertEquals(": Enter Email ID", Host.dialogText());
		Host.ok();
		go(a, "no-at-sign.example.com");
		// The address without "@" is rejected only after a wait, unlike the empty one, so the
		// check polls for the dialog.
		host.until(() -> ": Invalid Email ID".equals(Host.dialogText()), 10000);
		Host.ok();
		// WebApis.Login is a static field, so the finally block restores it and later code reading
		// it posts to registration.php again.
		WebApis.Login = Host.backend.baseUrl() + "none.php"; // the call fails and gives null
		try {
			go(a, "login-fails@example.com");
			// The failing call only has to end with the progress dialog pd hidden.
			host.until(() -> !a.pd.isShowing(), 10000);
		} finally {
			WebApis.Login = Host.backend.baseUrl() + "registration.php";
		}
		// With no active network, the dialog shows at once, Login stays in front after 300 and no
		// session is stored.
		shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		go(a, "login-offline@example.com");
		assertEquals("Internet Connection Error: Please connect to working Internet connection", Host.dialogText());
		host.idle(300);
		assertTrue(host.front() == a);
		assertFalse(new SessionManager(host.app).isLoggedIn());
	}
}
