/*
 * Shows a toast of short length with the given text, using the given context.
 */
package com.weltefen.utiles;

import android.content.Context;
import android.widget.Toast;

/**
 * Avisos cortos en pantalla.
 */
public final class Notificaciones {

	public final static void corta(final String texto, final Context contexto) {
		Toast.makeText(contexto, texto, Toast.LENGTH_SHORT).show();
	}

}
