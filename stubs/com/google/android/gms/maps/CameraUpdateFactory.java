// Stand-in for Google Maps' CameraUpdateFactory, written for this project: only newLatLngZoom,
// which wraps its arguments in a CameraUpdate stand-in.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}
}
