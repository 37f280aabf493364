/*
 * Backs a list that mixes three kinds of rows: hourly forecasts (Hora), day headers (Dia), and ad
 * rows, which are any other entry and are used as an AdView. getItemViewType classifies each entry
 * by its runtime type. getView then inflates or reuses the matching layout and caches its child
 * views in a holder stored in the view's tag. recargar swaps the backing array and asks the list
 * to redraw. Localized strings and the temperature and speed units are read once in the
 * constructor, so a unit change is only seen by a newly built adapter.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.Publicidad;
import com.weltefen.utiles.Unidades;

import java.util.ArrayList;

public final class AdapterHora extends ArrayAdapter<Object> implements InterfaceAdaptadorDiaHora{
	
	/** 
	 * Tipos de Prediccion
	 */
	 
	private static final int layoutHora = R.layout.prediccion_hora;
	private static final int layoutTitulo = R.layout.titulo_bloque;
	
	/** 
	 * ELementos de la plantilla de Titulo
	 */

	private static final int textoFecha = R.id.fecha;
	private static final int textoHora = R.id.hora;
	private static final int textoDia = R.id.dia;
	/** 
	 * ELementos de la plantilla de Hora
	 */
	private static final int imagenSimbolo = R.id.simbolo;
	private static final int textoSensacion = R.id.sensacion;
	private static final int textoTemperatura = R.id.temperatura;
	private static final int imagenViento = R.id.simbolo_viento;
	private static final int textoViento = R.id.viento;
	private static final int textoPrecipitacion = R.id.precipitacion;
	private static final int textoHumedad = R.id.humedad;
	private static final int textoPresion = R.id.presion;
	private static final int textoCotaNieve = R.id.cota_nieve;
			
	/**
	 * Used to inflate rows and also cast to View.OnClickListener when the feels-like value is
	 * shown, so the context passed in must implement that interface.
	 */
	private final Context contexto; 
	
	private final String[] dias;
	private final String[] meses;
	private final String[] temperaturas;
	private final String plantilla_temperatura;
	private final String plantilla_Fecha;
	private final String hoy;
	private final String manana;
	/**
	 * Index into temperaturas for the unit symbol and the unit code passed to
	 * Unidades.Temperatura.convertir, so it must be a valid index of that array.
	 */
	private final int unidad_temperatura;
	private final int unidad_velocidad;

	/**
	 * Not final because recargar replaces it; getCount, getItemViewType and getView all read this
	 * array rather than the superclass's own list.
	 */
	private Object[] objetos;
	
	public AdapterHora(Context context, int textViewResourceId, Object[] objetos){
	    super(context, textViewResourceId, objetos);
	    this.contexto = context;
	    this.objetos = objetos;
	    Resources recursos = contexto.getResources();
	    this.dias = recursos.getStringArray(R.array.semana);
	    this.meses = recursos.getStringArray(R.array.meses);
	    this.temperaturas = recursos.getStringArray(R.array.temperatura_simbolo);
	    this.plantilla_temperatura = recursos.getString(R.string.widget_temperatura);
	    this.plantilla_Fecha = recursos.getString(R.string.fecha);
	    this.hoy = recursos.getString(R.string.hoy);
	    this.manana = recursos.getString(R.string.manana);
	    this.unidad_temperatura = Unidades.getUnidadTemperatura();
	    this.unidad_velocidad = Unidades.getUnidadVelocidad();

	}

	@Override
	public void recargar(ArrayList<Object> objetos) {
		// Copies the list into a fresh array, so later changes to the caller's list are not seen
		// until recargar is called again.
		this.objetos = objetos.toArray();
		this.notifyDataSetChanged();
		
	}

	@Override
	public int getViewTypeCount() {
	  // Three recycling pools, matching the values 0, 1 and 2 from getItemViewType, so a
	  // convertView handed to getView always comes from a row of the same type.
	  return 3;
	}

	@Override
	public int getCount() {
		return this.objetos.length;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Hora gives 0, Dia gives 1, anything else gives 2; type 2 is cast to AdView in getView,
		// so the array must hold only these three kinds.
		return (this.objetos[position] instanceof Hora)?0:(this.objetos[position] instanceof Dia)?1:2;
	}
	
	@Override
	public View getView(int position, View bloquePrincipal, ViewGroup parent) {

		ViewHolderTitulo holderTitulo;
		ViewHolderHora holderHora;
		final int tipo = this.getItemViewType(position);

		if (tipo == 0){
			Hora hora = (Hora) this.objetos[position];
			/**
			 * Visión de bloque.
			 * */
			if (bloquePrincipal == null){
				bloquePrincipal = View.inflate(contexto, layoutHora, null);
				holderHora = new ViewHolderHora();
				holderHora.textoHora = (TextView)bloquePrincipal.findViewById(textoHora);
				holderHora.imagenSimbolo = (ImageView)bloquePrincipal.findViewById(imagenSimbolo);
				holderHora.textoSensacion = (TextView)bloquePrincipal.findViewById(textoSensacion);
				holderHora.textoTemperatura = (TextView)bloquePrincipal.findViewById(textoTemperatura);
				holderHora.textoViento = (TextView)bloquePrincipal.findViewById(textoViento);
				holderHora.textoHumedad = (TextView)bloquePrincipal.findViewById(textoHumedad);
				holderHora.textoPresion = (TextView)bloquePrincipal.findViewById(textoPresion);
				holderHora.textoPrecipitacion = (TextView)bloquePrincipal.findViewById(textoPrecipitacion);
				holderHora.textoCotaNieve = (TextView)bloquePrincipal.findViewById(textoCotaNieve);
				holderHora.imagenViento = (FrameLayout)bloquePrincipal.findViewById(imagenViento);
			    bloquePrincipal.setTag(holderHora);
			}else {
				holderHora = (ViewHolderHora)bloquePrincipal.getTag();
			}
			// The symbol code selects a frame of the image's level-list drawable instead of
			// loading a separate image.
			holderHora.imagenSimbolo.setImageLevel(hora.getSimbolo());

			// When the setting is off the view is GONE, so it takes no space in the row.
			if (Configuracion.isMostrarSensacionTermica()){
				holderHora.textoSensacion.setText(String.format(this.plantilla_temperatura,
					Integer.toString((int)Unidades.Temperatura.convertir(hora.getSensacion(),this.unidad_temperatura)),
					this.temperaturas[this.unidad_temperatura]));
				holderHora.textoSensacion.setOnClickListener((View.OnClickListener)this.contexto);
				holderHora.textoSensacion.setVisibility(View.VISIBLE);
			} else {
				holderHora.textoSensacion.setVisibility(View.GONE);
			}
			
			// Parses the first two characters of the hour to drop a leading zero: an hour starting
			// with "07" is shown as "7h". Non-digit characters there throw NumberFormatException.
			holderHora.textoHora.setText(Integer.toString(Integer.parseInt(hora.getHora().substring(0, 2)))+"h");
			// The converted value is cast to int, truncating toward zero, then placed in the
			// template with the unit symbol picked by the same unit index.
			holderHora.textoTemperatura.setText(String.format(this.plantilla_temperatura,
					Integer.toString((int)Unidades.Temperatura.convertir(hora.getTemperatura(),this.unidad_temperatura)),
					this.temperaturas[this.unidad_temperatura]));
			holderHora.textoViento.setText(Integer.toString((int)Unidades.Velocidad.convertir(hora.getVelocidadViento(),this.unidad_velocidad)));
			holderHora.textoHumedad.setText(Integer.toString(hora.getHumedad())+"%");
			holderHora.textoPresion.setText(Integer.toString(hora.getPresion()));
			holderHora.textoPrecipitacion.setText(Float.toString(hora.getLluvia())+"mm");
			holderHora.textoCotaNieve.setText(Integer.toString(hora.getCotaNieve())+"m");
			// The wind direction is shown by setting the level of the frame's background drawable,
			// so that layout view needs a background.
			holderHora.imagenViento.getBackground().setLevel(hora.getSimboloViento());
		} else if (tipo == 1){
			Dia dia = (Dia) this.objetos[position];
			/**
			 * Titulo
			 * */
			if (bloquePrincipal == null){
				bloquePrincipal = View.inflate(this.contexto, layoutTitulo, null);
				holderTitulo = new ViewHolderTitulo();
				holderTitulo.textoDia = (TextView)bloquePrincipal.findViewById(textoDia);
				holderTitulo.textoFecha = (TextView)bloquePrincipal.findViewById(textoFecha);
				bloquePrincipal.setTag(holderTitulo);
			}else {
				holderTitulo = (ViewHolderTitulo)bloquePrincipal.getTag();
			}
		
			// Index 0 shows today's label, 1 tomorrow's, and any other value shows the weekday
			// name.
			switch (dia.getIndice()){
			case 0:
				holderTitulo.textoDia.setText(this.hoy);
				break;
			case 1:
				holderTitulo.textoDia.setText(this.manana);
				break;
			default:
				// getDiaSemana is one-based here: 1 reads dias[0].
				holderTitulo.textoDia.setText(this.dias[dia.getDiaSemana()-1]);
			}
			
			// Unlike the weekday, the month indexes meses directly, so getMes must be zero-based.
			holderTitulo.textoFecha.setText(String.format(this.plantilla_Fecha,dia.getDia(false),this.meses[dia.getMes()]));
		} else {
			// A new request is built and loadAd is called on every getView for this row, so each
			// rebind of the row reloads the ad.
			AdRequest adRequest = new AdRequest();
			if (Publicidad.isDebug()){
				adRequest.addTestDevice("YOUR_TEST_DEVICE_ID");
			}
			AdView adView = (AdView)this.objetos[position];
			adView.loadAd(adRequest);
			// The AdView itself becomes the row, and any recycled convertView is discarded.
			bloquePrincipal = adView;
		}
		return bloquePrincipal;
	}
	
	/**
	 * Almacena y recicla la informacion de un Dia.
	 * */
	private class ViewHolderTitulo {
		TextView textoFecha;
		TextView textoDia;
	}
	/**
	 * Almacena y recicla la informacion de una Hora.
	 * */
	private class ViewHolderHora {
		TextView textoHora;
		ImageView imagenSimbolo;
		TextView textoSensacion;
		TextView textoTemperatura;
		TextView textoViento;
		FrameLayout imagenViento;
		TextView textoHumedad;
		TextView textoPresion;
		TextView textoPrecipitacion;
		TextView textoCotaNieve;
	}
}
