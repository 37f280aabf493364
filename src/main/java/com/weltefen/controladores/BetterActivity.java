/*
 * Base for the app's activities: sets the chosen display language before the platform's onCreate,
 * so everything inflated later uses it, then keeps the Resources for subclasses.
 */
package com.weltefen.controladores;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

import com.weltefen.utiles.Idioma;

/**
 * Base de las actividades de la aplicación: pone el idioma elegido y guarda los recursos para sus hijas.
 */
public abstract class BetterActivity extends Activity {

	protected Resources recursos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The language chosen in the options, or the system's when none is stored
		Idioma.establecerIdiomaPantalla(this);
		super.onCreate(savedInstanceState);
		this.recursos = this.getResources();
	}

}
