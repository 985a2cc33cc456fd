/*
 * Checks the first-run prompt InitialPref in both session languages, for users logged in with no
 * regions or categories. In English, a tap on the prompt opens Preferences and finishes
 * InitialPref. In Greek, set through SessionManager.lang("2") before launch, the labels are
 * translated and Back sends the user to the home screen.
 */
package com.gr.offerdose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.gr.offerdose.helpers.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitialPrefTest {

	private static String text(InitialPref a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void englishPromptTapOpensPreferences() throws Exception {
		Host host = new Host();
		host.login("initpref-en@example.com", new String[0], new String[0]);
		InitialPref a = host.launch(InitialPref.class);
		assertEquals("Please select preferences to get push notifications", text(a, R.id.initpref_text));
		a.findViewById(R.id.initpref_text).performClick();
		host.until(Preferences.class);
		assertTrue(a.isFinishing());
	}

	@Test
	public void greekPromptAndBackGoesHome() throws Exception {
		Host host = new Host();
		host.login("initpref-gr@example.com", new String[0], new String[0]);
		// The language is set after login and before launch, so the screen reads "2" when it is
		// created.
		new SessionManager(host.app).lang("2");
		InitialPref a = host.launch(InitialPref.class);
		assertEquals("Επιλογές", text(a, R.id.ip_title));
		assertEquals("Αποθήκευση", text(a, R.id.ip_save));
		assertEquals("Κατηγορίες", text(a, R.id.ip_cat));
		assertEquals("Περιοχές", text(a, R.id.ip_reg));
		assertEquals("Ρυθμίσεις", text(a, R.id.ip_set));
		assertEquals("Παρακαλώ επιλέξτε τις περιοχές  και τις κατηγορίες προσφορών που θέλετε να ενημερώνεστε", text(a, R.id.initpref_text));
		a.onBackPressed();
		host.step();
		// The first intent sent outside the app goes to the home screen, while InitialPref itself
		// stays in front.
		assertTrue(host.outside.get(0).hasCategory(Intent.CATEGORY_HOME));
		assertTrue(host.front() == a);
	}
}
