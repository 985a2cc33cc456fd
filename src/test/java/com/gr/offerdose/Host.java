package com.gr.offerdose;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.gr.offerdose.helpers.SessionManager;
import com.gr.offerdose.services.Services;

import offersbackend.OffersBackend;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part, for the tests and the launcher: the stand-in backend, a location fix, and the
 * services, alarms, broadcasts and activities the app asks the system for.
 */
public class Host {

	static OffersBackend backend;

	/** Where the device is: the setting offerdose.location, by default a point inside the stand-in's data. */
	static final String[] POINT = System.getProperty("offerdose.location", "37.9838,23.7275").split(",");

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Activity> activities = new ArrayList<Activity>();
	/** Intents for activities outside the app (browser, mail, maps, settings, home). */
	public final List<Intent> outside = new ArrayList<Intent>();
	final Map<String, Service> services = new HashMap<String, Service>();

	public Host() {
		if (backend == null) {
			backend = OffersBackend.start(0);
			System.setProperty("offerdose.baseurl", backend.baseUrl());
		}
		LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/**
	 * Logs a new user in as Login does (English, at the device's point), with the given region and
	 * category ids chosen as Preferences saves them; returns the user id.
	 */
	public String login(String email, String[] regions, String[] categories) throws Exception {
		SessionManager session = new SessionManager(app);
		session.gpslocations(POINT[0], POINT[1]);
		String id = new JSONObject(Services.setLoginDetails(email, "1", "", "1", POINT[0], POINT[1]))
				.getJSONObject("User_details").getString("User_id");
		session.createLoginSession(id);
		session.lang("1");
		choose(id, "1", categories);
		choose(id, "2", regions);
		return id;
	}

	static void choose(String id, String type, String[] ids) throws Exception {
		JSONArray list = new JSONArray();
		for (String each : ids) {
			list.put(new JSONObject().put("ID", each));
		}
		Services.setUser_Preferences(new JSONObject().put("user_id", id).put("type", type)
				.put("preference_ids", list).toString());
	}

	public <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(app, cls));
	}

	<T extends Activity> T launch(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		activities.add(activity);
		return activity;
	}

	/** The activity in front: the last started that is not finishing. */
	public Activity front() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).isFinishing()) {
				return activities.get(i);
			}
		}
		return null;
	}

	/** One round of the system's work; true when it started or delivered anything. */
	@SuppressWarnings("unchecked")
	public boolean step() {
		shadowOf(Looper.getMainLooper()).idle();
		boolean did = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
			did = true;
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm;
		while ((alarm = alarms.getNextScheduledAlarm()) != null) {
			Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
			try {
				((BroadcastReceiver) load(broadcast).getDeclaredConstructor().newInstance()).onReceive(app, broadcast);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			did = true;
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) {
				outside.add(intent);
			} else {
				launch((Class<Activity>) load(intent), intent);
			}
			did = true;
		}
		return did;
	}

	/** Plays the system until done holds; fails after the given time. */
	public Activity until(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; in front: " + screen(front()));
			}
			if (!step()) {
				sleep(20);
			}
		}
		return front();
	}

	/** Plays the system until the given activity is in front. */
	public <T extends Activity> T until(Class<T> cls) {
		return cls.cast(until(() -> cls.isInstance(front()), 10000));
	}

	/** Plays the system for the given time. */
	public void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!step()) {
				sleep(20);
			}
		}
	}

	@SuppressWarnings("unchecked")
	void startService(Intent intent) {
		Class<?> cls = load(intent);
		if (IntentService.class.isAssignableFrom(cls)) {
			Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
		} else if (services.containsKey(cls.getName())) {
			services.get(cls.getName()).onStartCommand(intent, 0, 1);
		} else {
			services.put(cls.getName(), Robolectric.buildService((Class<Service>) cls, intent).create().startCommand(0, 1).get());
			fix(Double.parseDouble(POINT[0]), Double.parseDouble(POINT[1]));
		}
	}

	/** Gives the device a location fix. */
	public void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
	}

	Class<?> load(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName(), true, Host.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The dialog showing last, or null. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The text of the showing dialog, or null. */
	public static String dialogText() {
		Dialog d = dialog();
		if (d == null) {
			return null;
		}
		CharSequence title = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle() : null;
		CharSequence message = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : null;
		return (title == null ? "" : title + ": ") + message;
	}

	/** The showing dialog's message, or null. */
	public static String message() {
		return dialog() == null ? null : String.valueOf(shadowOf((AlertDialog) dialog()).getMessage());
	}

	/** Taps the showing dialog's positive button. */
	public static void ok() {
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Taps the search icon that stands after the box. */
	public static void search(EditText box) {
		ViewGroup bar = (ViewGroup) box.getParent();
		bar.getChildAt(bar.indexOfChild(box) + 1).performClick();
	}

	/** The text of the view with this id in the given row of the list. */
	public static String text(ListView lv, int row, int id) {
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}

	/** The text of the view with this id in each row of the list, joined by the separator. */
	public static String rows(ListView lv, int id, String separator) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			out.add(text(lv, i, id));
		}
		return String.join(separator, out);
	}

	/** The activity's name and the texts it shows. */
	public static String screen(Activity activity) {
		if (activity == null) {
			return "(none)";
		}
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
		texts(activity.getWindow().getDecorView(), out);
		String dialog = dialogText();
		return dialog == null ? out.toString() : out + " | dialog " + dialog;
	}

	static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
