/*
 * Drives the Preferences screen against the Host test backend. Each test logs a user in with
 * chosen regions (first array) and categories (second array), opens the screen and waits for its
 * data, then clicks views. It checks either what the screen shows or what the backend and session
 * hold afterwards. The helpers find list rows by the id they display rather than by position, and
 * they read view text as plain strings.
 */
package com.gr.offerdose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gr.offerdose.beans.WebApis;
import com.gr.offerdose.helpers.SessionManager;
import com.gr.offerdose.services.Services;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/** Taps the row showing the given id; returns whether its box is checked afterwards. */
	private static boolean tap(Preferences a, int list, String id) {
		// Each position gets a fresh row from getView with no recycled view, and the text in
		// R.id.pref_lv_tv_id picks the row. The click goes to that row's R.id.pref_lvll, and the
		// checked state is read back from the same row.
		ListView lv = (ListView) a.findViewById(list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (id.equals(((TextView) row.findViewById(R.id.pref_lv_tv_id)).getText().toString())) {
				row.findViewById(R.id.pref_lvll).performClick();
				return ((CheckBox) row.findViewById(R.id.pref_lv_iv)).isChecked();
			}
		}
		// Failing here, rather than returning false, keeps a missing id from passing as an
		// unchecked box.
		throw new AssertionError("no row " + id);
	}

	private static String sorted(String ids) {
		// Sorts the comma list as text, so the order the backend stores does not matter; for
		// example "7,10" becomes "[10, 7]" because "10" sorts before "7" as a string.
		return new TreeSet<String>(Arrays.asList(ids.split(","))).toString();
	}

	private static String text(Preferences a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Preferences open(Host host) {
		Preferences a = host.launch(Preferences.class);
		// The screen counts as ready only when both lists have adapters and the settings panel is
		// visible, with a limit of 10000 ms. The counts of 11 categories and 4 regions come from
		// the backend data.
		host.until(() -> ((ListView) a.findViewById(R.id.pref_listview_cat)).getAdapter() != null
				&& ((ListView) a.findViewById(R.id.pref_listview_reg)).getAdapter() != null
				&& a.findViewById(R.id.pref_set).getVisibility() == View.VISIBLE, 10000);
		assertEquals(11, ((ListView) a.findViewById(R.id.pref_listview_cat)).getAdapter().getCount());
		assertEquals(4, ((ListView) a.findViewById(R.id.pref_listview_reg)).getAdapter().getCount());
		return a;
	}

	@Test
	public void loadsChoicesAndSettingsAndSaveSendsThem() throws Exception {
		Host host = new Host();
		String id = host.login("pref-save@example.com", new String[] {"1"}, new String[] {"4", "7"});
		// Seeds the stored profile so the screen has settings to show. Price 5 appears as "€5000 -
		// €10000", distance 40 sets both the text and the bar, and the two Yes/No values are the
		// ones the switches below flip.
		Services.setProfile(id, "5", "40", "2", "No", "Yes");
		// Session language "2" decides the title text asserted just below.
		new SessionManager(host.app).lang("2");
		Preferences a = open(host);
		assertEquals("Ρυθμίσεις", text(a, R.id.pref_title));
		assertEquals("€5000 - €10000", text(a, R.id.fav_cost));
		assertEquals("40", text(a, R.id.fav_disttext));
		assertEquals(40, ((SeekBar) a.findViewById(R.id.fav_seekbar)).getProgress());

		// Opening one tab shows only its list and hides the other list and the settings panel.
		a.findViewById(R.id.pref_Categoriestext).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.pref_listview_cat).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.pref_listview_reg).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.pref_set).getVisibility());
		// Category 4 was among the user's, so tapping it unchecks it. Category 10 was not, so
		// tapping it checks it.
		assertEquals(false, tap(a, R.id.pref_listview_cat, "4"));
		assertEquals(true, tap(a, R.id.pref_listview_cat, "10"));
		a.findViewById(R.id.pref_Regionstext).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.pref_listview_reg).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.pref_listview_cat).getVisibility());
		assertEquals(true, tap(a, R.id.pref_listview_reg, "3"));
		// Tapping region 1 twice shows the box toggles both ways and ends checked.
		assertEquals(false, tap(a, R.id.pref_listview_reg, "1"));
		assertEquals(true, tap(a, R.id.pref_listview_reg, "1"));

		a.findViewById(R.id.pref_settingstext).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.pref_set).getVisibility());
		a.findViewById(R.id.fav_cost).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.fav_pricelist).getVisibility());
		// Picking the third price hides the list as INVISIBLE, not GONE, and sets the text; the
		// same choice is saved as Price "3".
		a.findViewById(R.id.fav_pricelist3).performClick();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.fav_pricelist).getVisibility());
		assertEquals("€1000 - €2000", text(a, R.id.fav_cost));
		SeekBar bar = (SeekBar) a.findViewById(R.id.fav_seekbar);
		bar.setProgress(25);
		// Runs the screen's own listener for the end of a drag, as a user's release would; the
		// distance text is checked only after this call.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals("25", text(a, R.id.fav_disttext));
		a.findViewById(R.id.fav_langswitch).performClick();
		a.findViewById(R.id.fav_normalnoti_switcher).performClick();
		a.findViewById(R.id.fav_geofence_switcher).performClick();

		a.findViewById(R.id.pref_save).performClick();
		host.until(Offers.class);
		Map<String, String> u = Host.backend.user(id);
		// Categories end as 7 (kept from login) plus 10, with 4 removed. Regions end as 1 plus 3.
		assertEquals("[10, 7]", sorted(u.get("categories")));
		assertEquals("[1, 3]", sorted(u.get("regions")));
		assertEquals("3", u.get("Price"));
		assertEquals("25", u.get("Distance"));
		// The language switch moves "2" to "1" both on the backend and in the session.
		assertEquals("1", u.get("Language"));
		assertEquals("Yes", u.get("Manual"));
		assertEquals("No", u.get("Geofence"));
		assertEquals("1", new SessionManager(host.app).getUserDetails().get("lang"));
		// Saving opens Offers and finishes Preferences.
		assertTrue(a.isFinishing());
	}

	@Test
	public void noRegionPromptsAndBackOpensOffers() throws Exception {
		Host host = new Host();
		String id = host.login("pref-none@example.com", new String[] {"2"}, new String[] {"4"});
		Preferences a = open(host);
		// Unchecks the user's only region, leaving none selected.
		assertEquals(false, tap(a, R.id.pref_listview_reg, "2"));
		a.findViewById(R.id.pref_save).performClick();
		assertEquals(": Please select at least one region", Host.dialogText());
		// After 300 ms the screen is still in front and the stored regions are unchanged, so the
		// rejected save sent nothing.
		host.idle(300);
		assertTrue(host.front() == a);
		assertEquals("2", Host.backend.user(id).get("regions"));
		// Back opens Offers even though nothing was saved.
		a.onBackPressed();
		host.until(Offers.class);
		assertTrue(a.isFinishing());
	}

	@Test
	public void settingsStayHiddenWithoutTheUsersDetails() throws Exception {
		Host host = new Host();
		host.login("pref-nodetails@example.com", new String[] {"2"}, new String[] {"4"});
		WebApis.user_details = Host.backend.baseUrl() + "none.php"; // the call fails and gives null
		// The static URL is restored in finally, so later tests in the same run call the normal
		// endpoint even if an assertion here fails.
		try {
			Preferences a = host.launch(Preferences.class);
			// Waits only for the region list, because the settings panel is never shown in this
			// case.
			host.until(() -> ((ListView) a.findViewById(R.id.pref_listview_reg)).getAdapter() != null, 10000);
			host.idle(300);
			a.findViewById(R.id.pref_settingstext).performClick();
			assertEquals(View.GONE, a.findViewById(R.id.pref_set).getVisibility());
		} finally {
			WebApis.user_details = Host.backend.baseUrl() + "user_details.php";
		}
	}
}
