/*
 * Checks two maps. The Offers map, opened from offerll_map, must mark every store and branch with
 * its category icon and open Ind_Store for the store whose info window is tapped. The details
 * screen's branch map, opened from od_lookatstores, marks the branches the details list holds,
 * each with a downloaded picture. Info windows show before their picture arrives and are filled in
 * later; picture tells the two states apart by bitmap width.
 */
package com.gr.offerdose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.gr.offerdose.beans.OfferIndividualDetails;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OffersMapTest {

	@Test
	public void mapMarksStoresAndBranchesAndOpensTheTappedStore() throws Exception {
		Host host = new Host();
		host.login("map-stores@test.gr", new String[] {"1"}, new String[] {"5"});
		Offers offers = host.launch(Offers.class);
		offers.findViewById(R.id.offerll_map).performClick();
		assertEquals(View.VISIBLE, offers.findViewById(R.id.ll_map).getVisibility());
		GoogleMap map = ((SupportMapFragment) offers.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// 11 stores, 7 branches of store 3 and 2 of store 4
		host.until(() -> map.getMarkers().size() == 20, 5000);
		// Idling after the count first reaches 20 makes sure no further markers follow.
		host.idle(300);
		assertEquals(20, map.getMarkers().size());
		// by store id, its category's icon in the catalogue
		int[] icons = {0, R.drawable.airplane, R.drawable.beauty, R.drawable.fashion, R.drawable.cart, R.drawable.sports,
				R.drawable.toys, R.drawable.home, R.drawable.electronics, R.drawable.mobile, R.drawable.car, R.drawable.food};
		// Markers whose snippet, the store id, is "3": the store's own marker plus its 7 branches
		// give 8.
		int ofStore3 = 0;
		Marker taverna = null;
		for (Marker m : map.getMarkers()) {
			// The snippet holds the store id, which indexes icons; index 0 matches no store.
			assertEquals(m.getTitle(), icons[Integer.parseInt(m.getSnippet())], m.getIcon().getResourceId());
			ofStore3 += m.getSnippet().equals("3") ? 1 : 0;
			// Keeps the marker of store 11, the one tapped below.
			taverna = m.getSnippet().equals("11") ? m : taverna;
		}
		assertEquals(8, ofStore3);
		View window = map.tapMarker(taverna);
		assertEquals("Psirri Taverna", ((TextView) window.findViewById(R.id.taphere_location_tv)).getText().toString());
		assertEquals("11", ((TextView) window.findViewById(R.id.taphere_post_id_tv)).getText().toString());
		assertFalse(picture((ImageView) window.findViewById(R.id.taphere_iv))); // the tap waits for no download
		// The picture shows up in a later info window, so each check asks getInfoWindow again
		// rather than reusing the first view.
		host.until(() -> picture((ImageView) map.getInfoWindow().findViewById(R.id.taphere_iv)), 5000);
		map.tapInfoWindow();
		// Tapping the window starts Ind_Store with "11" as its item_id.
		assertEquals("11", host.until(Ind_Store.class).getIntent().getStringExtra("item_id"));
	}

	@Test
	public void branchMapMarksTheListedBranchesWithTheOffersIcon() throws Exception {
		Host host = new Host();
		host.login("map-branches@test.gr", new String[] {"1"}, new String[] {"5"});
		OfferIndividualDetails.setPid("4"); // of store 3, with 7 branches
		Offers_details details = host.launch(Offers_details.class);
		ListView branches = (ListView) details.findViewById(R.id.od_list_locations);
		// The branch list must have rows before the map opens, because the marker count below is
		// compared with what the list holds.
		host.until(() -> branches.getAdapter().getCount() > 0, 5000);
		details.findViewById(R.id.od_lookatstores).performClick();
		Offerdetails_Map branchMap = host.until(Offerdetails_Map.class);
		GoogleMap map = ((SupportMapFragment) branchMap.getSupportFragmentManager().findFragmentById(R.id.odmap)).getMap();
		List<Marker> markers = map.getMarkers();
		assertEquals(5, markers.size()); // the branch window the details list holds
		for (Marker m : markers) {
			assertEquals(64, m.getIcon().getBitmap().getWidth()); // the stand-in's picture, not a placeholder
		}
		View window = map.tapMarker(markers.get(0));
		assertEquals("Piraeus branch", ((TextView) window.findViewById(R.id.taphere_location_tv)).getText().toString());
		assertFalse(picture((ImageView) window.findViewById(R.id.taphere_iv))); // the tap waits for no download
		host.until(() -> picture((ImageView) map.getInfoWindow().findViewById(R.id.taphere_iv)), 5000);
	}

	/** True when the view shows a picture from the stand-in (64 px), not the 32 px placeholder. */
	static boolean picture(ImageView view) {
		// E.g. a 64 px bitmap counts; a 32 px one, or a drawable that is not a BitmapDrawable,
		// does not.
		return view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 64;
	}
}
