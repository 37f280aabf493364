/*
 * Contract for adapters whose contents can be replaced wholesale and redrawn.
 */
package com.weltefen.controladores;

import java.util.ArrayList;

public interface InterfaceAdaptadorDiaHora {

	public void recargar(ArrayList<Object> objetos);
	
}
