package com.weltefen.controladores;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Base de las actividades de la aplicación: guarda los recursos para sus hijas.
 */
public abstract class BetterActivity extends Activity {

	protected Resources recursos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.recursos = this.getResources();
	}

}
