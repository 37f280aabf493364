/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which runs nowhere here: moves and zooms
 * its MapView at once.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapa;

	MapController(MapView mapa) {
		this.mapa = mapa;
	}

	public void animateTo(GeoPoint punto) {
		mapa.centro = punto;
		mapa.postInvalidate();
	}

	/**
	 * Zoom is clamped to 1 through 21 here, while the library's limit is the maximum zoom level
	 * the map has at that place.
	 */
	public int setZoom(int zoom) {
		mapa.zoom = Math.max(1, Math.min(21, zoom));
		mapa.postInvalidate();
		return mapa.zoom;
	}
}
