package com.weltefen.alertas;

import android.os.AsyncTask;

import com.weltefen.utiles.PeticionURL;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Clase que carga un lote de captura de datos XML de alertas en un ArrayList usando la clase Alertas para cada registro.
 */
public abstract class AlertasCarga extends AsyncTask<String, Void, ArrayList<Alertas>> {
	
	/**
	 * Each top-level child of the response becomes one Alertas, in document order, which the
	 * activity reads as days 0, 1 and 2. A failed request gives an empty list, never null.
	 */
	@Override
	protected ArrayList<Alertas> doInBackground(String... params) {
		Node xml;
		Node hijo;
		ArrayList<Alertas> respuesta;

		xml = null;

		// Obtenemos el XML de respuesta
		xml = PeticionURL.peticionXMLInterpretada(params[0]);
		respuesta = new ArrayList<Alertas>();

		if (xml != null) {
			// Cogemos la etiqueta principal
			hijo = xml.getFirstChild();

			while (hijo != null) {
				respuesta.add(new Alertas(hijo));

				try {
					hijo = hijo.getNextSibling();
				} catch (IndexOutOfBoundsException e) {
					hijo = null;
				}
			}

			hijo = null;
		}

		xml = null;
		params = null;
		return respuesta;
	}

	/**
	 * The static cache is filled before finalizacion runs, so the callback already sees the new
	 * list.
	 */
	@Override
	protected void onPostExecute(ArrayList<Alertas> result) {
		Alertas.setAlertas(result);
		this.finalizacion(result);
		super.onPostExecute(result);
	}

	/**
	 * Función a ejecutar al acabar la carga de la información traducida
	 * 
	 * @param resultado Información de las alertas
	 */
	protected abstract void finalizacion(ArrayList<Alertas> resultado);
}
