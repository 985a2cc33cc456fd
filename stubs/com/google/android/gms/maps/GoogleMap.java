// Stand-in for Google Maps' GoogleMap, written for this project from the app's calls. It draws
// nothing and ignores camera moves and the my-location layer. It keeps the markers added and the
// listeners and info window adapter set, and lets tests play a user's taps: tapMarker(Marker)
// and tapInfoWindow(). getInfoWindow() is the open info window's view as last drawn.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private int nextId;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private Marker infoWindowMarker;

	private View infoWindow;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextId++, options, this);
		markers.add(marker);
		return marker;
	}

	/** Removes every marker and closes the open info window. Ids are not reused. */
	public void clear() {
		markers.clear();
		infoWindowMarker = null;
	}

	public void animateCamera(CameraUpdate update) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/** The markers added since the last clear(), in the order added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/**
	 * Plays a tap on a marker: calls the marker click listener; unless it returned true, opens
	 * the marker's info window and returns the adapter's getInfoWindow view or, if that is null,
	 * its getInfoContents view (null when no adapter is set or the tap was consumed).
	 */
	public View tapMarker(Marker marker) {
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
			return null;
		}
		return openInfoWindow(marker);
	}

	/** Opens the marker's info window, or draws it again, as Marker.showInfoWindow() does. */
	public View openInfoWindow(Marker marker) {
		infoWindowMarker = marker;
		infoWindow = null;
		if (infoWindowAdapter != null) {
			infoWindow = infoWindowAdapter.getInfoWindow(marker);
			if (infoWindow == null) {
				infoWindow = infoWindowAdapter.getInfoContents(marker);
			}
		}
		return infoWindow;
	}

	/** The marker whose info window is open, or null. */
	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** The open info window's view as last drawn, or null. */
	public View getInfoWindow() {
		return infoWindowMarker == null ? null : infoWindow;
	}

	/**
	 * Plays a tap on the open info window: calls the info window click listener with its marker.
	 * Returns false when no info window is open.
	 */
	public boolean tapInfoWindow() {
		if (infoWindowMarker == null) {
			return false;
		}
		if (infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
		}
		return true;
	}
}
