/*
 * Registers for updates from both the GPS and the network providers with no time or distance
 * threshold, so it takes every fix either one reports. Each fix overwrites the last, whatever its
 * provider: first in the static strings, then in the session. Updates stop in onDestroy.
 */
package com.gr.offerdose.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.gr.offerdose.helpers.SessionManager;

/**
 * Background service that listens for location fixes. Each fix is kept in the static fields, which
 * Login reads, and in the session, which every screen reads.
 */
public class SpeedCheckingService extends Service implements LocationListener {

	/**
	 * Both fields stay null until the first fix arrives.
	 */
	public static String latitude, longitude;

	LocationManager locationManager;

	SessionManager session;

	@Override
	public void onCreate() {
		super.onCreate();
		session = new SessionManager(getApplicationContext());
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				// Each provider is tried on its own. One that is missing or not permitted is
				// logged and skipped, and the other still registers.
				locationManager.requestLocationUpdates(provider, 0, 0, this);
			} catch (Exception e) {
				Log.e("SpeedCheckingService", provider + " : " + e.getMessage());
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		latitude = String.valueOf(location.getLatitude());
		longitude = String.valueOf(location.getLongitude());
		session.gpslocations(latitude, longitude);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onDestroy() {
		// Unregisters this listener from every provider at once, so no fix reaches a destroyed
		// service.
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
