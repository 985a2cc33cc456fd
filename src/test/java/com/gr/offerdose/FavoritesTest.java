/*
 * Checks the Favorites screen against the backend through Host. Favourites are added with
 * Services.SetFav before the screen opens, and the tests read the offer id column of the list.
 * They cover opening and deleting a row, paging past five, an empty list, a delete while the link
 * drops, and a list call to an address that fails.
 */
package com.gr.offerdose;

import static com.gr.offerdose.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;
import android.widget.TextView;

import com.gr.offerdose.beans.OfferIndividualDetails;
import com.gr.offerdose.beans.WebApis;
import com.gr.offerdose.services.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	final Host host = new Host();

	@Test
	public void listsFavouritesOpensOneAndDeletesOne() throws Exception {
		String user = host.login("favoritestest1@example.com", new String[] {"1"}, new String[] {"5"});
		Services.SetFav(user, "4");
		Services.SetFav(user, "15");
		Favorites a = host.launch(Favorites.class);
		ListView lv = a.findViewById(R.id.fav_lv);
		host.until(() -> offers(lv).length() > 0, 10000);
		assertEquals("4,15", offers(lv));
		assertEquals("Set menu for two", text(lv, 1, R.id.flistview_title));
		// Tapping row 1's navigation opens Offers_details for offer 15, and the details bean
		// records 15 as the chosen id.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.flvll_nav).performClick();
		Offers_details d = host.until(Offers_details.class);
		assertEquals("15", OfferIndividualDetails.getPid());
		host.until(() -> ((TextView) d.findViewById(R.id.od_Title)).getText().toString().equals("Set menu for two"), 10000);
		// Back returns to Favorites. Deleting row 0, offer 4, must then leave only 15, both on
		// screen and in the backend's record.
		d.onBackPressed();
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.fav_del).performClick();
		host.until(() -> offers(lv).equals("15"), 10000);
		assertEquals("15", Host.backend.user(user).get("favourites"));
	}

	@Test
	public void moreThanFivePageOnScrollAfterTheFirstFive() throws Exception {
		String user = host.login("favoritestest2@example.com", new String[] {"1"}, new String[] {"5"});
		for (String offer : "1,2,3,4,5,6,7".split(",")) {
			Services.SetFav(user, offer);
		}
		Favorites a = host.launch(Favorites.class);
		ListView lv = a.findViewById(R.id.fav_lv);
		host.until(() -> offers(lv).length() > 0, 10000);
		// The first page holds five of the seven favourites. Selecting the last row scrolls to the
		// end, which loads the next page and appends 6 and 7.
		assertEquals("1,2,3,4,5", offers(lv));
		lv.setSelection(lv.getAdapter().getCount() - 1);
		host.until(() -> offers(lv).equals("1,2,3,4,5,6,7"), 10000);
	}

	@Test
	public void noFavouritesShowsAMessageAndCloses() throws Exception {
		host.login("favoritestest3@example.com", new String[] {"1"}, new String[] {"5"});
		Favorites a = host.launch(Favorites.class);
		host.until(() -> Host.dialog() != null, 10000);
		assertEquals("No favorite offers", Host.message());
		Host.ok();
		host.until(a::isFinishing, 5000);
	}

	@Test
	public void deletingWhenTheLinkDropsOrIsDownLeavesNoProgressShowing() throws Exception {
		String user = host.login("favoritestest4@example.com", new String[] {"1"}, new String[] {"5"});
		Services.SetFav(user, "4");
		Services.SetFav(user, "15");
		Favorites a = host.launch(Favorites.class);
		ListView lv = a.findViewById(R.id.fav_lv);
		host.until(() -> offers(lv).equals("4,15"), 10000);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.fav_del).performClick();
		// The link is cut right after the tap, so the delete starts online and its reply fails.
		OffersTest.online(false); // while the delete is on its way
		// The wait ignores a.pd, the progress dialog, so it ends only when a different dialog, the
		// error, is showing.
		host.until(() -> Host.dialog() != null && Host.dialog() != a.pd, 10000);
		assertFalse(a.pd.isShowing());
		Host.ok();
		// A second delete with the link still down must leave the progress dialog hidden as well.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.fav_del).performClick();
		assertFalse(a.pd.isShowing());
	}

	@Test
	public void aFailedListCallSaysSo() throws Exception {
		host.login("favoritestest5@example.com", new String[] {"1"}, new String[] {"5"});
		String list = WebApis.my_favourites_list;
		WebApis.my_favourites_list = Host.backend.baseUrl() + "none.php"; // the call fails and gives null
		try {
			host.launch(Favorites.class);
			host.until(() -> Host.dialog() != null, 10000);
		} finally {
			// Restored in finally, so a timeout cannot leave later tests calling the failing
			// address.
			WebApis.my_favourites_list = list;
		}
		// Host.dialogText joins the title and message with a colon, so this checks both at once.
		assertEquals("Internet Connection Error: Please connect to working internet connection", Host.dialogText());
	}

	/** The offer ids of the rows, in order. */
	static String offers(ListView lv) {
		return Host.rows(lv, R.id.flistview_oid, ",");
	}
}
