/*
 * Callback that gets a checked place and whether the check succeeded.
 */
package com.weltefen.prediccion;

/**
 * Receives the result of a place check on the UI thread.
 */
public interface LocalidadDelegate {
	void actualizada(Localidad localidad, boolean exito);
}
