/*
 * Covers Offers_details, which takes its offer id from the static OfferIndividualDetails pid, not
 * from an intent; open sets the pid, launches the screen and waits for the title. The tests check
 * a priced offer's texts, description HTML, picture, favourites and the intents its buttons send
 * outside the app. They also check a deal whose store has branches, listed five first and the rest
 * after scrolling, paging while offline, and an unknown id. tap compares host.outside before and
 * after a click, so each button must send exactly one outside intent.
 */
package com.gr.offerdose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gr.offerdose.beans.OfferIndividualDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferDetailsTest {

	@Test
	public void priceOfferShowsDetailsFavouritesOnceAndOpensOutsideApps() throws Exception {
		Host host = new Host();
		String user = host.login("details-price@test.gr", new String[] {"1"}, new String[] {"5"});
		Offers_details details = open(host, "1");
		// The two prices are matched without an opening bracket, so only the end of their texts is
		// fixed.
		String screen = Host.screen(details);
		for (String text : new String[] {"[Weekend in Santorini]", "[Syntagma Travel]", "[2013-09-01]", "[2013-10-31]",
				"[Actual Price:]", "320]", "249]", "[Ermou 2, 105 63 Athens]", "[Add to favorites]"}) {
			assertTrue(screen, screen.contains(text));
		}
		// The description reaches the WebView as HTML through loadDataWithBaseURL, so it is read
		// from the shadow's last load.
		assertEquals("<p>Two nights for two in a cliffside hotel, ferry tickets included.</p>",
				shadowOf((WebView) details.findViewById(R.id.od_webview)).getLastLoadDataWithBaseURL().data);
		host.until(() -> OffersMapTest.picture((ImageView) details.findViewById(R.id.od_bigiv)), 5000);

		TextView favourite = (TextView) details.findViewById(R.id.od_addtofav);
		// Two taps in a row must leave the label at "Added to favorites" and the backend holding
		// the offer once: "1", not a repeated id.
		favourite.performClick();
		favourite.performClick();
		assertEquals("Added to favorites", favourite.getText().toString());
		host.until(() -> "1".equals(Host.backend.user(user).get("favourites")), 5000);
		// The extra idle makes sure that no later request changes favourites after the first
		// match.
		host.idle(300);
		assertEquals("1", Host.backend.user(user).get("favourites"));
		// A fresh screen for the same offer must already show it as a favourite.
		Offers_details again = open(host, "1");
		assertEquals("Added to favorites", ((TextView) again.findViewById(R.id.od_addtofav)).getText().toString());

		int[] buttons = {R.id.od_weburl_iv, R.id.od_fb, R.id.od_twitter, R.id.od_gplus, R.id.od_navigate};
		String[] views = {"http://syntagma-travel.example/", "http://facebook.example/syntagmatravel",
				"http://twitter.example/syntagmatravel", "http://plus.example/syntagmatravel",
				"http://maps.google.com/maps?saddr=" + Host.POINT[0] + "," + Host.POINT[1] + "&daddr=37.9755,23.7348"};
		for (int i = 0; i < views.length; i++) {
			Intent view = tap(host, details.findViewById(buttons[i]));
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(views[i], view.getDataString());
		}
		// The mail button's intent carries the SENDTO intent in EXTRA_INTENT, with the offer title
		// as the subject and the store's web address as the text.
		Intent mail = tap(host, details.findViewById(R.id.od_gmail)).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("Weekend in Santorini", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://syntagma-travel.example/", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void dealOfStoreWithBranchesListsThemPagedEachWithNavigateAndCall() throws Exception {
		Host host = new Host();
		host.login("details-deal@test.gr", new String[] {"1"}, new String[] {"5"});
		Offers_details details = open(host, "5");
		String screen = Host.screen(details);
		assertTrue(screen, screen.contains("[Summer collection clearance]") && screen.contains("[3 for 2]"));
		assertFalse(screen, screen.contains("Actual Price:") || screen.contains("Ifestou 12"));
		ListView branches = (ListView) details.findViewById(R.id.od_list_locations);
		assertEquals("Piraeus Kifisia Glyfada Marousi Kallithea", names(branches));
		// Selecting row 4, the last of the first five, asks for more branches; the count reaches
		// 7.
		branches.setSelection(4);
		host.until(() -> branches.getAdapter().getCount() == 7, 5000);
		host.idle(300);
		assertEquals("Piraeus Kifisia Glyfada Marousi Kallithea Chalandri Peristeri", names(branches));
		// Row 6 comes from the second batch; its navigate and call buttons must send that branch's
		// own coordinates and number.
		View row = branches.getAdapter().getView(6, null, branches);
		assertEquals("http://maps.google.com/maps?saddr=" + Host.POINT[0] + "," + Host.POINT[1] + "&daddr=38.013,23.691",
				tap(host, row.findViewById(R.id.od_ll_nav)).getDataString());
		assertEquals("tel:+30 210 5700037", tap(host, row.findViewById(R.id.od_ll_phn)).getDataString());
	}

	@Test
	public void branchesScrolledToOfflineLoadOnceOnline() throws Exception {
		Host host = new Host();
		host.login("details-offline@test.gr", new String[] {"1"}, new String[] {"5"});
		ListView branches = (ListView) open(host, "5").findViewById(R.id.od_list_locations);
		// Going offline after the first batch means the scroll's request raises a dialog. Back
		// online, dismissing it and one step let the same selection load the rest.
		OffersTest.online(false);
		branches.setSelection(4);
		host.until(() -> Host.dialog() != null, 5000);
		OffersTest.online(true);
		Host.ok();
		host.step(); // the closed alert lets paging go on
		branches.setSelection(4);
		host.until(() -> branches.getAdapter().getCount() == 7, 5000);
	}

	@Test
	public void unknownOfferSaysNoDetails() throws Exception {
		Host host = new Host();
		host.login("details-unknown@test.gr", new String[] {"1"}, new String[] {"5"});
		// An id with no offer behind it; the dialog text ends in "No Details".
		OfferIndividualDetails.setPid("999");
		host.launch(Offers_details.class);
		host.until(() -> Host.dialog() != null, 5000);
		assertTrue(Host.dialogText(), Host.dialogText().endsWith("No Details"));
	}

	/** Taps the view and returns the intent it sent outside the app. */
	static Intent tap(Host host, View view) {
		// The number of outside intents before the click; exactly one more must follow a step.
		int before = host.outside.size();
		view.performClick();
		host.step();
		assertEquals(before + 1, host.outside.size());
		return host.outside.get(before);
	}

	static Offers_details open(Host host, String offer) {
		// The pid must be set before launch, because the screen reads its offer id from there.
		OfferIndividualDetails.setPid(offer);
		Offers_details details = host.launch(Offers_details.class);
		TextView title = (TextView) details.findViewById(R.id.od_Title);
		host.until(() -> title.getText().length() > 0, 5000);
		return details;
	}

	/** The branch rows' names, without the word "branch". */
	static String names(ListView lv) {
		// E.g. "Piraeus branch Kifisia branch" becomes "Piraeus Kifisia".
		return Host.rows(lv, R.id.od_lv_title, " ").replace(" branch", "");
	}
}
