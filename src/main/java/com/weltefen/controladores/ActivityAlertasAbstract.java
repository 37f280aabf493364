package com.weltefen.controladores;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.weltefen.alertas.Alertas;
import com.weltefen.alertas.AlertasCarga;
import com.weltefen.alertas.ProvinciaAlertas;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.Notificaciones;

import java.util.ArrayList;
import java.util.List;

/**
 * Map screen showing alerts for up to three days. The data comes from the static cache in Alertas
 * when it already holds three days; otherwise it is downloaded with CargarAlertas.
 */
public abstract class ActivityAlertasAbstract extends GoogleAnalyticsMapActivity implements View.OnClickListener {

	/**
	 * Mapa sobre el que están las marcas
	 */
	private MapView mapa;

	/**
	 * Controlador del mapa, para moverlo y fijar el zoom
	 */
	private MapController controlMapa;

	private CargarAlertas hiloAlertas;

	private ArrayList<Alertas> alertas;

	private ProgressDialog cargando;

	/**
	 * Primera coordenada para encontrar el área del zoom del mapa
	 */
	private Double longitud;

	/**
	 * Segunda coordenada para encontrar el área del zoom del mapa
	 */
	private Double latitud;

	/**
	 * Nivel de zoom del mapa
	 */
	private int zoom;

	/**
	 * Cantidad de días para lo que se piden las predicciones
	 */
	private int cantidad_dias;

	/**
	 * ID del pais a mostrar
	 */
	private int pais;

	/* Id's de las cosas */
	private static final int mapMapa = R.id.mapa;

	private static final int botonSetup = R.id.setup;
	private static final int botonHoy = R.id.hoy;
	private static final int botonManana = R.id.manana;
	private static final int botonPManana = R.id.pmanana;

	private String url_alertas_share;
	private String url_alertas;

	private Resources recursos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/** Recursos de la app */
		this.recursos = this.getResources();

		/** Variables generales */
		this.url_alertas = this.recursos.getString(R.string.general_url_alertas);
		this.url_alertas_share = this.recursos.getString(R.string.general_url_alertas_share);
		this.cantidad_dias = this.recursos.getInteger(R.integer.general_alertas_dias);
		// GeoPoint takes integer microdegrees, so these resources must already be in millionths of
		// a degree; for example, 40.4 degrees is stored as 40400000. The round trip through Double
		// keeps the integer value unchanged.
		this.longitud = (double) this.recursos.getInteger(R.integer.general_alertas_longitud);
		this.latitud = (double) this.recursos.getInteger(R.integer.general_alertas_latitud);
		this.zoom = this.recursos.getInteger(R.integer.general_alertas_zoom);
		this.pais = this.recursos.getInteger(R.integer.general_pais);

		// Pintamos la vista
		this.setContentView(this.getLayoutBase());

		// Obtenemos los datos
		this.alertas = Alertas.getAlertas();

		// A por el mapa
		this.mapa = (MapView) this.findViewById(mapMapa);

		// Mostramos los controles del mapa
		this.mapa.setBuiltInZoomControls(true);

		// Cogemos el control del mapa
		this.controlMapa = this.mapa.getController();

		// Generamos un zona donde hacer zoom
		GeoPoint loc = new GeoPoint(this.latitud.intValue(), this.longitud.intValue());

		// hacemos el zoom a la zona
		this.controlMapa.animateTo(loc);

		// ponemos el nivel de zoom
		this.controlMapa.setZoom(this.zoom);

		// The cache is reused only when it holds at least three days, the number inicializar
		// needs. With fewer entries everything is reloaded.
		if ((this.alertas != null) && (this.alertas.size() >= 3)) {
			this.hiloAlertas = null;
			this.cargando = null;

			this.inicializar();
		} else {
			// Cogemos los botones
			Button botonH;
			Button botonM;
			Button botonMM;

			// While loading, the day buttons show a count of 0; inicializar later replaces the
			// text with the real counts.
			botonH = (Button) this.findViewById(botonHoy);

			// Le ponemos un nombre coherente
			botonH.setText(this.recursos.getString(R.string.alertas_hoy, 0));

			if (cantidad_dias > 1) {
				botonM = (Button) this.findViewById(botonManana);
				// Le ponemos un nombre coherente
				botonM.setText(this.recursos.getString(R.string.alertas_manana, 0));

				if (cantidad_dias > 2) {
					botonMM = (Button) this.findViewById(botonPManana);

					// Le ponemos un nombre coherente
					botonMM.setText(this.recursos.getString(R.string.alertas_pmanana, 0));
				}
			}

			if (alertas == null) {
				this.alertas = new ArrayList<Alertas>();
			} else {
				// this.alertas is the list held by the static cache, so clear() also empties
				// Alertas.getAlertas() until the new load replaces it.
				this.alertas.clear();
			}

			// Ponemos los datos de carga
			this.cargando = ProgressDialog.show(this, "", this.recursos.getString(R.string.cargando_alertas), true);

			// Cargamos las alertas
			this.hiloAlertas = new CargarAlertas();
			// The country id goes in the query parameter p; for example, pais 1 gives url_alertas
			// + "?p=1".
			this.hiloAlertas.execute(this.url_alertas + "?p=" + this.pais);
			botonH = null;
			botonM = null;
			botonMM = null;
		}

		// Colocamos los listener de los botones

		// Hoy
		Button botonH = (Button) this.findViewById(botonHoy);
		botonH.setOnClickListener(this);

		// Otros
		Button botonM = (Button) this.findViewById(botonManana);

		// Buttons for days beyond cantidad_dias are hidden rather than left without a listener.
		// With one day, both the tomorrow and day-after buttons are hidden.
		if (cantidad_dias > 1) {
			// Mañana
			botonM.setOnClickListener(this);

			Button botonMM = (Button) this.findViewById(botonPManana);
			if (cantidad_dias > 2) {
				botonMM.setOnClickListener(this);
			} else {
				botonMM.setVisibility(View.GONE);
			}

			botonMM = null;
		} else {
			botonM.setVisibility(View.GONE);
			botonM = (Button) this.findViewById(botonPManana);
			botonM.setVisibility(View.GONE);
		}

		botonM = null;
		botonH = null;
		return;
	}

	/*
	 * Datos para compartir la sección de alertas
	 */
	@Override
	protected void onResume() {
		ActivityShareAbstract.setShareAsunto(this.recursos.getString(R.string.share_alertas));
		ActivityShareAbstract.setShareCuerpo(this.url_alertas_share);
		ActivityShareAbstract.setShareOrigen("alertas");

		super.onResume();
		return;
	}

	/*
	 * Volver a lanzar la carga que se canceló al salir
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.hiloAlertas != null) {
			this.cargando = ProgressDialog.show(this, "", this.recursos.getString(R.string.cargando_alertas), true);
			this.hiloAlertas = new CargarAlertas();
			this.hiloAlertas.execute(this.url_alertas + "?p=" + this.pais);
		}
		return;
	}

	/*
	 * Cancelar las tareas asincronas en caso de que no se detenga antes de salir de la aplicación
	 */
	@Override
	protected void onStop() {
		// A cancelled task never reaches onPostExecute, so it updates neither the cache nor this
		// activity; onRestart starts it again.
		if (this.hiloAlertas != null) {
			this.hiloAlertas.cancel(true);
		}

		if (this.cargando != null) {
			this.cargando.dismiss();
		}

		super.onStop();
		return;
	}

	/**
	 * Preparad el menu de Opciones de la app
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_prediccion_detalle, menu);

		return true;
	}

	/**
	 * Captura la opción del menu seleccionada
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;

		// Enviarlo hacia el método padre
		if (item.getItemId() == 0) {
			res = super.onOptionsItemSelected(item);
		}
		// Mostrar opciones
		else if (item.getItemId() == botonSetup) {
			this.mostrarSetup();
			res = true;
		} else {
			res = true;
		}

		return res;
	}

	/**
	 * Intenta mostrar las opciones/configuración (Setup)
	 */
	private void mostrarSetup() {
		ActivityTiempoAbstract.getYo().mostrarSetup();
		return;
	}

	/*
	 * Función llamada cuando pulsamos un botón
	 */
	@Override
	public void onClick(View vista) {
		int id;

		id = vista.getId();

		// Botón hoy: cojemos la posición 0
		if (id == botonHoy) {
			this.pintarMarcas(0);
		}
		// Botón mañana: cojemos la posición 1
		else if (id == botonManana) {
			this.pintarMarcas(1);
		} else if (id == botonPManana) {
			this.pintarMarcas(2);
		}

		return;
	}

	/**
	 * Asigna el contexto a las provincias de cada día, pone los textos de los botones y genera las marcas
	 */
	private void inicializar() {
		// Always fills three days, whatever cantidad_dias says. Contexts are attached here because
		// provinces loaded by AlertasCarga were built with a null context. With fewer than three
		// snapshots, including the empty list from a failed request, a connection error is shown
		// and the search tab is selected instead.
		if (this.alertas.size() >= 3) {
			Alertas alerta;
			ArrayList<ProvinciaAlertas> provincia;
			Button botonH;
			Button botonM;
			int i;
			int j;

			// Empezamos con el día de hoy
			alerta = this.alertas.get(0);
			provincia = alerta.getProvincias();
			j = provincia.size();

			for (i = 0; i < j; i++) {
				provincia.get(i).setContexto(this);
			}

			botonH = (Button) this.findViewById(botonHoy);
			// Le ponemos un nombre coherente
			botonH.setText(this.recursos.getString(R.string.alertas_hoy, alerta.getCantidad()));

			// Cogemos la predicción para mañana
			Alertas prediccionM = this.alertas.get(1);
			provincia = prediccionM.getProvincias();
			j = provincia.size();

			for (i = 0; i < j; i++) {
				provincia.get(i).setContexto(this);
			}

			botonM = (Button) this.findViewById(botonManana);

			// Le ponemos un nombre coherente
			botonM.setText(this.recursos.getString(R.string.alertas_manana, prediccionM.getCantidad()));

			// Cogemos la predicción para pasado mañana
			Alertas prediccionMM = this.alertas.get(2);
			provincia = prediccionMM.getProvincias();
			j = provincia.size();

			for (i = 0; i < j; i++) {
				provincia.get(i).setContexto(this);
			}

			botonM = (Button) this.findViewById(botonPManana);

			// Le ponemos un nombre coherente
			botonM.setText(this.recursos.getString(R.string.alertas_pmanana, prediccionMM.getCantidad()));

			// Ponemos las marcas del citado día
			this.pintarMarcas(0);

			prediccionM = null;
			prediccionMM = null;
			alerta = null;
			provincia = null;
			botonH = null;
		}
		// Error
		else {
			// Avisar de error de conexión
			Notificaciones.corta(this.recursos.getString(R.string.error_conexion), this.getApplicationContext());

			// Poner las opciones
			ActivityTiempoAbstract.getYo().mostrarPestana(ActivityTiempoAbstract.BUSCADOR_ID);
		}

		return;
	}

	/**
	 * Pinta las marcas de las alertas en el mapa
	 */
	private void pintarMarcas(int dia) {
		// A day index with no data leaves the map unchanged. Otherwise the previous markers are
		// removed first, so only the chosen day is shown.
		if (this.alertas.size() > dia) {
			Alertas alerta;
			int i;
			int j;
			ProvinciaAlertas provincia;
			MarcaMapaAbstract capa;

			alerta = this.alertas.get(dia);
			j = alerta.getProvincias().size();

			List<Overlay> capas = this.mapa.getOverlays();
			capas.clear();
			for (i = 0; i < j; i++) {
				// Cargamos los datos para poder trabajar
				provincia = alerta.getProvincia(i);

				capa = getMarcaMapa(provincia);

				// Añadimos la capa al mapa
				capas.add(capa);
			}

			capas = null;

			// Refrescamos el mapa
			this.mapa.postInvalidate();

			alerta = null;
			capa = null;
			provincia = null;

		}

		return;
	}

	protected abstract MarcaMapaAbstract getMarcaMapa(ProvinciaAlertas provincia);

	protected abstract Class<?> getOpcionesActivity();

	protected abstract Context getPackageContext();

	@Override
	protected final String getAnalyticsName(){
		return Analytics.PAGINA_ALERTAS;
	}

	protected final int getLayoutBase() {
		return R.layout.alertas;
	}

	/**
	 * Hilo a parte de la interfaz en la que se cargan los datos en XML que se han de traducir a un clase
	 * 
	 */
	private class CargarAlertas extends AlertasCarga {
		// Función ejecutada al cargar el resultado de la llamada
		@Override
		protected void finalizacion(ArrayList<Alertas> alerta) {
			// This is the same list that onPostExecute has just stored in the static cache,
			// replacing the one onCreate may have cleared.
			ActivityAlertasAbstract.this.alertas = alerta;

			ActivityAlertasAbstract.this.inicializar();
			// Quitar el dialogo de carga
			ActivityAlertasAbstract.this.cargando.dismiss();
			ActivityAlertasAbstract.this.hiloAlertas = null;

			alerta = null;

			return;
		}
	}
}
