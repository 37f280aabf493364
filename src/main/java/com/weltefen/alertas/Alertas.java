package com.weltefen.alertas;

import android.content.Context;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Clase que almacena un registro de la información de las alertas de un detrminado momento
 */
public final class Alertas {
	/**
	 * Almacena la cantidad total de alertas del dia
	 */
	private int cantidad;

	/**
	 * Almacena las provincias con sus alertas
	 */
	private ArrayList<ProvinciaAlertas> provincias;

	/**
	 * Almacena el contenido de las alertas de los proximos dias, una por pos y accesible desde estáticos
	 */
	private static ArrayList<Alertas> alertas = null;
	
	/**
	 * Constructor, usa la función construir()
	 * 
	 * @param xml
	 */
	public Alertas(Node xml) {
		this.construir(xml, null);
		return;
	}

	/**
	 * Constructor, usa la función construir()
	 * 
	 * @param xml
	 * @param contexto
	 *            Contexto que ejecuta la funcion
	 */
	public Alertas(Node xml, Context contexto) {
		this.construir(xml, contexto);
		return;
	}

	/**
	 * Rellena la información de XML con el registro de alertas
	 * 
	 * @param xml
	 * @param context
	 *            Contexto que ejecuta la funcion
	 */
	private void construir(Node xml, Context context) {
		// Builds one snapshot from a node whose "cantidad" attribute holds the total and whose
		// children are each one province. Every child is handed to ProvinciaAlertas, so the node
		// must hold only element children. A text node has no attributes and would fail there.
		String valor_interno;
		Node hijo;

		valor_interno = xml.getAttributes().getNamedItem("cantidad").getNodeValue();

		// A null attribute value counts as zero alerts.
		if (valor_interno == null) {
			valor_interno = "0";
		}

		this.setCantidad(Integer.parseInt(valor_interno));

		// A fresh list is created on each build, so provinces keep document order with the first
		// child at index 0.
		this.setProvincias(new ArrayList<ProvinciaAlertas>());

		hijo = xml.getFirstChild();

		while (hijo != null) {
			this.setProvincia(new ProvinciaAlertas(hijo, context));

			try {
				hijo = hijo.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				hijo = null;
			}
		}

		hijo = null;
		valor_interno = null;
		return;
	}

	/*
	 * Getter's y Setter's
	 */
	/**
	 * Devuelve la cantidad de alertas del momento
	 * 
	 * @return Cantidad de alertas del momento
	 */
	public final int getCantidad() {
		return cantidad;
	}

	/**
	 * Cambia la cantidad de alertas del momento
	 * 
	 * @param cantidad
	 *            Cantidad de alertas del momento
	 */
	private final void setCantidad(int cantidad) {
		this.cantidad = cantidad;
		return;
	}

	/**
	 * Devuelve el listado de ciudades, muchas de ellas con alertas
	 * 
	 * @return Listado de ciudades, muchas de ellas con alertas
	 */
	public final ArrayList<ProvinciaAlertas> getProvincias() {
		return provincias;
	}

	/**
	 * Devuelve una de las ciudades con alertas en concreto
	 * 
	 * @param provincia_id
	 *            Identificador de la ciudad del listado de 0 a (tamaño - 1)
	 * @return Ciudad con alertas solicitada
	 */
	public final ProvinciaAlertas getProvincia(int provincia_id) {
		// Throws IndexOutOfBoundsException outside 0..size-1, unlike ProvinciaAlertas.getAlerta,
		// which returns null.
		return provincias.get(provincia_id);
	}

	/**
	 * Cambia el listado de ciudades con alertas
	 * 
	 * @param provincias
	 *            Listado de ciudades con alertas
	 */
	private final void setProvincias(ArrayList<ProvinciaAlertas> provincias) {
		this.provincias = provincias;
		return;
	}

	/**
	 * Añade una nueva ciudad con alertas al listado
	 * 
	 * @param provincia
	 *            Ciudad con alertas
	 */
	private final void setProvincia(ProvinciaAlertas provincia) {
		this.provincias.add(provincia);
		return;
	}

	/**
	 * Shared cache of the last loaded snapshots, one per day. It is null until a load finishes,
	 * and callers get the list itself.
	 */
	public static final ArrayList<Alertas> getAlertas() {
		return alertas;
	}

	public static final void setAlertas(ArrayList<Alertas> alertas) {
		Alertas.alertas = alertas;
	}
}
