/*
 * Fills the forecast screen's list from a mixed array, picking each row's layout by the item's
 * runtime type. getView reads the item at the position and builds a new row each time: current
 * conditions from the place's first day, a day summary, the pin switch, or a ready ad view. Unit
 * codes, unit symbols and labels are read once in the constructor, so a later unit change shows
 * only in a new adapter. recargar replaces the array that getCount and getView read;
 * ArrayAdapter's own list is only set in the constructor.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.prediccion.Localidad;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.Publicidad;
import com.weltefen.utiles.Unidades;

import java.util.ArrayList;

/**
 * Adapter for the days list: the Localidad is the current conditions row, each Dia a day row whose
 * view id is -(index+1), the Boolean the pin row, and any other item an AdView shown as it is.
 */
public final class AdapterDia extends ArrayAdapter<Object> implements InterfaceAdaptadorDiaHora {

	private static final int layoutActual = R.layout.prediccion_actual;
	private static final int layoutFijar = R.layout.fijar_bloque;

	/**
	 * Also receives row clicks, feels-like clicks and pin toggles, so it must implement
	 * View.OnClickListener and CompoundButton.OnCheckedChangeListener.
	 */
	private final Context contexto;
	/**
	 * The resource id handed to ArrayAdapter, used here only as the layout of day rows.
	 */
	private final int layoutDia;
	private final Resources recursos;
	/**
	 * Weekday names, indexed by getDiaSemana() - 1.
	 */
	private final String[] dias;
	/**
	 * Month names, indexed by getMes() as it is.
	 */
	private final String[] meses;
	/**
	 * Unit symbols, indexed by the same unit code that is passed to the converters.
	 */
	private final String[] temperaturas;
	private final String[] velocidades;
	/**
	 * Format with two arguments: the number, then the unit symbol.
	 */
	private final String plantilla_temperatura;
	/**
	 * Read once here, so every row built by this adapter uses the same unit.
	 */
	private final int unidad_temperatura;
	private final int unidad_velocidad;
	/**
	 * Replaced as a whole by recargar; positions passed to getView index into it.
	 */
	private Object[] objetos;

	public AdapterDia(Context context, int textViewResourceId, Object[] objetos) {
		super(context, textViewResourceId, objetos);
		this.contexto = context;
		this.layoutDia = textViewResourceId;
		this.objetos = objetos;
		this.recursos = context.getResources();
		this.dias = recursos.getStringArray(R.array.semana);
		this.meses = recursos.getStringArray(R.array.meses);
		this.temperaturas = recursos.getStringArray(R.array.temperatura_simbolo);
		this.velocidades = recursos.getStringArray(R.array.velocidad_simbolo);
		this.plantilla_temperatura = recursos.getString(R.string.widget_temperatura);
		this.unidad_temperatura = Unidades.getUnidadTemperatura();
		this.unidad_velocidad = Unidades.getUnidadVelocidad();
	}

	@Override
	public void recargar(ArrayList<Object> objetos) {
		// toArray makes a new array, so later edits to the caller's list show only after another
		// recargar.
		this.objetos = objetos.toArray();
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.objetos.length;
	}

	/**
	 * Converts to the chosen unit, then the int cast cuts toward zero: 21.7 becomes "21" and -0.5
	 * becomes "0".
	 */
	private String temperatura(double grados) {
		return Integer.toString((int) Unidades.Temperatura.convertir(grados, this.unidad_temperatura));
	}

	/**
	 * The id must name a TextView inside the row, or the cast fails.
	 */
	private void texto(View bloque, int id, String texto) {
		((TextView) bloque.findViewById(id)).setText(texto);
	}

	@Override
	public View getView(int position, View bloquePrincipal, ViewGroup parent) {
		// Position is in 0 to getCount() - 1.
		Object objeto = this.objetos[position];
		View bloque;

		if (objeto instanceof Localidad) {
			Localidad localidad = (Localidad) objeto;
			// Inflated with no parent, so the row's root layout params come from the list.
			bloque = View.inflate(this.contexto, layoutActual, null);
			texto(bloque, R.id.localidad, localidad.getNombre());
			// Day 0 is the current one; with no day or no hours the row keeps only the place name.
			Dia dia = localidad.getPrediccion().getDia(0);
			if (dia != null && dia.getCantidadHoras() > 0) {
				// The hour of today that comes next, or the last one late in the day
				Hora hora = dia.buscarHora(Hora.horaActual());
				if (hora == null) hora = dia.buscarHoraAnterior(Hora.horaActual());
				((ImageView) bloque.findViewById(R.id.simbolo)).setImageLevel(hora.getSimbolo());
				// The description array is indexed by the symbol modulo 20, so symbol 23 reads
				// entry 3, the same as symbol 3.
				texto(bloque, R.id.simbolo_descripcion, recursos.getStringArray(R.array.descripcion_simbolo)[hora.getSimbolo() % 20]);
				texto(bloque, R.id.temperatura, temperatura(hora.getTemperatura()));
				texto(bloque, R.id.temperatura_simbolo, this.temperaturas[this.unidad_temperatura]);
				TextView sensacion = (TextView) bloque.findViewById(R.id.sensacion);
				// The feels-like line is shown and clickable only when the option is on.
				if (Configuracion.isMostrarSensacionTermica()) {
					sensacion.setText(String.format(this.plantilla_temperatura, temperatura(hora.getSensacion()),
							this.temperaturas[this.unidad_temperatura]));
					sensacion.setOnClickListener((View.OnClickListener) this.contexto);
				} else {
					// GONE takes the line out of the layout, so the row closes up without it.
					sensacion.setVisibility(View.GONE);
				}
				// Wind goes through the same convert-then-truncate step as temperature.
				texto(bloque, R.id.viento, Integer.toString((int) Unidades.Velocidad.convertir(hora.getVelocidadViento(), this.unidad_velocidad)));
				texto(bloque, R.id.viento_simbolo, this.velocidades[this.unidad_velocidad]);
				((ImageView) bloque.findViewById(R.id.simbolo_viento)).setImageLevel(hora.getSimboloViento());
				// These four format strings take the hour's raw values, with no unit conversion.
				texto(bloque, R.id.precipitacion, String.format(recursos.getString(R.string.lluvia_default), hora.getLluvia()));
				texto(bloque, R.id.presion, String.format(recursos.getString(R.string.presion_default), hora.getPresion()));
				texto(bloque, R.id.humedad, String.format(recursos.getString(R.string.humedad_default), hora.getHumedad()));
				texto(bloque, R.id.cota_nieve, String.format(recursos.getString(R.string.cota_nieve_default), hora.getCotaNieve()));
			}
		} else if (objeto instanceof Dia) {
			Dia dia = (Dia) objeto;
			bloque = View.inflate(this.contexto, this.layoutDia, null);
			// The negative id carries the day: index 0 gives -1 and index 3 gives -4, so the index
			// comes back as -id - 1.
			bloque.setId(-(dia.getIndice() + 1));
			bloque.setOnClickListener((View.OnClickListener) this.contexto);
			TextView nombre = (TextView) bloque.findViewById(R.id.dia);
			// Index 0 and 1 get their own labels; from index 2 the weekday name is used, e.g.
			// getDiaSemana() 3 reads dias[2].
			nombre.setText(dia.getIndice() == 0 ? recursos.getString(R.string.hoy)
					: dia.getIndice() == 1 ? recursos.getString(R.string.manana) : this.dias[dia.getDiaSemana() - 1]);
			// Weekdays 6 and 7 take the weekend colour, 1 to 5 the other.
			nombre.setTextColor(recursos.getColor(dia.getDiaSemana() > 5 ? R.color.texto_finde : R.color.texto_no_finde));
			texto(bloque, R.id.fecha, String.format(recursos.getString(R.string.fecha), dia.getDia(false), this.meses[dia.getMes()]));
			((ImageView) bloque.findViewById(R.id.simbolo)).setImageLevel(dia.getSimbolo(dia.getIndice() == 0));
			texto(bloque, R.id.maxima, temperatura(dia.getTemperaturaMaxima()));
			texto(bloque, R.id.maxima_simbolo, this.temperaturas[this.unidad_temperatura]);
			texto(bloque, R.id.minima, temperatura(dia.getTemperaturaMinima()));
			texto(bloque, R.id.minima_simbolo, this.temperaturas[this.unidad_temperatura]);
		} else if (objeto instanceof Boolean) {
			bloque = View.inflate(this.contexto, layoutFijar, null);
			CompoundButton fijar = (CompoundButton) bloque.findViewById(R.id.fijar);
			// The state is set before the listener, so showing the stored value does not fire a
			// toggle.
			fijar.setChecked((Boolean) objeto);
			fijar.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) this.contexto);
		} else {
			// Any item that is not a place, day or Boolean is cast to AdView; anything else throws
			// ClassCastException.
			AdRequest adRequest = new AdRequest();
			// In debug mode the request also names a test device.
			if (Publicidad.isDebug()) {
				adRequest.addTestDevice("YOUR_TEST_DEVICE_ID");
			}
			AdView adView = (AdView) objeto;
			// A new ad is requested every time this row is built.
			adView.loadAd(adRequest);
			// The AdView itself becomes the row, so the same item must not sit in two rows at
			// once.
			bloque = adView;
		}
		return bloque;
	}
}
