/*
 * Callbacks through which a forecast reports check and download results.
 */
package com.weltefen.prediccion;

public interface PrediccionDelegate {
	void comprobada(Prediccion predi, boolean conexion, boolean necesaria);
	void recargada(Prediccion predi, boolean correcto);
}
