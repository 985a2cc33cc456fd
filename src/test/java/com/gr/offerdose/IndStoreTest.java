/*
 * Drives the single-store screen Ind_Store under Robolectric. Each test logs a user in through
 * Host and opens the screen with a store id in the "item_id" extra. It then checks the header, the
 * offer titles, the search box and the dialogs the screen raises. The online tests poll with
 * host.until because the list fills in later. The offline test removes the active network before
 * the screen opens, so the connection error is already up when the first assertion runs.
 */
package com.gr.offerdose;

import static com.gr.offerdose.Host.message;
import static com.gr.offerdose.Host.ok;
import static com.gr.offerdose.Host.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndStoreTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own Host.
	 */
	final Host host = new Host();

	/**
	 * The login comes before the launch, giving the screen a session with region "1" and category
	 * "5"; the store id travels as the "item_id" string extra.
	 */
	Ind_Store open(String email, String storeId) throws Exception {
		host.login(email, new String[] {"1"}, new String[] {"5"});
		return host.launch(Ind_Store.class, new Intent(host.app, Ind_Store.class).putExtra("item_id", storeId));
	}

	@Test
	public void showsTheStoreAndSearchesWithinIt() throws Exception {
		Ind_Store a = open("indstoretest1@example.com", "3");
		ListView lv = a.findViewById(R.id.indstore_lv);
		EditText box = a.findViewById(R.id.istore_search);
		// The offers load in the background, so the assertions wait, with a limit of 10000, for at
		// least one row.
		host.until(() -> titles(lv).length() > 0, 10000);
		assertEquals("Monastiraki Fashion House", ((TextView) a.findViewById(R.id.indstore_header_title)).getText().toString());
		assertEquals("Leather jacket|Summer collection clearance", titles(lv));
		((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).performClick(); // nothing in focus
		box.setText("jacket");
		search(box);
		host.until(() -> titles(lv).equals("Leather jacket"), 10000);
		// Emptying the box, with no tap on search, must bring back both offers of store 3.
		box.setText("");
		host.until(() -> titles(lv).equals("Leather jacket|Summer collection clearance"), 10000);
	}

	@Test
	public void emptyAndUnmatchedKeywordsShowMessagesAndKeepTheScreen() throws Exception {
		Ind_Store a = open("indstoretest2@example.com", "3");
		ListView lv = a.findViewById(R.id.indstore_lv);
		EditText box = a.findViewById(R.id.istore_search);
		host.until(() -> titles(lv).length() > 0, 10000);
		// With an empty box the prompt is checked at once, with no wait.
		search(box);
		assertEquals("Please enter keyword to search", message());
		ok();
		box.setText("zzz");
		search(box);
		host.until(() -> "No such offers found".equals(message()), 10000);
		ok();
		// After "No such offers found" is confirmed, the screen must still be running, unlike the
		// unknown-store case below.
		host.idle(200);
		assertFalse(a.isFinishing());
	}

	@Test
	public void offlineTheKeywordPromptHasItsTextAndButton() throws Exception {
		shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Ind_Store a = open("indstoretest4@example.com", "3");
		assertEquals("Internet Connection Error: Please connect to working internet connection", Host.dialogText());
		ok();
		search((EditText) a.findViewById(R.id.istore_search));
		assertEquals("Please enter keyword to search", message());
		ok();
		// One more step after the second OK; no dialog may remain afterwards.
		host.step();
		assertEquals(null, Host.dialog());
	}

	@Test
	public void aStoreWithoutOffersShowsAMessageAndCloses() throws Exception {
		Ind_Store a = open("indstoretest3@example.com", "99"); // no such store: the backend has no offers for it
		host.until(() -> "No such offers found".equals(message()), 10000);
		ok();
		// Confirming the message makes the screen finish itself, checked with a limit of 5000.
		host.until(a::isFinishing, 5000);
	}

	/**
	 * Joins the listview_title texts of the rows with "|", e.g. "Leather jacket|Summer collection
	 * clearance" for store 3.
	 */
	static String titles(ListView lv) {
		return Host.rows(lv, R.id.listview_title, "|");
	}
}
