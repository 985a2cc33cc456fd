package com.gr.offerdose;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gr.offerdose.helpers.SessionManager;
import com.gr.offerdose.services.Services;
import com.gr.offerdose.services.SpeedCheckingService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/**
	 * A fix at Marousi Motors (store 10) goes with the login; a later fix at Psirri Taverna (store
	 * 11, no branches) is the point the next screen asks with: its offers are then 0.0 km away,
	 * though the backend's last known point is still the login's.
	 */
	@Test
	public void eachFixGoesWithLoginAndWithEveryScreen() throws Exception {
		Host host = new Host();
		host.launch(Splash.class);
		Login login = host.until(Login.class);
		host.fix(38.05, 23.807);
		host.until(() -> "38.05".equals(SpeedCheckingService.latitude), 5000);
		assertEquals("23.807", SpeedCheckingService.longitude);

		EditText email = (EditText) login.findViewById(R.id.login_email);
		email.setText("background-fix@example.com");
		shadowOf(login).setCurrentFocus(email); // Robolectric does not track the activity's focus
		login.findViewById(R.id.login_go).performClick();
		host.until(InitialPref.class);
		String id = new SessionManager(host.app).getUserDetails().get("uid");
		assertEquals(38.05, Double.parseDouble(Host.backend.user(id).get("latitude")), 0);
		assertEquals(23.807, Double.parseDouble(Host.backend.user(id).get("longitude")), 0);

		host.fix(37.978, 23.724);
		host.until(() -> "37.978".equals(new SessionManager(host.app).getUserDetails().get("smlatti")), 5000);
		assertEquals("23.724", new SessionManager(host.app).getUserDetails().get("smlongi"));
		Host.choose(id, "1", new String[] {"25"});
		Host.choose(id, "2", new String[] {"1"});
		ListView lv = (ListView) host.launch(Notifications.class).findViewById(R.id.notifications_lv);
		host.until(() -> lv.getAdapter() != null, 10000);
		assertEquals(2, lv.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			assertEquals("0.0 km", ((TextView) row.findViewById(R.id.listview_distance)).getText().toString());
		}
	}

	/** The user last logged in at Marousi Motors; the alarm Splash sets sends the session's point. */
	@Test
	public void alarmSendsTheLoggedInUsersPoint() throws Exception {
		Host host = new Host();
		String id = host.login("background-sync@example.com", new String[] {"1"}, new String[] {"3"});
		Services.setLoginDetails("background-sync@example.com", "1", "", "1", "38.05", "23.807");
		host.launch(Splash.class);
		host.until(() -> !"38.05".equals(Host.backend.user(id).get("latitude")), 5000);
		Map<String, String> session = new SessionManager(host.app).getUserDetails();
		assertEquals(Double.parseDouble(session.get("smlatti")), Double.parseDouble(Host.backend.user(id).get("latitude")), 0);
		assertEquals(Double.parseDouble(session.get("smlongi")), Double.parseDouble(Host.backend.user(id).get("longitude")), 0);
		assertEquals(Double.parseDouble(Host.POINT[0]), Double.parseDouble(session.get("smlatti")), 0);
	}
}
