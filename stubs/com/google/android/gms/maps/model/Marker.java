// Stand-in for Google Maps' Marker, written for this project: holds the id the GoogleMap stand-in
// gives it ("m0", "m1", ...), the options it was added with and its icon, and opens its info
// window through that map. Nothing is drawn.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final String id;
	private final LatLng position;
	private final String title;
	private final String snippet;
	private BitmapDescriptor icon;
	private final GoogleMap map;

	/** Made by the GoogleMap stand-in's addMarker. */
	public Marker(String id, MarkerOptions options, GoogleMap map) {
		this.id = id;
		this.map = map;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.icon = options.getIcon();
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public void showInfoWindow() {
		map.openInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return map.getInfoWindowMarker() == this;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	/** The icon last set (or given in the options); null for the default marker. */
	public BitmapDescriptor getIcon() {
		return icon;
	}
}
