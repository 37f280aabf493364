package com.weltefen.alertas;

import java.io.Serializable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Clase que almacena la información de una alerta
 */
public final class Alerta implements Serializable {
	/**
	 * ID de la clase para su serialización
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Almacena el riesgo de la alerta
	 */
	private int riesgo;

	/**
	 * Almacena el tipo de fenómeno ocurrido
	 */
	private String fenomeno;

	/**
	 * Almacena el ambito en el que está ocurriendo el fenómeno
	 */
	private String ambito;

	/**
	 * Almacena la fecha y hora de inicio del fenómeno
	 */
	private String inicio;

	/**
	 * Almacena la fecha y hora de finaliación del fenómeno
	 */
	private String fin;

	/**
	 * Almacena la probabilidad de los efectos de la alerta
	 */
	private String probabilidad;

	/**
	 * Almacena el texto del comentario de la alerta
	 */
	private String comentario;

	/**
	 * Almacena la fecha y la hora de actualización de la alerta
	 */
	private String actualizacion;

	/**
	 * Constructor
	 * 
	 * @param xml
	 */
	public Alerta(Node xml) {
		// Reads every field from attributes of the given node, and child nodes are ignored. Every
		// attribute listed below must be present. getNamedItem returns null for a missing one, and
		// the chained getNodeValue call then throws NullPointerException.
		NamedNodeMap elemento;

		elemento = xml.getAttributes();

		// The setters are private and are called only here, so an Alerta never changes after it is
		// built.
		this.setFenomeno(elemento.getNamedItem("fenomeno").getNodeValue());
		// riesgo must be a decimal integer; any other text makes parseInt throw
		// NumberFormatException and no Alerta is built. The other attributes are kept as raw
		// strings, with no date or number parsing.
		this.setRiesgo(Integer.parseInt(elemento.getNamedItem("riesgo").getNodeValue()));
		this.setAmbito(elemento.getNamedItem("ambito").getNodeValue());
		// The start time comes from the attribute named "comienzo", not "inicio".
		this.setInicio(elemento.getNamedItem("comienzo").getNodeValue());
		this.setFin(elemento.getNamedItem("fin").getNodeValue());
		this.setProbabilidad(elemento.getNamedItem("probabilidad").getNodeValue());
		this.setComentario(elemento.getNamedItem("comentario").getNodeValue());
		this.setActualizacion(elemento.getNamedItem("actualizacion").getNodeValue());

		elemento = null;
		return;
	}

	/*
	 * Getter's y Setter's
	 */
	/**
	 * Devuelve el riesgo de la alerta
	 * 
	 * @return Riesgo de la alerta
	 */
	public final int getRiesgo() {
		return riesgo;
	}

	/**
	 * Cambia el riesgo de la alerta
	 * 
	 * @param riesgo
	 *            Riesgo de la alerta
	 */
	private void setRiesgo(int riesgo) {
		this.riesgo = riesgo;
		return;
	}

	/**
	 * Devuelve el ambito de la alerta
	 * 
	 * @return Ambito de la alerta
	 */
	public final String getAmbito() {
		return ambito;
	}

	/**
	 * Cambia el ambito de la alerta
	 * 
	 * @param ambito
	 *            Ambito de la alerta
	 */
	private void setAmbito(String ambito) {
		this.ambito = ambito;
		return;
	}

	/**
	 * Devuelve el momento en el que comienza la alerta
	 * 
	 * @return Momento en el que comienza la alerta
	 */
	public final String getInicio() {
		return inicio;
	}

	/**
	 * Cambia el momento en el que comienza la alerta
	 * 
	 * @param inicio
	 *            Momento en el que comienza la alerta
	 */
	private void setInicio(String inicio) {
		this.inicio = inicio;
		return;
	}

	/**
	 * Devuelve el momento en el que finaliza la alerta
	 * 
	 * @return Momento en el que finaliza la alerta
	 */
	public final String getFin() {
		return fin;
	}

	/**
	 * Cambia el momento en el que finaliza la alerta
	 * 
	 * @param fin
	 *            Momento en el que finaliza la alerta
	 */
	private void setFin(String fin) {
		this.fin = fin;
		return;
	}

	/**
	 * Devuelve la probabilidad de los efectos de la alerta
	 * 
	 * @return Probabilidad de los efectos de la alerta
	 */
	public final String getProbabilidad() {
		return probabilidad;
	}

	/**
	 * Cambia la probabilidad de los efectos de la alerta
	 * 
	 * @param probabilidad
	 *            Probabilidad de los efectos de la alerta
	 */
	private void setProbabilidad(String probabilidad) {
		this.probabilidad = probabilidad;
		return;
	}

	/**
	 * Devuelve el comentario de la alerta
	 * 
	 * @return Comentario de la alerta
	 */
	public final String getComentario() {
		return comentario;
	}

	/**
	 * Cambia el comentario de la alerta
	 * 
	 * @param comentario
	 *            Comentario de la alerta
	 */
	private void setComentario(String comentario) {
		this.comentario = comentario;
		return;
	}

	/**
	 * Devuelve la fecha y hora de la última actualización de la alerta
	 * 
	 * @return Fecha y hora de la última actualización de la alerta
	 */
	public final String getActualizacion() {
		return actualizacion;
	}

	/**
	 * Cambia la fecha y hora de la última actualización de la alerta
	 * 
	 * @param actualizacion
	 *            Fecha y hora de la última actualización de la alerta
	 */
	private void setActualizacion(String actualizacion) {
		this.actualizacion = actualizacion;
		return;
	}

	/**
	 * Devuelve el tipo de fenómeno de la alerta
	 * 
	 * @return Tipo de fenómeno de la alerta
	 */
	public final String getFenomeno() {
		return fenomeno;
	}

	/**
	 * Cambia el tipo de fenómeno de la alerta
	 * 
	 * @param fenomeno
	 *            Tipo de fenómeno de la alerta
	 */
	private void setFenomeno(String fenomeno) {
		this.fenomeno = fenomeno;
		return;
	}
}
