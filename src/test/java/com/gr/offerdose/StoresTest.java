/*
 * Drives the Stores list against the Host backend's stores, ordered by distance from Host.POINT.
 * It covers paging by preferred regions, switching to all nearby stores and back, keyword search
 * with its prompts, and paging after a lost connection. ids reads the visible store ids in order,
 * and scroll moves to the last row and waits for a given list. The pages in these cases hold five
 * stores.
 */
package com.gr.offerdose;

import static com.gr.offerdose.Host.message;
import static com.gr.offerdose.Host.ok;
import static com.gr.offerdose.Host.search;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

	// From Host.POINT, nearest first (a store counts its nearest branch): regions 1 and 2 hold
	// 11, 3, 1, 2, 4, 5; region 3 holds 10, 7, 6; all eleven continue with 10, 7, 6, 9, 8.
	static final String PREF_1_2 = "11,3,1,2,4,5", PREF_3 = "10,7,6", NEARBY = "11,3,1,2,4,5,10,7,6,9,8";

	final Host host = new Host();

	@Test
	public void preferredRegionsPageAndARowOpensTheStore() throws Exception {
		host.login("storestest1@example.com", new String[] {"1", "2"}, new String[] {"5"});
		Stores a = host.launch(Stores.class);
		ListView lv = a.findViewById(R.id.store_listview);
		host.until(() -> ids(lv).length() > 0, 10000);
		// The first page holds five of the six stores in regions 1 and 2. Scrolling to the end
		// adds the sixth.
		assertEquals("11,3,1,2,4", ids(lv));
		scroll(lv, PREF_1_2);
		// Row 1 is store 3, so the opened Ind_Store gets item_id "3".
		lv.getAdapter().getView(1, null, lv).performClick();
		Ind_Store s = host.until(Ind_Store.class);
		assertEquals("3", s.getIntent().getStringExtra("item_id"));
	}

	@Test
	public void nearbyPagesToTheTotalAndRegionsStartAgain() throws Exception {
		host.login("storestest2@example.com", new String[] {"3"}, new String[] {"5"});
		Stores a = host.launch(Stores.class);
		ListView lv = a.findViewById(R.id.store_listview);
		host.until(() -> ids(lv).length() > 0, 10000);
		// Region 3 has only three stores, so a single page holds them all.
		assertEquals(PREF_3, ids(lv));
		a.findViewById(R.id.stores_sortbytext).performClick();
		a.findViewById(R.id.stores_sortby_all).performClick();
		host.until(() -> ids(lv).length() > 0, 10000);
		assertEquals("11,3,1,2,4", ids(lv));
		// Nearby loads 5, then 10, then 11 rows. The second scroll reaches the total of eleven.
		scroll(lv, "11,3,1,2,4,5,10,7,6,9");
		scroll(lv, NEARBY);
		a.findViewById(R.id.stores_sortbytext).performClick();
		a.findViewById(R.id.stores_sortby_preferences).performClick();
		host.until(() -> ids(lv).length() > 0, 10000);
		// Switching back to preferences starts again from the first page rather than adding to the
		// nearby rows.
		assertEquals(PREF_3, ids(lv));
	}

	@Test
	public void searchPromptsAndListsOnlyTheMatches() throws Exception {
		host.login("storestest3@example.com", new String[] {"1", "2"}, new String[] {"5"});
		Stores a = host.launch(Stores.class);
		ListView lv = a.findViewById(R.id.store_listview);
		EditText box = a.findViewById(R.id.store_search);
		host.until(() -> ids(lv).length() > 0, 10000);
		((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).performClick(); // nothing in focus
		// An empty box makes search prompt for a keyword. ok() closes the prompt.
		search(box);
		assertEquals("Please enter keyword to search", message());
		ok();
		box.setText("piraeus"); // in the name of store 4 and the addresses of 4 and 5
		search(box);
		host.until(() -> ids(lv).startsWith("4,5"), 10000);
		// The extra 500 ms shows no further rows arrive after the two matches.
		host.idle(500);
		assertEquals("4,5", ids(lv));
	}

	@Test
	public void noMatchAndAClearedBoxReloadNearbyFromTheFirstPage() throws Exception {
		host.login("storestest4@example.com", new String[] {"1", "2"}, new String[] {"5"});
		Stores a = host.launch(Stores.class);
		ListView lv = a.findViewById(R.id.store_listview);
		EditText box = a.findViewById(R.id.store_search);
		host.until(() -> ids(lv).length() > 0, 10000);
		box.setText("zzz");
		search(box);
		// With no match the alert appears, and the list reloads the first nearby page.
		host.until(() -> Host.dialog() != null && ids(lv).length() > 0, 10000);
		assertEquals("No such store found", message());
		assertEquals("11,3,1,2,4", ids(lv));
		ok();
		// Loading a second page first lets the clear below show a return to five rows.
		scroll(lv, "11,3,1,2,4,5,10,7,6,9");
		// Typing and then clearing the box reloads from the first page.
		box.setText("x");
		box.setText("");
		host.until(() -> ids(lv).equals("11,3,1,2,4"), 10000);
	}

	@Test
	public void scrollingOfflineLoadsThatPageOnceOnline() throws Exception {
		host.login("storestest5@example.com", new String[] {"1", "2"}, new String[] {"5"});
		Stores a = host.launch(Stores.class);
		ListView lv = a.findViewById(R.id.store_listview);
		host.until(() -> ids(lv).length() > 0, 10000);
		OffersTest.online(false);
		// Row 4 is the last row of the first page, so selecting it asks for the next page while
		// offline.
		lv.setSelection(4);
		host.until(() -> Host.dialog() != null, 5000);
		OffersTest.online(true);
		ok();
		host.step(); // the closed alert lets paging go on
		scroll(lv, PREF_1_2);
	}

	static String ids(ListView lv) {
		// Host.rows joins each row's R.id.store_listview_id text with commas.
		return Host.rows(lv, R.id.store_listview_id, ",");
	}

	/** Scrolls to the last row and waits until the list holds the expected stores. */
	void scroll(ListView lv, String expected) {
		// Selecting the last row is what asks for the next page.
		lv.setSelection(lv.getAdapter().getCount() - 1);
		host.until(() -> ids(lv).equals(expected), 10000);
	}
}
