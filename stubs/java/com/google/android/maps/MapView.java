/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which runs nowhere here: it keeps the
 * overlays, centre and zoom, draws each overlay on a plain background (no map tiles) and hands a
 * tap to the overlays' onTap with the tapped point.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint centro = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> capas = new ArrayList<Overlay>();
	private final MapController controlador = new MapController(this);
	private final Projection proyeccion = new Projection(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This shows no zoom controls, unlike the Maps library's MapView.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controlador;
	}

	public List<Overlay> getOverlays() {
		return capas;
	}

	public Projection getProjection() {
		return proyeccion;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(170, 200, 225));
		for (Overlay capa : new ArrayList<Overlay>(capas)) {
			capa.draw(canvas, this, true);
			capa.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent evento) {
		// Every finger lift counts as a tap, even at the end of a drag, and the map never pans,
		// while the library's MapView pans on a drag.
		if (evento.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint punto = proyeccion.fromPixels((int) evento.getX(), (int) evento.getY());
			for (int i = capas.size() - 1; i >= 0; i--) {
				if (capas.get(i).onTap(punto, this)) break;
			}
		}
		return true;
	}
}
