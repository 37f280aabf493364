package com.weltefen.controladores;

import android.content.res.Resources;
import android.os.Bundle;

import com.google.android.maps.MapActivity;

/**
 * Base de las actividades con mapa: guarda los recursos para sus hijas.
 */
public abstract class BetterMapActivity extends MapActivity {

	protected Resources recursos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.recursos = this.getResources();
	}

}
