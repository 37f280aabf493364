/*
 * Keeps one home-screen widget, identified by widgetId, showing the forecast for its location:
 * today in detail plus three more days. The constructor finds which Localidad the widget is bound
 * to. Before that query it moves any old SharedPreferences binding into the SQLite widgets table.
 * actualizar sets the tap intent and asks the forecast to check itself. The PrediccionDelegate
 * callbacks comprobada and recargada then paint the days. Every paint call writes into the one
 * shared RemoteViews, controles, which is only shown when updateAppWidget pushes it. Subclasses
 * choose which activity a tap opens.
 */
package com.weltefen.controladores;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.LocalidadDelegate;
import com.weltefen.prediccion.Prediccion;
import com.weltefen.prediccion.PrediccionDelegate;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Unidades;
import com.weltefen.utiles.Unidades.Temperatura;
import com.weltefen.utiles.Unidades.Velocidad;

/**
 * Receives callbacks both from the Prediccion it asks to check (comprobada, recargada) and from a
 * Localidad marked as erroneous (actualizada).
 */
public abstract class ActualizarWidgetAbstract implements PrediccionDelegate, LocalidadDelegate {
	Context context;
	AppWidgetManager appWidgetManager;
	int widgetId;
	
	/**
	 * Built once in the constructor and reused, so values set by earlier paints stay until
	 * something overwrites them.
	 */
	RemoteViews controles;
	Localidad localidad;
	
	Resources res;
	/**
	 * Symbol suffixes, indexed by unidadTemperatura in every temperature string.
	 */
	String[] unidades;
	private final String url_peticiones;
	
	/**
	 * Read once in the constructor, so a unit change made later is not seen by an existing
	 * instance.
	 */
	int unidadTemperatura;
	int unidadVelocidad;
	
	/**
	 * View ids of the shared layout; the suffixes 1, 2 and 3 are tomorrow, the day after, and the
	 * day after that.
	 */
	private static final int layoutWidget = R.id.widget;
	private static final int textoLocalidad = R.id.localidad;
	private static final int textoDescripcion = R.id.descripcion;
	private static final int imagenSimboloActual = R.id.simbolo_actual;
	private static final int textoTemperatura = R.id.temperatura;
	private static final int imagenSimboloVientoActual = R.id.simbolo_viento_actual;
	private static final int textoViento = R.id.viento_actual;
	private static final int textoFecha = R.id.fecha;
	private static final int textoDia1 = R.id.dia1;
	private static final int textoMaxima1 = R.id.maxima1;
	private static final int textoMinima1 = R.id.minima1;
	private static final int imagenSimbolo1 = R.id.simbolo1;
	private static final int textoDia2 = R.id.dia2;
	private static final int textoMaxima2 = R.id.maxima2;
	private static final int textoMinima2 = R.id.minima2;
	private static final int imagenSimbolo2 = R.id.simbolo2;
	private static final int textoDia3 = R.id.dia3;
	private static final int textoMaxima3 = R.id.maxima3;
	private static final int textoMinima3 = R.id.minima3;
	private static final int imagenSimbolo3 = R.id.simbolo3;
	
	
	public ActualizarWidgetAbstract(Context _context, AppWidgetManager _appWidgetManager, int _widgetId) {
		context = _context;
		appWidgetManager = _appWidgetManager;
		widgetId = _widgetId;
		controles = new RemoteViews(context.getPackageName(), getLayoutBase());
		res = context.getResources();
		unidades = res.getStringArray(R.array.temperatura_simbolo);
		url_peticiones = res.getString(R.string.general_url_peticiones);
		
		// DB.iniciar may return null; in that case no lookup is done and the widget gets an empty
		// Localidad.
		SQLiteDatabase db = DB.iniciar(context);
        // Read before the null check so the units are set even when there is no database.
        unidadTemperatura = Unidades.getUnidadTemperatura();
        unidadVelocidad = Unidades.getUnidadVelocidad();
		if (db != null) {
			// Must run before the SELECT: it may write the widgets row that the query just below
			// then reads, and localidad from here is replaced by that row.
			actualizarWidgetAntiguo(db);
			Cursor resultados = db.rawQuery("SELECT localidad FROM widgets WHERE id=?",
					new String[] { Integer.toString(widgetId)});
			// Only the first matching row is used; with no row the widget has an empty Localidad.
			if (resultados.moveToFirst()) {
				localidad = new Localidad(db, resultados.getInt(resultados.getColumnIndex("localidad")));
				// A location flagged as erroneous is checked again against the request URL, and
				// actualizada receives the outcome.
				if (localidad.isErronea()) {
					localidad.setDelegate(this);
					localidad.comprobar(url_peticiones);
				}
			} else localidad = new Localidad();
			// Cursor and database are closed here; later methods open their own connection when
			// they need one.
			resultados.close();
			db.close();
		} else localidad = new Localidad();
	}
	
	/**
	 * Blanks all four day slots unless the location has a positive id and a forecast is available.
	 * If a forecast is available, painting is left to the callbacks, and the push at the end shows
	 * only the tap handler plus whatever controles already held.
	 */
	public final void actualizar() {
		if (localidad.getId() > 0) {
			Prediccion prediccion = localidad.getPrediccion();
			Intent intent = new Intent(context, getTiempoActivity());
			intent.putExtra("localidad_id", localidad.getId());
			// Using widgetId as request code keeps one PendingIntent per widget, and
			// FLAG_UPDATE_CURRENT refreshes its localidad_id extra when it already exists.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			controles.setOnClickPendingIntent(layoutWidget, pendingIntent);
			
			// Obtenemos los datos de la BD y los mostramos o los ponemos como vacíos
			if (prediccion == null) {
				// The forecast is loaded from the database only when the location does not already
				// hold one in memory.
				SQLiteDatabase db = DB.iniciar(context);
				if (db != null) {
					localidad.inicializarPrediccion(db);
					prediccion = localidad.getPrediccion();
					db.close();
				}
			}
			if (prediccion != null) {
				prediccion.setDelegate(this);
				// The result arrives through comprobada, which either reloads or repaints.
				prediccion.comprobar(url_peticiones);
			} else {
				resetearHoy();
				resetearManana();
				resetearPasadoManana();
				resetearPostPasadoManana();
			}
		} else {
			resetearHoy();
			resetearManana();
			resetearPasadoManana();
			resetearPostPasadoManana();
		}
		
		appWidgetManager.updateAppWidget(widgetId, controles);
	}

	
	// Método para migrar localidades de SharedPreferences a SQLite
	private void actualizarWidgetAntiguo(SQLiteDatabase db) {
		// Cargar datos de localidades de SharedPreferences (método antiguo)
		SharedPreferences prefs = context.getSharedPreferences("ficheroconfiguracion", Context.MODE_PRIVATE);
		// Old bindings are stored under keys such as widget_localidad_7_id for widget 7; an id of
		// 0 or a missing key means there is nothing to migrate.
		if (prefs.getInt("widget_localidad_" + Integer.toString(widgetId) + "_id", 0) > 0) {
			String base = "widget_localidad_" + Integer.toString(widgetId);
			localidad = new Localidad(db,
					prefs.getInt(base + "_id", 0),
					prefs.getString(base + "_nombre", ""),
					prefs.getString(base + "_provincia", ""),
					prefs.getString(base + "_url", ""),
					prefs.getInt(base + "_creacion", 0),
					false, false, 0, 0);

			// Borrar datos redundantes de SharedPreferences y guardar la asociación widget-localidad
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(base + "_id");
			editor.remove(base + "_nombre");
			editor.remove(base + "_provincia");
			editor.remove(base + "_url");
			editor.remove(base + "_xml");
			editor.remove(base + "_creacion");
			// commit writes synchronously; with the keys gone, this migration runs at most once
			// per widget.
			editor.commit();
			
			if (localidad.getId() > 0) {
				// When comprobarLocalidad returns false, the location data is requested from the
				// network.
				if (!localidad.comprobarLocalidad(db)) {
					localidad.comprobar(url_peticiones);
				}
				ContentValues valores = new ContentValues();
				valores.put("id", widgetId);
				valores.put("localidad", localidad.getId());
				// Writes the widget-to-location row that the constructor's SELECT reads.
				db.replace("widgets", null, valores);
			}
		}
	}
	
	/**
	 * Paints the current slot from the hour entry matching the current hour; if none matches,
	 * nothing here changes and the views keep their previous content.
	 */
	private void pintarActual(Dia dia) {
		// Obtenemos la hora actual
		int h = Hora.horaActual();
		Hora hora = dia.buscarHora(h);
		Hora anterior = dia.buscarHoraAnterior(h);
		if (hora != null) {
			// Pintar localidad
			String nombre = localidad.getNombre();
			// Names longer than 20 characters are cut to 20 plus "..."; otherwise the province is
			// added when name plus province stay under 20, e.g. 6 + 6 = 12 gives "Name
			// (Province)".
			if (nombre.length() > 20) {
				nombre = nombre.substring(0, 20) + "...";
			} else {
				String provincia = localidad.getProvincia();
				if (nombre.length() + provincia.length() < 20)
					 nombre += " (" + provincia + ")";
			}
			controles.setTextViewText(textoLocalidad, nombre);
			
			// Descripción
			String[] cadena = res.getStringArray(R.array.descripcion_simbolo);
			// The symbol is reduced modulo 20 to index the description array, so symbol 23 uses
			// entry 3.
			controles.setTextViewText(textoDescripcion, cadena[hora.getSimbolo() % 20]);
			
			// Imagen símbolo
			Drawable drawable = res.getDrawable(R.drawable.simbolo_widget_grande);
			// setLevel selects the child that the drawable resource maps to this level, getCurrent
			// returns it, and the cast requires that child to be a bitmap.
			drawable.setLevel(hora.getSimbolo());
			drawable = drawable.getCurrent();
			controles.setImageViewBitmap(imagenSimboloActual, ((BitmapDrawable)drawable).getBitmap());

			// Temperatura
			controles.setTextViewText(textoTemperatura, String.format(
					res.getString(R.string.widget_temperatura),
					Integer.toString((int)Temperatura.convertir(hora.getTemperatura(), unidadTemperatura)),
					unidades[unidadTemperatura]));
			
			// Imagen viento
	        drawable = res.getDrawable(R.drawable.viento_widget_grande);
			drawable.setLevel(hora.getSimboloViento());
			drawable = drawable.getCurrent();
			controles.setImageViewBitmap(imagenSimboloVientoActual, ((BitmapDrawable)drawable).getBitmap());

			// Velocidad del viento
			controles.setTextViewText(textoViento, Integer.toString((int)Velocidad.convertir(hora.getVelocidadViento(), unidadVelocidad)));
			
			// Pintar fecha
			cadena = res.getStringArray(R.array.semana_corta);
			String[] cadena2 = res.getStringArray(R.array.meses_cortos);
			// The time range uses the first two characters of each hour string: previous "06" and
			// current "12" give "06-12", and with no earlier entry the label is "00-12".
			nombre = hora.getHora().substring(0,2);
			if (anterior != null) {
				nombre = anterior.getHora().substring(0,2) + "-" + nombre;
			} else {
				nombre = "00-" + nombre;
			}			
			// getDiaSemana is used 1-based against the weekday array, getMes directly as an index
			// into the month array.
			controles.setTextViewText(textoFecha, String.format(res.getString(R.string.widget_fecha),
					cadena[dia.getDiaSemana() - 1],
					dia.getDia(), cadena2[dia.getMes()],
					nombre));
		}
	}
	
	private void pintarManana(Dia dia) {
		// Tomorrow always gets the fixed "tomorrow" label rather than a weekday name.
		controles.setTextViewText(textoDia1, res.getString(R.string.manana));
		controles.setTextViewText(textoMaxima1, String.format(
				res.getString(R.string.widget_temperatura),
				Integer.toString((int)Temperatura.convertir(dia.getTemperaturaMaxima(), unidadTemperatura)),
				unidades[unidadTemperatura]));
		controles.setTextViewText(textoMinima1, String.format(
				res.getString(R.string.widget_temperatura),
				Integer.toString((int)Temperatura.convertir(dia.getTemperaturaMinima(), unidadTemperatura)),
				unidades[unidadTemperatura]));
		
		Drawable drawable = res.getDrawable(R.drawable.simbolo_widget_pequeno);
		drawable.setLevel(dia.getSimbolo());
		drawable = drawable.getCurrent();
		controles.setImageViewBitmap(imagenSimbolo1, ((BitmapDrawable)drawable).getBitmap());
	}

	private void pintarPasadoManana(Dia dia) {
		// The later slots show the full weekday name, again with getDiaSemana treated as 1-based.
		String[] cadena = res.getStringArray(R.array.semana);
		controles.setTextViewText(textoDia2, cadena[dia.getDiaSemana() - 1]);
		controles.setTextViewText(textoMaxima2, String.format(
				res.getString(R.string.widget_temperatura),
				Integer.toString((int)Temperatura.convertir(dia.getTemperaturaMaxima(), unidadTemperatura)),
				unidades[unidadTemperatura]));
		controles.setTextViewText(textoMinima2, String.format(
				res.getString(R.string.widget_temperatura),
				Integer.toString((int)Temperatura.convertir(dia.getTemperaturaMinima(), unidadTemperatura)),
				unidades[unidadTemperatura]));
	
		Drawable drawable = res.getDrawable(R.drawable.simbolo_widget_pequeno);
		drawable.setLevel(dia.getSimbolo());
		drawable = drawable.getCurrent();
		controles.setImageViewBitmap(imagenSimbolo2, ((BitmapDrawable)drawable).getBitmap());
	}
	
	private void pintarPostPasadoManana(Dia dia) {
		String[] cadena = res.getStringArray(R.array.semana);
		controles.setTextViewText(textoDia3, cadena[dia.getDiaSemana() - 1]);
		controles.setTextViewText(textoMaxima3, String.format(
				res.getString(R.string.widget_temperatura),
				Integer.toString((int)Temperatura.convertir(dia.getTemperaturaMaxima(), unidadTemperatura)),
				unidades[unidadTemperatura]));
		controles.setTextViewText(textoMinima3, String.format(
				res.getString(R.string.widget_temperatura),
				Integer.toString((int)Temperatura.convertir(dia.getTemperaturaMinima(), unidadTemperatura)),
				unidades[unidadTemperatura]));
	
		Drawable drawable = res.getDrawable(R.drawable.simbolo_widget_pequeno);
		drawable.setLevel(dia.getSimbolo());
		drawable = drawable.getCurrent();
		controles.setImageViewBitmap(imagenSimbolo3, ((BitmapDrawable)drawable).getBitmap());
	}
	
	
	/**
	 * Only a successful check that reports new data triggers a reload; otherwise the current data
	 * is repainted. recargada never reads exito, so passing true changes nothing there.
	 */
	@Override
	public final void comprobada(Prediccion prediccion, boolean exito, boolean nueva) {
		if (exito && nueva)
			prediccion.recargar(context, url_peticiones);
		else recargada(prediccion, true);
	}

	/**
	 * Finds today's entry in the forecast, then fills the three following slots in order, blanking
	 * any slot whose day is missing, and pushes the result.
	 */
	@Override
	public void recargada(Prediccion prediccion, boolean exito) {
		// Borrar datos de la predicción anterior antes de pintar la nueva
		prediccion.limpiarPrediccion();
				
		// Pintar el día actual y los tres siguientes si hay datos
		Dia dia;
		int hoy = Dia.diaActual();
		int cantidad = prediccion.cantidadDias();
		int i = 0;
		
		// Buscar el primer día que haya que mostrar
		do {
			// Skips days dated before today; afterwards i is one past the index of dia. With five
			// days where index 2 is today, the loop stops with i = 3.
			dia = prediccion.getDia(i++);
		} while (i < cantidad && dia.getFechaNormalizada() < hoy);
		
		// If every day is past, dia is the last day and fails the equality, so everything is
		// blanked.
		if (i <= cantidad && dia.getFechaNormalizada() == hoy) {
			// Pintar actual
			pintarActual(dia);
			
			// Pintar mañana
			if (i < cantidad) {
				dia = prediccion.getDia(i);
				if (dia != null) {
					pintarManana(dia);
					// Pintar pasado mañana
					if (i < cantidad - 1) {
						dia = prediccion.getDia(i + 1);
						if (dia != null) {
							pintarPasadoManana(dia);
							// Pintar +2
							if (i < cantidad - 2) {
								dia = prediccion.getDia(i + 2);
								if (dia != null) {
									pintarPostPasadoManana(dia);
								} else resetearPostPasadoManana();
							} else resetearPostPasadoManana();
						} else {
							resetearPasadoManana();
							resetearPostPasadoManana();
						}
					} else {
						resetearPasadoManana();
						resetearPostPasadoManana();
					}
				} else {
					resetearManana();
					resetearPasadoManana();
					resetearPostPasadoManana();
				}
			} else {
				resetearManana();
				resetearPasadoManana();
				resetearPostPasadoManana();
			}
		} else {
			// No entry dated today: all four slots are blanked.
			resetearHoy();
			resetearManana();
			resetearPasadoManana();
			resetearPostPasadoManana();
		}
		
		appWidgetManager.updateAppWidget(widgetId, controles);
	}
	
	/**
	 * Blanks only the texts of the last slot; its symbol image keeps whatever it last showed, and
	 * the same holds for the other reset methods.
	 */
	private void resetearPostPasadoManana() {
		controles.setTextViewText(textoDia3, res.getString(R.string.widget_vacio));
		controles.setTextViewText(textoMaxima3, String.format(
				res.getString(R.string.widget_temperatura),
				res.getString(R.string.widget_vacio),
				unidades[unidadTemperatura]));
		controles.setTextViewText(textoMinima3, String.format(
				res.getString(R.string.widget_temperatura),
				res.getString(R.string.widget_vacio),
				unidades[unidadTemperatura]));
	}
	
	private void resetearPasadoManana() {
		controles.setTextViewText(textoDia2, res.getString(R.string.widget_vacio));
		controles.setTextViewText(textoMaxima2, String.format(
				res.getString(R.string.widget_temperatura),
				res.getString(R.string.widget_vacio),
				unidades[unidadTemperatura]));
		controles.setTextViewText(textoMinima2, String.format(
				res.getString(R.string.widget_temperatura),
				res.getString(R.string.widget_vacio),
				unidades[unidadTemperatura]));
	}
	
	private void resetearManana() {
		controles.setTextViewText(textoDia1, res.getString(R.string.widget_vacio));
		controles.setTextViewText(textoMaxima1, String.format(
				res.getString(R.string.widget_temperatura),
				res.getString(R.string.widget_vacio),
				unidades[unidadTemperatura]));
		controles.setTextViewText(textoMinima1, String.format(
				res.getString(R.string.widget_temperatura),
				res.getString(R.string.widget_vacio),
				unidades[unidadTemperatura]));
	}
	
	/**
	 * Unlike pintarActual, this shortens names longer than 11 characters, so a 15-character name
	 * becomes its first 11 plus "...".
	 */
	private void resetearHoy() {
		// Localidad
		if (localidad.getId() == 0) {
			controles.setTextViewText(textoLocalidad, res.getString(R.string.widget_vacio));
		} else {
			String nombre = localidad.getNombre();
			if (nombre.length() > 11) {
				nombre = nombre.substring(0, 11) + "...";
			} else {
				String provincia = localidad.getProvincia();
				if (nombre.length() + provincia.length() < 20)
					 nombre += " (" + provincia + ")";
			}
			controles.setTextViewText(textoLocalidad, nombre);
		}

		// Descripción
		controles.setTextViewText(textoDescripcion, res.getString(R.string.widget_cargando));

		// Temperatura
		controles.setTextViewText(textoTemperatura, String.format(
				res.getString(R.string.widget_temperatura),
				res.getString(R.string.widget_vacio),
				unidades[unidadTemperatura]));
		

		// Imagen viento
		Drawable drawable = res.getDrawable(R.drawable.viento_widget_grande);
		// Level 0 selects the wind image used for the empty state; the current-weather symbol is
		// left unchanged.
		drawable.setLevel(0);
		drawable = drawable.getCurrent();
		controles.setImageViewBitmap(imagenSimboloVientoActual, ((BitmapDrawable)drawable).getBitmap());

		// Velocidad del viento
		controles.setTextViewText(textoViento, res.getString(R.string.widget_vacio));
		
		// Pintar fecha
		controles.setTextViewText(textoFecha, res.getString(R.string.widget_vacio));
	}
	
	/**
	 * Devuelve el recurso layout que será usado por las clases
	 * derivadas
	 * @return layout
	 */
	protected final int getLayoutBase() {
		// Called from the constructor before any subclass state exists; being final, it always
		// yields this single layout.
		return R.layout.widget;
	}
	
	@Override
	public final void actualizada(Localidad localidad, boolean exito) {
		// Only a successful update is saved; a failure leaves the location as it was. The
		// parameter hides the field of the same name.
		if (exito) {
			localidad.guardar(context);
		}
	}
	
	
	/**
	 * Método que deben implementar las clases derivadas,
	 * para que la intención sepa qué activity debe lanzar
	 * @return clase de la activity a lanzar
	 */
	protected abstract Class<?> getTiempoActivity();
}
