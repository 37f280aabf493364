/*
 * Runs a place search screen. Places come from a typed name or the GPS position; a remote service
 * returns matches, and the chosen one is added to the stored favorites, saved, made the default
 * and has its forecast checked. The forecast reports back through comprobada and recargada, which
 * close the shared progress dialog held in cargando and, on success, rebuild the list and open the
 * forecast tab. Each path that shows a progress dialog dismisses the previous one first, so
 * cargando holds at most one. In widget mode a tapped favorite is returned to the caller as the
 * result instead of being shown.
 */
package com.weltefen.controladores;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.weltefen.prediccion.BuscadorLocalidad;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.prediccion.Prediccion;
import com.weltefen.prediccion.PrediccionDelegate;
import com.weltefen.prediccion.ResultadoBuscador;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Notificaciones;
import com.weltefen.utiles.PeticionURL;
import com.weltefen.utiles.UbicacionGPS;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.w3c.dom.Node;

public abstract class ActivityPrincipalAbstract extends GoogleAnalyticsActivity implements View.OnClickListener, PrediccionDelegate {
	private static final int opcionGps = R.id.gps;
	private static final int opcionSetup = R.id.setup;
	private static final int opcionBorrar = R.id.borrar;
	
	private static final int botonBuscador = R.id.botonBuscador;
	private static final int editFalso = R.id.editFalso;
	private static final int textoBuscador = R.id.textoBuscador;
	private static final int lista = R.id.lista;

	private ArrayAdapter<Object> adaptador;
	
	private UbicacionGPSPrincipal gps;
	private Activity yo;
	private Resources recursos;
	private int pais;
	private ProgressDialog cargando;

	private String url_peticiones, url_compartir;
	private AlertDialog resultados = null;
	private boolean widget = false;
	private int idSeleccionado = 0;
	
	/**
	 * onClick creates it and keeps no reference. Results come back in procesoTerminado, which
	 * closes the spinner before offering the choices.
	 */
	private class BuscadorPrincipal extends BuscadorLocalidad {
		public BuscadorPrincipal(String texto)
				throws UnsupportedEncodingException {
			super(url_peticiones, texto, pais);
		}

		@Override
		public void procesoTerminado(CharSequence[] nombres, ResultadoBuscador[] ids) {
			// Clearing the field after dismissing matters: recargada treats a non-null cargando as
			// a pending user request and opens the forecast tab only then.
			if (cargando != null) {
				cargando.dismiss();
				cargando = null;
			}			
			mostrarResultados(nombres, ids);
		}
	}
	
	/**
	 * The constructor passes yo, so it must be built after onCreate assigns yo, as onCreate does.
	 */
	private class UbicacionGPSPrincipal extends UbicacionGPS {
		public UbicacionGPSPrincipal() {
			super(yo);
		}

		@Override
		protected void coordenadasCargadas(double latitud, double longitud) {
			// For example, latitud 40.5, longitud -3.5 and pais 1 append
			// "?tipo=4&lat=40.5&lon=-3.5&p=1&v=3" to url_peticiones.
			new BuscadorGPS().execute(
					url_peticiones
							    +"?tipo=4"
							+"&lat="+Double.toString(latitud)
							+"&lon="+Double.toString(longitud)
							  +"&p="+pais
							  +"&v=3");
		}
		
		/**
		 * The request and XML parsing run in doInBackground, off the UI thread; onPostExecute then
		 * runs on the UI thread, where dialogs and the list can be touched.
		 */
		private class BuscadorGPS extends AsyncTask<String, Void, Node> {												    
		    protected Node doInBackground(String... urls) {
		    	return PeticionURL.peticionXMLInterpretada(urls[0]); 
		    }
		    
			protected void onPostExecute(Node xml) {
				// Walks root, its first child, that node's next sibling, then that sibling's first
				// child, and reads only that last node as the result. If any step is missing,
				// nothing happens and no notice or dialog is shown.
				if (xml != null) {
					xml = xml.getFirstChild(); if (xml != null) {
					xml = xml.getNextSibling(); if (xml != null && xml.hasChildNodes()) {
					xml = xml.getFirstChild(); if (xml != null) {				
						ResultadoBuscador ids = new ResultadoBuscador(xml);
						
						SQLiteDatabase db = DB.iniciar(yo);
						Localidades.anadir(new Localidad(db, ids.getId(), ids.getNombre(), ids.getProvincia(),
								ids.getUrl(), 0, false, false, ids.getLongitud(), ids.getLatitud()), db);
						
						Notificaciones.corta(
								String.format(recursos.getString(R.string.ubicacion_detectada),
										ids.getNombre(), ids.getProvincia()),
								getApplicationContext());
						// No dialog is shown on a finishing activity, since it has no window to
						// attach to; cargando is then left null.
						if (cargando != null) {
							cargando.dismiss();
						}
						if (!yo.isFinishing()) {
							cargando = ProgressDialog
								.show(yo, "", recursos.getString(R.string.un_momento), true);
						} else {
							cargando = null;
						}
						
						// The place is read back from Localidades by id rather than using the new
						// object, so the stored instance is the one that gets the delegate and
						// becomes the default.
						Localidad localidad = Localidades.getId(ids.getId());
						Localidades.ordenar();

						if (localidad != null) {
							if (db != null) {
								Localidades.guardar(db);
								db.close();
							}
							
							Prediccion prediccion = localidad.getPrediccion();
							// The cast holds because this class implements PrediccionDelegate.
							// comprobar answers in comprobada, which may go on to recargar and
							// then recargada.
							prediccion.setDelegate((PrediccionDelegate) yo);
							Localidades.predeterminar(localidad, yo);
							prediccion.comprobar(url_peticiones);
						}
					} } }
				}
				super.onPostExecute(xml);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutBase());

		// With a null adapter, the first inicializar builds the adapter and binds the ListView;
		// later calls only reload it.
		adaptador = null;
		
		Bundle parametros = getIntent().getExtras();
		if (parametros != null) {
			// A missing "widget" extra reads as false, so a plain launch is not in widget mode.
			setWidget(parametros.getBoolean("widget"));
		}
		
		recursos = getResources();
		url_peticiones = recursos.getString(R.string.general_url_peticiones);
		url_compartir = recursos.getString(R.string.general_url_share);
		pais = recursos.getInteger(R.integer.general_pais);
		yo = this;
		cargando = null;
		gps = new UbicacionGPSPrincipal();
		
		findViewById(botonBuscador).setOnClickListener(this);
		findViewById(editFalso).requestFocus();
	}
	
	@Override
	protected void onResume() {
		// The share values are static in ActivityShareAbstract. Setting them on each resume makes
		// them follow this screen until another screen sets its own.
		ActivityShareAbstract.setShareAsunto(recursos.getString(R.string.share_tiempo));
		ActivityShareAbstract.setShareCuerpo(url_compartir);
		ActivityShareAbstract.setShareOrigen("buscador");
		
		// The delegate is set before the download so its callbacks reach this activity.
		// inicializar then shows what is stored right now.
		Localidades.delegarPrediccion(this);
		Localidades.descargarPrediccion(url_peticiones);
		inicializar();
		
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		// Stops location updates and closes the results dialog so neither outlives the visible
		// screen.
		gps.detener();
		
		if (resultados != null) {
			if (resultados.isShowing()) {
				resultados.closeOptionsMenu();
			}
			resultados.dismiss();
		}
		
		super.onStop();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps items from piling up each time the menu is prepared again.
		menu.clear();
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_principal, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		boolean consumido = true;

		if (item.getItemId() == opcionGps) {
			Notificaciones.corta(recursos.getString(R.string.buscando_gps), getApplicationContext());
			
			gps.ejecutar();
		} else if (item.getItemId() == opcionSetup) {
			mostrarSetup();
		} else {
			consumido = super.onOptionsItemSelected(item);
		}

		return consumido;
	}

	/**
	 * Rebuilds the favorites list. The reuse branch casts the adapter to
	 * InterfaceAdaptadorDiaHora, so AdapterFavorito must implement it. The static GPS flag is set
	 * before ejecutar, so the automatic location lookup runs once across all later calls.
	 */
	private void inicializar() {
		ArrayList<Object> elementos = favoritos();
		
		if (adaptador == null) {
			adaptador = new AdapterFavorito(this, getLayoutFavorito(), elementos.toArray(new Object [elementos.size()]));

			ListView list = (ListView) findViewById(lista);
			list.setDividerHeight(0);
			list.setAdapter(adaptador);
		} else {
			InterfaceAdaptadorDiaHora adaptadorDiaHora = (InterfaceAdaptadorDiaHora) adaptador;
			adaptadorDiaHora.recargar(elementos);
		}
		
		// A dialog that exists but is not showing is left in cargando.
		if (cargando != null) {
			if (cargando.isShowing()) {
				cargando.dismiss();
				cargando = null;
			}
		}
		
		if (!UbicacionGPS.isGpsCargado()) {
			UbicacionGPS.setGpsCargado(true);
			
			gps.ejecutar();
		}
	}
	
	/**
	 * Builds a flat list for the adapter, mixing Integer markers and Localidad rows: 1 before
	 * non-fixed places, 3 between the groups when both exist, and 2 before fixed places. Two
	 * non-fixed A and B plus fixed C give [1, A, B, 3, 2, C]. Only C gives [2, C]; only A and B
	 * give [1, A, B]; none gives an empty list.
	 */
	private ArrayList<Object> favoritos() {
		ArrayList<Object> obj = new ArrayList<Object>();
		int cantidad;		
		
		if ((cantidad = Localidades.cantidadNoFijas()) > 0) {
			obj.add(1);
			
			for (Localidad localidad : Localidades.getNoFijas()) {
				obj.add(localidad);
			}
			
			// cantidad is reused here. After this line it holds the number of fixed places, which
			// decides the block below.
			if ((cantidad = Localidades.cantidadFijas()) > 0) {
				obj.add(3);
			}
		} else {
			cantidad = Localidades.cantidadFijas();
		}
		
		if (cantidad > 0) {
			obj.add(2);
			
			for (Localidad localidad : Localidades.getFijas()) {
				obj.add(localidad);
			}
		} else {
			return obj;
		}
		
		return obj;
	}

	/**
	 * Handles either the search button or a favorite row. A row's view id is the negated place id,
	 * so view id -25 opens place 25. onCreateContextMenu relies on the same rule.
	 */
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == botonBuscador) {
			EditText textView = (EditText) findViewById(textoBuscador);
			String texto = textView.getText().toString();
	
			// Fewer than 3 characters, such as "ab", only shows a notice and sends no request.
			if (texto.length() < 3) {
				Notificaciones.corta(recursos.getString(R.string.minimo_letras), getApplicationContext());
			} else {
				Analytics.trackCustomVar(Analytics.BUSQUEDA_TIPO, Analytics.BUSQUEDA_NOMBRE, texto);
				
				InputMethodManager imm = (InputMethodManager)getSystemService(
					    Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
				
				if (cargando != null) {
					cargando.dismiss();
				}

				cargando = ProgressDialog.show(this, "",
						recursos.getString(R.string.buscando_localidad), true);
				
				// If the searcher cannot be built, the spinner just shown is closed and cleared so
				// it does not stay on screen.
				try {
					new BuscadorPrincipal(texto);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					
					cargando.dismiss();
					cargando = null;
				}
			}
		} else if (id < 0) {
			id = -id;
			
			// In widget mode the place id goes back to the caller under "localidad", and the
			// activity closes.
			if (!isWidget()) {
				mostrarPrediccion(id);
			} else {
		    	Intent intent = new Intent();
		    	intent.putExtra("localidad", id);
		    	setResult(RESULT_OK, intent);
		    	
				finish();
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Negated, as in onClick, to turn the row's view id back into the place id used by
		// onContextItemSelected.
		idSeleccionado = -v.getId();

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.contextual_favoritos, menu);

	    Localidad loc = Localidades.getId(idSeleccionado);
	    if (loc != null) {
		    if (loc.isFija()) {
		    	// Item id -1 is the fix/unfix toggle; onContextItemSelected matches on that value.
		    	menu.add(0, -1, 0, recursos.getString(R.string.quitar_fija));
		    } else {
		    	menu.add(0, -1, 0, recursos.getString(R.string.fijar));
		    }
	    }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumido = true;
		
		if (item.getItemId() == -1) {
			Localidad loc = Localidades.getId(idSeleccionado);
			// The list is re-sorted before rebuilding so the place moves into its new group.
			loc.establecerFija(!loc.isFija());

			Localidades.ordenar();
			
			inicializar();
		} else if (item.getItemId() == opcionBorrar) {
			// The first call passes false. When it returns false, the user is asked to confirm and
			// the call is repeated with true.
			if (Localidades.borrar(idSeleccionado, yo, false)) {
				inicializar();
			} else {			
				new AlertDialog.Builder(this)
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .setTitle(R.string.localidad_borrar_confirmar_titulo)
				        .setMessage(R.string.localidad_borrar_confirmar_mensaje)
				        .setPositiveButton(R.string.widget_aceptar, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) { 
				            	if (Localidades.borrar(idSeleccionado, yo, true)) {
				        			inicializar();			            	
				            	}
				            }
				        })
				        .setNegativeButton(R.string.widget_cancelar, null)
				        .show();
			}
		} else {
			consumido = false;
		}
		
		return consumido;
	}

	/**
	 * A reload started here ends in recargada. Because cargando is then set, recargada comes back
	 * to mostrarPrediccionEjecutar.
	 */
	private void mostrarPrediccion(int id) {
		InputMethodManager imm = (InputMethodManager)getSystemService(
			    Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(textoBuscador).getWindowToken(), 0);
		
		// A forecast with no good days counts as not loaded and triggers a reload. A place no
		// longer stored, or with no forecast, has none to show.
		Localidad localidad = Localidades.getId(id);
		if (localidad != null && localidad.getPrediccion() != null &&
				localidad.getPrediccion().cantidadDiasBuenos() > 0) {
			mostrarPrediccionEjecutar(localidad);
		} else if (localidad == null || localidad.getPrediccion() == null) {
			Notificaciones.corta(recursos.getString(R.string.error_prediccion), this);
		} else {
			if (cargando != null) {
				cargando.dismiss();
			}

			cargando = ProgressDialog.show(this, "",
					recursos.getString(R.string.cargando_localidad), true);

			// La recarga será delegada al PrediccionDelegate y posteriormente volverá aquí
			localidad.getPrediccion().recargar(this, url_peticiones);
		}
	}
	
	/**
	 * The place becomes the default before the check. The good-day count is tested again because
	 * recargada calls this after a reload that may still bring no good days.
	 */
	private void mostrarPrediccionEjecutar(Localidad localidad) {
		Localidades.predeterminar(localidad, this);

		if (localidad.getPrediccion() != null &&
				localidad.getPrediccion().cantidadDiasBuenos() > 0) {
	    	// The forecast tab shows the location just made default.
	    	ActivityTiempoAbstract.getYo().mostrarPestana(ActivityTiempoAbstract.PREDICCION_ID);
		} else {
			Notificaciones.corta(recursos.getString(R.string.error_prediccion), this);
		}
	}
	
	private void mostrarSetup() {
    	ActivityTiempoAbstract.getYo().mostrarSetup();
	}

	/**
	 * items and ids are parallel arrays, so the tapped index picks the matching result. The dialog
	 * is kept in resultados so onStop can close it. A null or empty list only shows a no-results
	 * notice.
	 */
	private void mostrarResultados(CharSequence[] items,
			final ResultadoBuscador[] ids) {
		if (items != null && items.length > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(recursos.getString(R.string.seleccione_una_localidad));
			builder.setItems(items,
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int indice) {
						if (cargando != null) {
							cargando.dismiss();
						}

						// This spinner stays up until comprobada or recargada dismisses it.
						cargando = ProgressDialog.show(yo, "", recursos
										.getString(R.string.cargando_localidad),
										true);
						
						SQLiteDatabase db = DB.iniciar(yo);
						Localidades.anadir(new Localidad(db,
										ids[indice].getId(),
										ids[indice].getNombre(),
										ids[indice].getProvincia(),
										ids[indice].getUrl(), 0, false, false,
										ids[indice].getLongitud(),
										ids[indice].getLatitud()), db);
						Localidades.ordenar();
						
						Localidad localidad = Localidades.getId(ids[indice].getId());
						if (localidad != null) {
							if (db != null) {
								Localidades.guardar(db);
								db.close();
							}
							
							Prediccion prediccion = localidad.getPrediccion();
							prediccion.setDelegate((PrediccionDelegate) yo);
							Localidades.predeterminar(localidad, yo);
							prediccion.comprobar(url_peticiones);
						}
					}
				});
			resultados = builder.create();
			resultados.show();
		} else {
			Notificaciones.corta(
					recursos.getString(R.string.sin_resultados),
					getApplicationContext());
		}
	}
	
	protected final int getLayoutBase() {
		return R.layout.buscador;
	}

	protected final int getLayoutFavorito() {
		return R.layout.favorito;
	}
	
	protected abstract Context getPackageContext();
	
    @Override
    protected final String getAnalyticsName() {
    	return Analytics.PAGINA_BUSCADOR;
    }

	public final boolean isWidget() {
		return widget;
	}

	public void setWidget(boolean widget) {
		this.widget = widget;
	}

	/**
	 * A successful check that found a new forecast reloads it and leaves the spinner up for
	 * recargada. Any other outcome closes the spinner here.
	 */
	public void comprobada(Prediccion prediccion, boolean exito, boolean nueva) {
		if (exito && nueva) {
			// La recarga será delegada al PrediccionDelegate y posteriormente volverá aquí
			prediccion.recargar(this, url_peticiones);
		} else {
			if (cargando != null) {
				cargando.dismiss();
				cargando = null;
			}
		}
	}

	/**
	 * Records whether a spinner was up before closing it. Only such a reload, and only outside
	 * widget mode, opens the forecast tab; a failed reload leaves the list untouched.
	 */
	public void recargada(Prediccion prediccion, boolean exito) {
		boolean estaba_cargando = cargando != null;
		
		if (estaba_cargando) {
			cargando.dismiss();
			cargando = null;
		}

		if (exito) {
			inicializar();

			if (estaba_cargando && !isWidget()) {
				mostrarPrediccionEjecutar(prediccion.getLocalidad());
			}
		}
	}

	protected abstract Class<?> getOpcionesActivity();
}
