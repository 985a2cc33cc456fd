/*
 * Checks the Notifications list, which is built from the user's chosen regions and categories. A
 * user with regions 1 and 3 and categories 4, 5 and 6 sees four offers, newest first, and a row's
 * navigation opens Offers_details for that offer. A user whose choices match nothing gets "No
 * notifications", and gets the message in Greek once the session language is "2". An offline
 * device gets the connection error straight away.
 */
package com.gr.offerdose;

import static com.gr.offerdose.Host.message;
import static com.gr.offerdose.Host.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.widget.ListView;

import com.gr.offerdose.beans.OfferIndividualDetails;
import com.gr.offerdose.helpers.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	/**
	 * Categories Beauty (4), Fashion (5), Supermarkets (6); regions Athens Centre (1), Northern
	 * Suburbs (3). In the catalogue that keeps the offers of stores 2 and 3 (region 1) and leaves out
	 * store 4 (category 6, region 2); by start date, newest first: 17 (2013-10-08), 4 (10-05),
	 * 3 (10-01), 5 (08-20).
	 */
	@Test
	public void listsChosenOffersNewestFirstAndRowOpensDetails() throws Exception {
		Host host = new Host();
		host.login("notify-list@example.com", new String[] {"1", "3"}, new String[] {"4", "5", "6"});
		ListView lv = (ListView) host.launch(Notifications.class).findViewById(R.id.notifications_lv);
		// The adapter is in place only once the data has arrived, so its presence marks the end of
		// the load.
		host.until(() -> lv.getAdapter() != null, 10000);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each entry reads as "id title", e.g. "4 Leather jacket".
			rows.add(text(lv, i, R.id.listview_id) + " " + text(lv, i, R.id.listview_title));
		}
		assertEquals(Arrays.asList("17 Manicure with every haircut", "4 Leather jacket", "3 Facial treatment",
				"5 Summer collection clearance"), rows);
		assertEquals("Fashion", text(lv, 1, R.id.listview_category));

		// getView builds a fresh row for position 1, offer 4. Its olvll_nav click must leave "4"
		// in the static OfferIndividualDetails pid.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.olvll_nav).performClick();
		host.until(Offers_details.class);
		assertEquals("4", OfferIndividualDetails.getPid());
	}

	/** Travel (3) has its only store in region 1, so Southern Coast (4) matches nothing. */
	@Test
	public void noMatchingOfferShowsAMessageInTheSessionLanguage() throws Exception {
		Host host = new Host();
		host.login("notify-none@example.com", new String[] {"4"}, new String[] {"3"});
		host.launch(Notifications.class);
		host.until(() -> Host.dialog() != null, 10000);
		assertEquals("No notifications", message());

		// The later launches keep the same session; only the language, and then the network,
		// change between them.
		new SessionManager(host.app).lang("2");
		host.launch(Notifications.class);
		host.until(() -> "Δεν υπάρχουν ειδοποιήσεις".equals(message()), 10000);

		shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		host.launch(Notifications.class);
		// Offline, the error is read at once, and it is in Greek because the language is still
		// "2".
		assertEquals("Χωρίς σύνδεση στο Internet: Παρακαλώ συνδεθείτε στο Internet", Host.dialogText());
	}
}
