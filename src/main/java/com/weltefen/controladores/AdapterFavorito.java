/*
 * Fills the saved places list from a mixed array of Integer markers and Localidad items. Integer
 * items inflate a header or separator against the list; each place row gets its name, a negative
 * id, a click listener and a context menu, all handled by the activity passed as context. The
 * symbol and temperature show only when the stored forecast's first day is today and holds the
 * current hour; otherwise the symbol is hidden while keeping its space. recargar swaps the array
 * that getCount and getView read.
 */
package com.weltefen.controladores;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Prediccion;
import com.weltefen.utiles.Unidades;

import java.util.ArrayList;

/**
 * Adapter for the saved places list. Integer 1, 2 and 3 are the "últimas visitadas" header, the
 * "favoritas" header and the separator; a Localidad is a place row whose view id is minus the place
 * id, as onClick and onCreateContextMenu of the activity expect.
 */
public final class AdapterFavorito extends ArrayAdapter<Object> implements InterfaceAdaptadorDiaHora {

	private static final int layoutUltimas = R.layout.bloque_ultimas;
	private static final int layoutFavoritas = R.layout.bloque_favoritas;
	private static final int layoutSeparador = R.layout.bloque_separador;

	private static final int imagenSimbolo = R.id.simbolo;
	private static final int textoTemperatura = R.id.temperatura;
	private static final int textoLocalidad = R.id.localidad;

	/**
	 * Must be an Activity that implements View.OnClickListener, as getView casts it to both.
	 */
	private final Context contexto;
	/**
	 * The resource id handed to ArrayAdapter, used here as the layout of place rows.
	 */
	private final int layoutFavorito;
	/**
	 * Unit symbols, indexed by the unit code from Unidades.
	 */
	private final String[] temperaturas;
	private final String plantilla_temperatura;
	private Object[] objetos;

	public AdapterFavorito(Context context, int textViewResourceId, Object[] objetos) {
		super(context, textViewResourceId, objetos);
		this.contexto = context;
		this.layoutFavorito = textViewResourceId;
		this.objetos = objetos;
		this.temperaturas = context.getResources().getStringArray(R.array.temperatura_simbolo);
		this.plantilla_temperatura = context.getResources().getString(R.string.widget_temperatura);
	}

	@Override
	public void recargar(ArrayList<Object> objetos) {
		this.objetos = objetos.toArray();
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.objetos.length;
	}

	@Override
	public View getView(int position, View bloquePrincipal, ViewGroup parent) {
		Object objeto = this.objetos[position];

		if (objeto instanceof Integer) {
			// 1 gives the recent-places header, 2 the favourites header, any other value the
			// separator.
			int tipo = (Integer) objeto;
			// Inflated against the list, so each keeps its layout's height
			return LayoutInflater.from(this.contexto).inflate(tipo == 1 ? layoutUltimas : tipo == 2 ? layoutFavoritas : layoutSeparador, parent, false);
		}

		// Every item that is not an Integer must be a Localidad, or the cast throws.
		Localidad localidad = (Localidad) objeto;
		View fila = View.inflate(this.contexto, this.layoutFavorito, null);
		// Place 28079 gets id -28079, so the place id comes back as -id.
		fila.setId(-localidad.getId());
		fila.setOnClickListener((View.OnClickListener) this.contexto);
		((Activity) this.contexto).registerForContextMenu(fila);
		((TextView) fila.findViewById(textoLocalidad)).setText(localidad.getNombre());

		// Now's symbol and temperature, when the stored forecast has today's next hour
		Hora hora = null;
		Prediccion prediccion = localidad.getPrediccion();
		// Comparing the first day's normalized date with the current one keeps a forecast stored
		// on an earlier day from showing.
		if (prediccion != null && prediccion.getDia(0) != null && prediccion.getDia(0).getFechaNormalizada() == Dia.diaActual()) {
			hora = prediccion.getDia(0).buscarHora(Hora.horaActual());
		}
		ImageView simbolo = (ImageView) fila.findViewById(imagenSimbolo);
		TextView temperatura = (TextView) fila.findViewById(textoTemperatura);
		if (hora != null) {
			simbolo.setImageLevel(hora.getSimbolo());
			// The unit is read on every row, so this list follows the current setting.
			int unidad = Unidades.getUnidadTemperatura();
			temperatura.setText(String.format(this.plantilla_temperatura,
					Integer.toString((int) Unidades.Temperatura.convertir(hora.getTemperatura(), unidad)),
					this.temperaturas[unidad]));
		} else {
			// INVISIBLE rather than GONE keeps the row's layout the same as rows with a symbol.
			simbolo.setVisibility(View.INVISIBLE);
			temperatura.setText("");
		}
		return fila;
	}
}
