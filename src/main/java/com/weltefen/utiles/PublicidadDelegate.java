/*
 * Callback that gets an ad source and whether its layout was updated.
 */
package com.weltefen.utiles;

/**
 * Receives the result of an ad layout download on the UI thread.
 */
public interface PublicidadDelegate {
	void actualizada(Publicidad publicidad, boolean actualizada);
}
