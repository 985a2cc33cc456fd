/*
 * Drives the Categories screen through Host. Each test logs a fresh user in with regions 1 and 2,
 * waits for the eleven-row category menu, and picks a category by name. It then checks the offer
 * titles the list shows or the dialog that appears.
 */
package com.gr.offerdose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

	/**
	 * JUnit makes a new instance, and so a new Host, for each test. The backend is started once
	 * and shared, so each test logs in with its own email to get its own user.
	 */
	final Host host = new Host();

	/** Logs in with regions 1 and 2 and opens Categories once its menu is filled. */
	Categories open(String email) throws Exception {
		host.login(email, new String[] {"1", "2"}, new String[] {"5"});
		Categories a = host.launch(Categories.class);
		ListView menu = a.findViewById(R.id.offers_cat_lv);
		// The wait needs the adapter and all eleven rows, so choose never searches a menu that is
		// only partly loaded.
		host.until(() -> menu.getAdapter() != null && menu.getAdapter().getCount() == 11, 10000);
		assertTrue(menu.isShown());
		return a;
	}

	@Test
	public void choosingACategoryListsItsOffers() throws Exception {
		Categories a = open("categoriestest1@example.com");
		ListView lv = a.findViewById(R.id.cat_lv);
		choose(a, "Fashion");
		host.until(() -> titles(lv).equals("Leather jacket|Summer collection clearance"), 10000);
		// Once a category is chosen, the menu is hidden so the offers list is in view.
		assertFalse(a.findViewById(R.id.offers_cat_lv).isShown());
	}

	@Test
	public void noneInMyRegionsReopensTheMenuAndNearbyListsThem() throws Exception {
		Categories a = open("categoriestest2@example.com");
		ListView lv = a.findViewById(R.id.cat_lv);
		choose(a, "Toys"); // its one store is in region 3
		host.until(() -> Host.dialog() != null, 10000);
		assertEquals("No items in this category", Host.message());
		Host.ok();
		host.until(() -> a.findViewById(R.id.offers_cat_lv).isShown(), 5000);
		a.findViewById(R.id.cat_sortby).performClick();
		a.findViewById(R.id.cat_sortby_all).performClick();
		host.until(() -> titles(lv).equals("Board games"), 10000);
		a.findViewById(R.id.cat_sortby).performClick();
		a.findViewById(R.id.cat_sortby_preferences).performClick();
		host.until(() -> Host.dialog() != null, 10000);
		assertEquals("No items in this category", Host.message());
	}

	@Test
	public void aSortStartsAgainAtTheFirstPage() throws Exception {
		Categories a = open("categoriestest3@example.com");
		ListView lv = a.findViewById(R.id.cat_lv);
		choose(a, "Fashion");
		host.until(() -> titles(lv).length() > 0, 10000);
		// No category holds more than two offers, so the window is put where scrolling to the
		// third page would leave it.
		a.min = 10;
		a.max = 15;
		a.findViewById(R.id.cat_sortby).performClick();
		a.findViewById(R.id.cat_sortby_all).performClick();
		// The sort must reset min and max to the first page. Left at 10 to 15, the list would stay
		// empty, so seeing both Fashion offers shows the reset happened.
		host.until(() -> titles(lv).equals("Leather jacket|Summer collection clearance"), 10000);
	}

	/** Chooses the menu row of the named category, as a tap on it does. */
	static void choose(Categories a, String name) {
		ListView menu = a.findViewById(R.id.offers_cat_lv);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View row = menu.getAdapter().getView(i, null, menu);
			if (((TextView) row.findViewById(R.id.indcat_lv_tv)).getText().toString().equals(name)) {
				// The click is passed the row's own view, so the listener can read the hidden id
				// from it as a real tap would.
				menu.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no category " + name);
	}

	static String titles(ListView lv) {
		return Host.rows(lv, R.id.listview_title, "|");
	}
}
