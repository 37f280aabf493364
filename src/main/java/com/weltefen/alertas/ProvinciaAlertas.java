package com.weltefen.alertas;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Clase que gestiona la información de las alertas de una ciudad
 * 
 */
public final class ProvinciaAlertas implements Serializable {
	/**
	 * ID de la clase para su serialización
	 */
	private static final long serialVersionUID = 7715212915558651597L;

	/**
	 * Contexto de ejecución de la clase; no se serializa
	 */
	private transient Context contexto;

	/**
	 * ID de la ciudad
	 */
	private int id;

	/**
	 * Nombre de la ciudad
	 */
	private String nombre;

	/**
	 * Cantidad de alertas de la ciudad
	 */
	private int cantidad;

	/**
	 * Longitud de la ciudad
	 */
	private double longitud;

	/**
	 * Latitud de la ciudad
	 */
	private double latitud;

	/**
	 * Riesgo de las alertas de la ciudad
	 */
	private int riesgo;

	/**
	 * Listado de alertas de la ciudad
	 */
	private ArrayList<Alerta> alertas;

	/**
	 * Constructor, rellena la ciudad y sus alertas a partir del XML
	 * 
	 * @param xml
	 * @param contexto
	 *            Contexto que ejecuta la funcion
	 */
	public ProvinciaAlertas(Node xml, Context contexto) {
		// id, cantidad and riesgo must be decimal integers, and longitud and latitud must parse as
		// doubles. A missing or malformed attribute throws and the province is not built. Each
		// child node becomes one Alerta, so only element children may appear.
		NamedNodeMap elemento;

		elemento = xml.getAttributes();

		this.setId(Integer.parseInt(elemento.getNamedItem("id").getNodeValue()));
		this.setNombre(elemento.getNamedItem("nombre").getNodeValue());

		// cantidad is copied from the attribute and is never checked against the number of child
		// alerts.
		this.setCantidad(Integer.parseInt(elemento.getNamedItem("cantidad").getNodeValue()));

		this.setLongitud(Double.parseDouble(elemento.getNamedItem("longitud").getNodeValue()));
		this.setLatitud(Double.parseDouble(elemento.getNamedItem("latitud").getNodeValue()));
		this.setRiesgo(Integer.parseInt(elemento.getNamedItem("riesgo").getNodeValue()));

		// The context may be null. AlertasCarga builds every province through Alertas(Node), which
		// passes null, and the activity attaches itself later through setContexto.
		this.setContexto(contexto);

		this.setAlertas(new ArrayList<Alerta>());
		Node alerta_hija;
		alerta_hija = xml.getFirstChild();

		while (alerta_hija != null) {
			this.setAlerta(new Alerta(alerta_hija));

			try {
				alerta_hija = alerta_hija.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				alerta_hija = null;
			}
		}

		alerta_hija = null;
		elemento = null;
		return;
	}

	/*
	 * Getters y Setter's
	 * 
	 */
	/**
	 * Devuelve el ID de la ciudad
	 * 
	 * @return ID de la ciudad
	 */
	public final int getId() {
		return id;
	}

	/**
	 * Cambia el ID de la ciudad
	 * 
	 * @param id
	 *            ID de la ciudad
	 */
	private final void setId(int id) {
		this.id = id;
		return;
	}

	/**
	 * Devuelve el nombre de la ciudad
	 * 
	 * @return Nombre de la ciudad
	 */
	public final String getNombre() {
		return nombre;
	}

	/**
	 * Cambia el nombre de la ciudad
	 * 
	 * @param nombre
	 *            Nombre de la ciudad
	 */
	private final void setNombre(String nombre) {
		this.nombre = nombre;
		return;
	}

	/**
	 * Devuelve la cantidad de alertas de la ciudad
	 * 
	 * @return Cantidad de alertas de la ciudad
	 */
	public final int getCantidad() {
		return cantidad;
	}

	/**
	 * Cambia la cantidad de alertas de la ciudad
	 * 
	 * @param cantidad
	 *            Cantidad de alertas de la ciudad
	 */
	private final void setCantidad(int cantidad) {
		this.cantidad = cantidad;
		return;
	}

	/**
	 * Devuelve la longitud de la ciudad
	 * 
	 * @return Longitud de la ciudad
	 */
	public final double getLongitud() {
		return longitud;
	}

	/**
	 * Cambia la longitud de la ciudad
	 * 
	 * @param longitud
	 *            Longitud de la ciudad
	 */
	private final void setLongitud(double longitud) {
		this.longitud = longitud;
		return;
	}

	/**
	 * Devuelve la latitud de la ciudad
	 * 
	 * @return Latitud de la ciudad
	 */
	public final double getLatitud() {
		return latitud;
	}

	/**
	 * Cambia la latitud de la ciudad
	 * 
	 * @param latitud
	 *            Latitud de la ciudad
	 */
	private final void setLatitud(double latitud) {
		this.latitud = latitud;
		return;
	}

	/**
	 * Devuelve el riesgo de la ciudad
	 * 
	 * @return Riesgo de la ciudad
	 */
	public final int getRiesgo() {
		return riesgo;
	}

	/**
	 * Cambia el riesgo de la ciudad
	 * 
	 * @param riesgo
	 *            Riesgo de la ciudad
	 */
	private final void setRiesgo(int riesgo) {
		this.riesgo = riesgo;
		return;
	}

	/**
	 * Devuelve el contexto actual
	 * 
	 * @return Contexto actual
	 */
	public final Context getContexto() {
		return contexto;
	}

	/**
	 * Cambia o asigna el contexto actual
	 * 
	 * @param contexto
	 *            Contexto actual
	 */
	public final void setContexto(Context contexto) {
		// Public, unlike the other setters, so the activity can attach itself to provinces that
		// were built without a context.
		this.contexto = contexto;
		return;
	}

	/**
	 * Devuelve las alertas de la ciudad
	 * 
	 * @return Alertas de la ciudad
	 */
	public final ArrayList<Alerta> getAlertas() {
		return alertas;
	}

	/**
	 * Devuelve una de las alertas la ciudad
	 * 
	 * @param alerta_id
	 *            ID de la alerta
	 * @return Alerta de la ciudad
	 */
	public final Alerta getAlerta(int alerta_id) {
		// Out-of-range ids, including negative ones, return null instead of throwing, so callers
		// must check the result.
		if ((alerta_id >= 0) && (alerta_id < alertas.size())) {
			return alertas.get(alerta_id);
		}

		return null;
	}

	/**
	 * Cambia las alertas de la ciudad
	 * 
	 * @param alertas
	 *            Alertas de la ciudad
	 */
	private final void setAlertas(ArrayList<Alerta> alertas) {
		this.alertas = alertas;
		return;
	}

	/**
	 * Añade una alerta a la ciudad
	 * 
	 * @param alerta
	 *            Alerta de la ciudad
	 */
	private final void setAlerta(Alerta alerta) {
		this.alertas.add(alerta);
		return;
	}
}
