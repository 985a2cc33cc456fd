/*
 * Drives the Offers home screen. start logs in with the given regions and category "5" and opens
 * Offers. shows polls until the list's offer ids, joined by spaces, equal the expected string, and
 * checks them again after a further idle. Rows arrive five at a time as the list reaches its last
 * row. The sort dropdown switches between preferred regions and all offers nearby. A search
 * replaces the list with matches, and a blank or unmatched keyword raises a dialog. The side menu
 * opens the other screens and logs out. says waits for a dialog, checks the end of its text and
 * confirms it.
 */
package com.gr.offerdose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gr.offerdose.beans.OfferIndividualDetails;
import com.gr.offerdose.helpers.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/*
 * Offer ids nearest first from Host.POINT, worked out from the catalogue (stores 11, 3, 1, 2, 4,
 * 5, ... by distance): regions 1 and 2 hold 15 16 4 5 1 2 3 17 6 7 8 18; all offers start
 * 15 16 4 5 1 | 2 3 17 6 7; region 4 holds 12 13 11.
 */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

	/**
	 * The first page of all offers by distance, which is also what the list falls back to after an
	 * unmatched search or a cleared box.
	 */
	static final String NEARBY = "15 16 4 5 1";
	Host host;
	Offers offers;
	ListView lv;

	@Test
	public void preferredRegionsPageByFiveUpToTheTotalAndRowOpensDetails() throws Exception {
		start("offers-pages@test.gr", "1", "2");
		shows(NEARBY);
		// Row 4 is the last of the first page, so selecting it loads the next five; row 9 then
		// loads the last two of the twelve in regions 1 and 2.
		lv.setSelection(4);
		shows(NEARBY + " 2 3 17 6 7");
		lv.setSelection(9);
		shows(NEARBY + " 2 3 17 6 7 8 18");
		lv.setSelection(11);
		host.idle(500);
		assertEquals(15, offers.max);
		// Row 2 is offer 4, so its navigation must leave "4" in OfferIndividualDetails.
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.olvll_nav).performClick();
		host.until(Offers_details.class);
		assertEquals("4", OfferIndividualDetails.getPid());
	}

	@Test
	public void sortByNearbyPagesAllOffersAndBackToRegions() throws Exception {
		start("offers-sort@test.gr", "4");
		shows("12 13 11");
		View dropdown = offers.findViewById(R.id.offerll_dd);
		offers.findViewById(R.id.offer_sortbytext).performClick();
		assertEquals(View.VISIBLE, dropdown.getVisibility());
		TextView nearby = (TextView) offers.findViewById(R.id.offer_sortby_all);
		assertEquals("Nearby", nearby.getText().toString());
		// Choosing Nearby hides the dropdown and lists all offers, starting from the first page.
		nearby.performClick();
		assertEquals(View.GONE, dropdown.getVisibility());
		shows(NEARBY);
		lv.setSelection(4);
		shows(NEARBY + " 2 3 17 6 7");
		offers.findViewById(R.id.offer_sortbytext).performClick();
		TextView regions = (TextView) offers.findViewById(R.id.offer_sortby_preferences);
		assertEquals("Regions from my preferences", regions.getText().toString());
		// Choosing regions again brings back the three region-4 offers in place of the paged
		// nearby list.
		regions.performClick();
		shows("12 13 11");
	}

	@Test
	public void searchListsMatchesPromptsAndClearingReloadsNearby() throws Exception {
		start("offers-search@test.gr", "4");
		shows("12 13 11");
		// An empty box brings up the prompt; "LEATHER" and "leather" both find offer 4, so the
		// match ignores case.
		search(null);
		says("Please enter keyword to search");
		search("LEATHER");
		shows("4");
		search("zzzz");
		says("No such offers found");
		// After an unmatched keyword the list shows the nearby first page, not the region list the
		// test started with.
		shows(NEARBY);
		search("leather");
		shows("4");
		((EditText) offers.findViewById(R.id.offer_search)).setText("");
		// Clearing the text alone, with no tap on search, reloads the nearby first page.
		shows(NEARBY);
	}

	@Test
	public void noMatchAfterScrollingShowsNearbyFromItsFirstPage() throws Exception {
		start("offers-nomatch@test.gr", "1", "2");
		shows(NEARBY);
		lv.setSelection(4);
		shows(NEARBY + " 2 3 17 6 7");
		// Even after paging to ten rows, an unmatched search starts nearby again at its first
		// five.
		search("zzzz");
		says("No such offers found");
		shows(NEARBY);
	}

	@Test
	public void scrollingSearchResultsAddsNoOtherOffers() throws Exception {
		start("offers-every@test.gr", "1", "2");
		shows(NEARBY);
		search("every"); // in offers 2, 4, 6, 13, 16, 17
		// All six matches, in distance order, come at once, more than a page; scrolling to their
		// last row must not add other offers.
		shows("16 4 2 17 6 13");
		lv.setSelection(5);
		shows("16 4 2 17 6 13");
	}

	@Test
	public void scrollingOfflineAsksAgainForThatPageOnceOnline() throws Exception {
		start("offers-offline@test.gr", "1", "2");
		shows(NEARBY);
		// Scrolling to row 4 while offline raises the connection dialog in place of the next page.
		online(false);
		lv.setSelection(4);
		host.until(() -> Host.dialog() != null, 5000);
		online(true);
		says("Please connect to working Internet connection");
		host.step(); // the closed alert lets paging go on
		// Selecting 3 and then 4 reaches the last row again, so the same page is requested once
		// more.
		lv.setSelection(3);
		lv.setSelection(4);
		shows(NEARBY + " 2 3 17 6 7");
	}

	@Test
	public void aTapBesideTheListWithNothingFocusedClosesTheDropdown() throws Exception {
		start("offers-tap@test.gr", "1");
		offers.findViewById(R.id.offer_sortbytext).performClick();
		((ViewGroup) offers.findViewById(R.id.slide_holder)).getChildAt(1).performClick();
		assertEquals(View.GONE, offers.findViewById(R.id.offerll_dd).getVisibility());
	}

	@Test
	public void menuTogglesOpensScreensAndLogoutClearsSession() throws Exception {
		start("offers-menu@test.gr", "1");
		View menu = ((ViewGroup) offers.findViewById(R.id.slide_holder)).getChildAt(0);
		View content = ((ViewGroup) offers.findViewById(R.id.slide_holder)).getChildAt(1);
		offers.findViewById(R.id.home_menu_iv).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		// The menu slides in over time; after the idle the content must be shifted right by
		// exactly the menu's width.
		host.idle(500);
		assertTrue(menu.getWidth() > 0);
		assertEquals(menu.getWidth(), content.getTranslationX(), 0);
		offers.findViewById(R.id.home_menu_iv).performClick();
		assertEquals(View.INVISIBLE, menu.getVisibility());
		int[] entries = {R.id.smb_cat, R.id.smb_fav, R.id.smb_stores, R.id.smb_noti, R.id.smb_pref};
		Class<?>[] screens = {Categories.class, Favorites.class, Stores.class, Notifications.class, Preferences.class};
		// Each entry must start its own screen, read from the next started activity, and Offers
		// ends up finishing.
		for (int i = 0; i < entries.length; i++) {
			offers.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		}
		assertTrue(offers.isFinishing());
		offers = host.launch(Offers.class);
		// Logout first asks for confirmation; confirming it opens Login and clears the session,
		// uid included.
		offers.findViewById(R.id.smb_logoout).performClick();
		says("Do you want to logout ?");
		host.until(Login.class);
		assertFalse(new SessionManager(host.app).isLoggedIn());
		assertEquals(null, new SessionManager(host.app).getUserDetails().get("uid"));
	}

	/**
	 * Each test gets a new Host and new fields; the regions vary and the category is always "5".
	 */
	void start(String email, String... regions) throws Exception {
		host = new Host();
		host.login(email, regions, new String[] {"5"});
		offers = host.launch(Offers.class);
		lv = (ListView) offers.findViewById(R.id.offer_listview);
	}

	/** Takes the device off the network, or puts it back on. */
	static void online(boolean on) {
		// Reads the ConnectivityManager from the application, so other tests can call this static
		// helper without a Host.
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
	}

	/** Types the keyword (null: leaves the box empty) and taps the search icon. */
	void search(String keyword) {
		EditText box = (EditText) offers.findViewById(R.id.offer_search);
		if (keyword != null) {
			box.setText(keyword);
		}
		// The shadow's current focus is set to the box before the search icon is tapped.
		shadowOf(offers).setCurrentFocus(box);
		Host.search(box);
	}

	/** Waits for the dialog, checks its message and taps its positive button. */
	void says(String message) {
		host.until(() -> Host.dialog() != null, 5000);
		assertTrue(Host.dialogText(), Host.dialogText().endsWith(message));
		Host.ok();
	}

	/** Plays until the list shows these offer ids (and still does a moment later). */
	void shows(String ids) {
		// Up to 40 rounds of 50 each, then a further 300, so a change that comes late still fails
		// the final check.
		for (int i = 0; i < 40 && !ids.equals(ids()); i++) {
			host.idle(50);
		}
		host.idle(300);
		assertEquals(ids, ids());
	}

	String ids() {
		// A hidden list counts as empty, so "" means the list is not shown.
		return lv.getVisibility() == View.VISIBLE ? Host.rows(lv, R.id.listview_id, " ") : "";
	}
}
