/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which runs nowhere here: a point in
 * microdegrees.
 */
package com.google.android.maps;

/**
 * There is no equals or hashCode here, so two points with the same coordinates compare unequal,
 * unlike the Maps library's GeoPoint.
 */
public class GeoPoint {
	private final int latitudE6;
	private final int longitudE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudE6 = latitudeE6;
		this.longitudE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudE6;
	}

	public int getLongitudeE6() {
		return longitudE6;
	}
}
