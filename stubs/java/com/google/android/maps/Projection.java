/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which runs nowhere here: Mercator
 * projection between points and the pixels of its MapView, around the map centre.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Google Maps v1 declares Projection as an interface, which also has metersToEquatorPixels; this
 * stub is a class built on one MapView.
 */
public class Projection {
	private final MapView mapa;

	Projection(MapView mapa) {
		this.mapa = mapa;
	}

	private double escala() {
		return 256.0 * Math.pow(2, mapa.zoom);
	}

	private static double x(int longitudE6) {
		return (longitudE6 / 1E6 + 180.0) / 360.0;
	}

	private static double y(int latitudE6) {
		double seno = Math.sin(Math.toRadians(latitudE6 / 1E6));
		return 0.5 - Math.log((1 + seno) / (1 - seno)) / (4 * Math.PI);
	}

	public Point toPixels(GeoPoint punto, Point salida) {
		if (salida == null) salida = new Point();
		GeoPoint centro = mapa.centro;
		salida.x = (int) Math.round((x(punto.getLongitudeE6()) - x(centro.getLongitudeE6())) * escala()) + mapa.getWidth() / 2;
		salida.y = (int) Math.round((y(punto.getLatitudeE6()) - y(centro.getLatitudeE6())) * escala()) + mapa.getHeight() / 2;
		return salida;
	}

	public GeoPoint fromPixels(int px, int py) {
		GeoPoint centro = mapa.centro;
		double x = x(centro.getLongitudeE6()) + (px - mapa.getWidth() / 2) / escala();
		double y = y(centro.getLatitudeE6()) + (py - mapa.getHeight() / 2) / escala();
		double latitud = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		return new GeoPoint((int) Math.round(latitud * 1E6), (int) Math.round((x * 360.0 - 180.0) * 1E6));
	}
}
