package com.weltefen.prediccion;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Resultado del Buscador.
 * 
 */
public final class ResultadoBuscador {

  /**
   * ID de la Localidad.
   */
  private int id;

  /**
   * Nombre de la Localidad mostrado.
   */
  private String nombre;

  /**
   * Provincia.
   */
  private String provincia;

  /**
   * Url de la Localidad.
   */
  private String url;

  /**
   * Longitud de la Localidad.
   */
  private double longitud;

  /**
   * Latitud de la Localidad.
   */
  private double latitud;

  /**
   * ConstructorParamétrico.
   * 
   * @param xml
   *          El trozo de XML que corresponde a un resultado.
   */
  public ResultadoBuscador(final Node xml) {
    super();
    // Every one of the six attributes must be present: a missing one makes getNamedItem return
    // null and the following call throw NullPointerException.
    final NamedNodeMap atributos = xml.getAttributes();
    // id must be a decimal integer, and longitud and latitud decimal numbers with a dot, such as
    // "-3.70"; a comma or an empty value throws NumberFormatException.
    setId(Integer.parseInt(atributos.getNamedItem("id").getNodeValue()));
    setNombre(atributos.getNamedItem("nombre").getNodeValue());
    setProvincia(atributos.getNamedItem("provincia").getNodeValue());
    setUrl(atributos.getNamedItem("url").getNodeValue());
    setLongitud(Double.parseDouble(atributos.getNamedItem("longitud").getNodeValue()));
    setLatitud(Double.parseDouble(atributos.getNamedItem("latitud").getNodeValue()));
  }

  /**
   * @return the id
   */
  public final int getId() {
    return id;
  }

  /**
   * @param id
   *          the id to set
   */
  private void setId(int id) {
    this.id = id;
  }

  /**
   * @return the nombre
   */
  public final String getNombre() {
    return nombre;
  }

  /**
   * @return the nombre Maquetado
   */
  public final String getNombreMaquetado() {
    // No space is added before the parenthesis: nombre "Toledo" and provincia "Toledo" give
    // "Toledo(Toledo)".
    return nombre + "(" + provincia + ")";
  }

  /**
   * @param nombre
   *          the nombre to set
   */
  private void setNombre(String nombre) {
    this.nombre = nombre;
  }

  /**
   * @return the provincia
   */
  public final String getProvincia() {
    return provincia;
  }

  /**
   * @param provincia
   *          the provincia to set
   */
  private void setProvincia(String provincia) {
    this.provincia = provincia;
  }

  /**
   * @return the url
   */
  public final String getUrl() {
    return url;
  }

  /**
   * @param url
   *          the url to set
   */
  private void setUrl(String url) {
    this.url = url;
  }

  /**
   * @return the longitud
   */
  public final double getLongitud() {
    return longitud;
  }

  /**
   * @param longitud
   *          the longitud to set
   */
  private void setLongitud(double longitud) {
    this.longitud = longitud;
  }

  /**
   * @return the latitud
   */
  public final double getLatitud() {
    return latitud;
  }

  /**
   * @param latitud
   *          the latitud to set
   */
  private void setLatitud(double latitud) {
    this.latitud = latitud;
  }
}
