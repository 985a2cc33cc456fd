// Stand-in for Google Maps' BitmapDescriptor, written for this project: holds the drawable
// resource id or the Bitmap it was made from, so tests can tell marker icons apart.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final int resourceId;
	private final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}

	/** The drawable resource id, or 0 when made from a Bitmap. */
	public int getResourceId() {
		return resourceId;
	}

	/** The Bitmap, or null when made from a resource id. */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
