// Stand-in for Google Maps' CameraUpdate, written for this project: it only holds the target and
// zoom given to CameraUpdateFactory; the GoogleMap stand-in moves no camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
