package com.weltefen.utiles;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Contiene los métodos para trackear las pantallas y las acciones en Google Analytics.
 * 
 */
public final class Analytics {

  /**
   * En cada uno de estos elementos viene el código de la pantalla utilizado en las estadísticas de GA.
   */
  public static final String PAGINA_BUSCADOR = "/buscador";

  /**
   * Página.
   */
  public static final String PAGINA_DETALLE = "/detalle";

  /**
   * Página.
   */
  public static final String PAGINA_GRAFICA = "/grafica";

  /**
   * Página.
   */
  public static final String PAGINA_HOME = "/home";

  /**
   * Página.
   */
  public static final String PAGINA_PREDICCION = "/prediccion";

  /**
   * Página.
   */
  public static final String PAGINA_MAPAS = "/mapas";

  /**
   * Página.
   */
  public static final String PAGINA_SHARE = "/share";

  /**
   * Página.
   */
  public static final String PAGINA_WIDGET = "/nuevo_widget";

  /**
   * Página.
   */
  public static final String PAGINA_ALERTAS = "/alertas";

  /**
   * Página.
   */
  public static final String PAGINA_SETUP = "/setup";

  /**
   * En cada uno de estos elementos viene el nombre del evento en las estadísticas de GA.
   */
  public static final String LOCALIDAD_NOMBRE = "localidad";

  /**
   * Evento.
   */
  public static final String OPINAR_NOMBRE = "opinar";

  /**
   * Evento.
   */
  public static final String BUSQUEDA_NOMBRE = "busqueda";

  /**
   * Evento.
   */
  public static final String IDIOMA_NOMBRE = "idioma";

  /**
   * Evento.
   */
  public static final String WIDGET_NOMBRE = "widget";

  /**
   * Evento.
   */
  public static final String COMPARTIR_NOMBRE = "compartir";

  /**
   * Evento.
   */
  public static final String DETALLE_NOMBRE = "detalle";

  /**
   * Evento.
   */
  public static final String PUBLICIDAD_NOMBRE_HORA = "click_hora";

  /**
   * Evento.
   */
  public static final String PUBLICIDAD_NOMBRE_DIA = "click_dia";

  /**
   * Tipo de registro del evento.
   */
  public static final int COMPARTIR_TIPO = 2;

  /**
   * Tipo de registro del evento.
   */
  public static final int OPINAR_TIPO = 1;

  /**
   * Tipo de registro del evento.
   */
  public static final int BUSQUEDA_TIPO = 2;

  /**
   * Tipo de registro del evento.
   */
  public static final int IDIOMA_TIPO = 2;

  /**
   * Tipo de registro del evento.
   */
  public static final int WIDGET_TIPO = 1;

  /**
   * Tipo de registro del evento.
   */
  public static final int LOCALIDAD_TIPO = 1;

  /**
   * Tipo de registro del evento.
   */
  public static final int DETALLE_TIPO = 2;

  /**
   * Tipo de registro del evento.
   */
  public static final int PUBLICIDAD_TIPO = 3;

  /**
   * Si el trazado está desactivado.
   */
  private static final boolean desactivado = isDesactivado();

  /**
   * Instancia del tracker.
   */
  private static GoogleAnalyticsTracker instancia = null;

  /**
   * Cantida de veces que se ha llamado.
   */
  private static int cantidad = 0;

  /**
   * Si está desactivado. Para publicaciones.
   * 
   * @return true si lo está, false en otro caso.
   */
  private static final boolean isDesactivado() {
    // Tracking is off exactly when Configuracion.DEBUG is true, so debug builds never create a
    // tracker.
    return Configuracion.DEBUG;
  }

  /**
   * Si es Debug no se traza. Se puede utilizar en cualquier lado.
   * 
   * @param contexto
   * @param codigo_analytics
   * @param utilizar
   *          Si se debe trazar.
   */
  final public static void inicializar(final Context contexto, final String codigo_analytics, final boolean utilizar) {
    // Only a call made while no tracker exists builds one; each later call made while a tracker
    // exists adds one to the counter that cerrarSesion counts down.
    if (getInstancia() == null) {
      // A false utilizar, a debug build or an empty code leaves the tracker null, which makes
      // every track method a no-op; a null code throws NullPointerException here.
      if ((utilizar) && (!isDesactivado()) && (codigo_analytics.length() > 0)) {
        try {
          GoogleAnalyticsTracker instancia = GoogleAnalyticsTracker.getInstance();
          instancia.startNewSession(codigo_analytics, 1, contexto);
          setInstancia(instancia);
        } catch (Exception ex) {
          setInstancia(null);
        }
      } else {
        setInstancia(null);
      }
      // The counter restarts at one, this call, only on this branch; when tracking is off every
      // call lands here, so the count never grows.
      setCantidad(1);
    } else {
      incrementarCantidad();
    }
  }

  /**
   * Lanza un cerrar sesión.
   */
  final public static void cerrarSesion() {
    decrementarCantidad();
    // The session is stopped only when the counter is exactly zero after this decrement.
    if (getCantidad() == 0) {
      GoogleAnalyticsTracker instancia = getInstancia();
      if (instancia != null) {
        // Queued hits are sent before the session stops, and the tracker is cleared so the next
        // inicializar starts a new session.
        instancia.dispatch();
        instancia.stopSession();
        setInstancia(null);
      }
    }
  }

  /**
   * @return the instancia
   */
  public static final GoogleAnalyticsTracker getInstancia() {
    return instancia;
  }

  /**
   * @param instancia
   *          the instancia to set
   */
  public static final void setInstancia(final GoogleAnalyticsTracker instancia) {
    Analytics.instancia = instancia;
  }

  /**
   * Registra una variable y su valor.
   * 
   * @param tipo
   *          Tipo de registro.
   * @param nombre
   *          Nombre de la variable.
   * @param numero
   *          Valor.
   */
  public static final void trackCustomVar(final int tipo, final String nombre, final int numero) {
    trackCustomVar(tipo, nombre, Integer.toString(numero));
  }

  /**
   * Registra una variable y su valor.
   * 
   * @param tipo
   *          Tipo de registro.
   * @param nombre
   *          Nombre de la variable.
   * @param valor
   *          Valor.
   */
  public static final void trackCustomVar(final int tipo, final String nombre, final String valor) {
    GoogleAnalyticsTracker instancia = getInstancia();
    if (instancia != null) {
      // tipo is passed as the custom variable slot, so constants sharing a value, such as
      // COMPARTIR_TIPO and BUSQUEDA_TIPO (2), share a slot; the scope is always 2, session.
      instancia.setCustomVar(tipo, nombre, valor, 2);
      // Each hit is dispatched at once instead of waiting for a periodic dispatch.
      instancia.dispatch();
    }
  }

  /**
   * Traza una página.
   * 
   * @param pagina
   *          Página a trazar.
   */
  public static final void trackPagina(final String pagina) {
    GoogleAnalyticsTracker instancia = getInstancia();
    if (instancia != null) {
      instancia.trackPageView(pagina);
      instancia.dispatch();
    }
  }

  /**
   * Incrementa en uno la cantidad.
   */
  public static final void incrementarCantidad() {
    setCantidad(getCantidad() + 1);
  }

  /**
   * Decrementa en uno la cantidad.
   */
  public static final void decrementarCantidad() {
    setCantidad(getCantidad() - 1);
  }

  /**
   * @return the cantidad
   */
  public static final int getCantidad() {
    return cantidad;
  }

  /**
   * @param cantidad
   *          the cantidad to set
   */
  public static final void setCantidad(final int cantidad) {
    Analytics.cantidad = cantidad;
  }
}
