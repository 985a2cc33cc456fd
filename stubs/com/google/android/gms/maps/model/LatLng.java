// Stand-in for Google Maps' LatLng, written for this project: a plain pair of coordinates,
// stored as given (no wrapping or clamping).
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
