/*
 * Shows the weather forecast of the default locality in one of three views: a list of days, a list
 * of hours reached by tapping a day block, or a graph used when graphs are enabled and the screen
 * is not in portrait. onResume picks the locality and calls recargar, which makes this activity
 * the delegate of its Prediccion, starts a check task and builds the matching view at once. The
 * delegate callbacks comprobada and recargada then chain a full reload and a rebuild of that view.
 * The detalle flag, the two adapters and the banner pool are shared by all these paths, and the
 * lists mix Dia, Hora, Localidad, Boolean and AdView rows placed by the block positions that
 * Publicidad returns.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.prediccion.Prediccion;
import com.weltefen.prediccion.PrediccionDelegate;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.Notificaciones;
import com.weltefen.utiles.Publicidad;
import com.weltefen.utiles.Unidades;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ActivityPrediccionAbstract extends GoogleAnalyticsActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, PrediccionDelegate
{
	/**
	 * View and menu ids are held as constants so that onClick, onCheckedChanged and the graph code
	 * compare and look up views through one set of names.
	 */
	private static final int	botonSetup				= R.id.setup;
	private static final int	toggleFijar				= R.id.fijar;
	private static final int	switcher				= R.id.switcher;
	private static final int	lista_dias				= R.id.lista_dias;
	private static final int	lista_horas				= R.id.lista_horas;
	private static final int	textViewLocalidad		= R.id.localidad;
	private static final int	layoutGrafica			= R.id.grafica;
	private static final int	textoLocalidad			= R.id.localidad_horas;
	private static final int	textoSensacion			= R.id.sensacion;
	private static final int	botonVolver				= R.id.volver;
	private static final int	textViewFecha			= R.id.fecha;
	private static final int	textViewHora			= R.id.hora;
	private static final int	layoutDias				= R.id.dias;
	private static final int	imagenViento			= R.id.simbolo_viento;
	private static final int	textVelocidad			= R.id.velocidad;
	private static final int	textoTemperatura		= R.id.temperatura;
	private static final int	textoLluvia				= R.id.lluvia;
	private static final int	layoutGViento			= R.id.gviento;
	private static final int	layoutGLluvia			= R.id.glluvia;

	/**
	 * Both adapters stay null until their list is first built, and later builds only reload them;
	 * inicializarGrafica sets them back to null because its setContentView drops the lists they
	 * were attached to.
	 */
	private ArrayAdapter<Object>				adaptador_dia;
	private ArrayAdapter<Object>				adaptador_hora;
	/**
	 * True while the hour list is showing; it is saved in the bundle so that a recreated activity
	 * returns to the same view.
	 */
	private boolean										detalle;
	private TimerTask									actualizacion_pantalla	= null;
	private Timer											t								= new Timer();
	private Localidad										localidad				= null;
	/**
	 * Holds only the latest task from comprobar or recargar, so onDestroy cancels that one alone.
	 */
	private AsyncTask<String, Void, Boolean>	proceso					= null;
	/**
	 * Banner pool shared by both lists: even indices belong to the day screen and odd indices to
	 * the hour screen, and every entry is destroyed in onDestroy.
	 */
	private ArrayList<AdView> adView;
	private String url_peticiones;
	private boolean usar_ad;
	private String ad_id;
	private Resources recursos;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getLayoutBase());

		adView=new ArrayList<AdView>();
		adaptador_dia = null;
		adaptador_hora = null;

		// A fresh start always opens on the day list; a recreated activity takes its flag from the
		// saved state.
		if (savedInstanceState != null)
		{
			setDetalle(savedInstanceState.getBoolean("detalle"));
		}
		else
		{
			setDetalle(false);
		}
		
		// Obtenesmos el valor de la URL para las peticiones y la configuracion de la publicidad
		recursos=getResources();
		url_peticiones = recursos.getString(R.string.general_url_peticiones);
		usar_ad = recursos.getBoolean(R.bool.general_admob_utilizar);
		ad_id = recursos.getString(R.string.general_admob_id);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Stored before super so that the key sits in the same bundle that onCreate and
		// onRestoreInstanceState read.
		outState.putBoolean("detalle", isDetalle());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		setDetalle(savedInstanceState.getBoolean("detalle"));
	}

	@Override
	protected void onResume()
	{
		// The locality is read again on every resume, so a change of the default locality made
		// elsewhere shows up here; the view is rebuilt before super.onResume runs.
		setLocalidad(Localidades.predeterminada(this));
		Publicidad.getInstancia(this).actualizar(url_peticiones);
		recargar();
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		if (proceso != null)
		{
			proceso.cancel(true);
		}

		for(AdView av: this.adView)
		{
			av.destroy();
		}
		
		// The screen refresh task, its timer and the fetch task are stopped before the activity
		// goes away, and the banners are destroyed.
		if (actualizacion_pantalla != null)
		{
			actualizacion_pantalla.cancel();
		}

		t.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is cleared first, because this method runs each time the menu is prepared and
		// inflating again would duplicate the items.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_prediccion, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean	resultado	= true;

		// An item id of 0 goes to the superclass, the setup id opens the setup screen, and any
		// other id is reported as handled with no action.
		if (item.getItemId() == 0)
		{
			resultado = super.onOptionsItemSelected(item);
		}
		else if (item.getItemId() == botonSetup)
		{
			mostrarSetup();
		}

		return resultado;
	}

	private void setLocalidad(Localidad localidad)
	{
		this.localidad = localidad;
	}

	private final Localidad getLocalidad()
	{
		return this.localidad;
	}

	public void onClick(View vista)
	{
		int id = vista.getId();

		// The back button in the hour view returns to the days with the reverse pair of
		// animations, just as onBackPressed does.
		if (id == botonVolver)
		{
			Analytics.trackPagina(getAnalyticsName());
			EasyTracker.getTracker().trackView("Prediccion");
			// Al pulsar el boton de volver, se deshace el efecto creado al pulsar un dia de la vista de dias
			setDetalle(false);
			ViewSwitcher switche = (ViewSwitcher) findViewById(switcher);
			switche.setInAnimation(this, R.anim.dias_in);
			switche.setOutAnimation(this, R.anim.horas_out);
			switche.showPrevious();
		}
		else if (id == textoSensacion)
		{
			Notificaciones.corta(getResources().getString(R.string.hint_sensacion), this);
		}
		else if (id<0)
		{
			// View ids below zero mark day blocks, and -id-1 turns them into a zero-based day
			// index: id -1 gives day 0 and id -3 gives day 2.
			id=-id-1;
			Analytics.trackCustomVar(Analytics.DETALLE_TIPO, Analytics.DETALLE_NOMBRE, id);
			Analytics.trackPagina(Analytics.PAGINA_DETALLE);
			EasyTracker.getTracker().trackView("Detalle Horas");
			// Al pulsar un bloque, se crea el efecto de traslacion y se muestra la vista de horas
			inicializarHoras(id);
			ViewSwitcher switche = (ViewSwitcher) findViewById(switcher);
			switche.setInAnimation(this, R.anim.horas_in);
			switche.setOutAnimation(this, R.anim.dias_out);
			switche.showNext();
		}
	}

	@Override
	public void onBackPressed()
	{
		// While hours are showing, back returns to the day list instead of closing the activity.
		if (isDetalle())
		{
			Analytics.trackPagina(getAnalyticsName());
			EasyTracker.getTracker().trackView("Prediccion");
			setDetalle(false);
			ViewSwitcher switche = (ViewSwitcher) findViewById(switcher);
			switche.setInAnimation(this, R.anim.dias_in);
			switche.setOutAnimation(this, R.anim.horas_out);
			switche.showPrevious();
		}
		else
		{
			finish();
		}
	}

	private void inicializarDias()
	{
		// This clears detalle, so a caller that wants the hour view must call inicializarHoras
		// after this method and not before it.
		setDetalle(false);

		ArrayList<Object> obj = dias();

		// Si es la primera vez, se crea el adaptador
		if (adaptador_dia == null)
		{
			// The adapter takes an array snapshot of the rows; later calls reload it through
			// InterfaceAdaptadorDiaHora, so AdapterDia must implement that interface for the cast
			// below to work.
			adaptador_dia = new AdapterDia(this, this.getLayoutPrediccionDia(), obj.toArray(new Object[obj.size()]));

			// Se asocia al adaptador a la vista de los dias
			ListView lista = (ListView) findViewById(lista_dias);

			// When the current layout has no day list, the adapter is still kept, and later calls
			// only reload it.
			if(lista!=null)
			{
				lista.setDividerHeight(0);
				lista.setAdapter(adaptador_dia);
	
				// Outside portrait, the list starts scrolled to its second row.
				if (recursos.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
				{
					lista.setSelection(1);
				}
			}
		}
		else
		{
			@SuppressWarnings("unchecked")
			InterfaceAdaptadorDiaHora adapt = (InterfaceAdaptadorDiaHora) adaptador_dia;
			adapt.recargar(obj);
		}
	}

	private ArrayList<Object> dias()
	{
		Prediccion prediccion = getLocalidad().getPrediccion();

		// The forecast is cleaned before it is counted, so cantidadDias and getDia see the same
		// data.
		prediccion.limpiarPrediccion();
		int cantidad = prediccion.cantidadDias();
		int publicidad_i=0;
		Publicidad publicidad = Publicidad.getInstancia(this);
		ArrayList<Object> obj = new ArrayList<Object>();
		// Row order is: optional banner, the Localidad, optional banner, each Dia with banners
		// between them, optional banner, the Boolean fixed flag, optional banner. When usar_ad is
		// false, no banners are added at all.
		if(usar_ad && publicidad.isDiasActualAntes())
		{
			obj.add(getPublicidad(0, publicidad_i));
			publicidad_i++;
		}
		obj.add(getLocalidad());
		
		if(usar_ad && publicidad.isDiasActualDespues())
		{
			obj.add(getPublicidad(0, publicidad_i));
			publicidad_i++;
		}
		ArrayList<Integer> listado=publicidad.getDiasBloques();
		int tamano=listado.size();
		int publis=0;
		
		for (int i = 0; i < cantidad; i++)
		{
			Dia d = prediccion.getDia(i);
			d.setIndice(i);
			obj.add(d);
			
			// A banner follows day i when i+1 equals the next unused block entry, so the list must
			// be ascending. For example, blocks [2,4] with 5 days put banners after day indices 1
			// and 3; an entry that is never matched stops all later day-screen banners.
			if(usar_ad && publis<tamano && (i+1)==listado.get(publis))
			{
				obj.add(getPublicidad(0, publicidad_i));
				publicidad_i++;
				publis++;
			}
		}

		if(usar_ad && publicidad.isDiasOperacionesAntes())
		{
			obj.add(getPublicidad(0, publicidad_i));
			publicidad_i++;
		}
		obj.add(getLocalidad().isFija());
		if(usar_ad && publicidad.isDiasOperacionesDespues())
		{
			obj.add(getPublicidad(0, publicidad_i));
			publicidad_i++;
		}
		
		return obj;
	}

	private void inicializarHoras(int dia)
	{
		setDetalle(true);

		ArrayList<Object> obj = horas();

		// Se calcula el valor donde se deberia situar la lista, en funcion del parametro que hemos indicado
		// para determinar el dia que ha de ser mostrado.
		int salto=0;
		
		// salto ends up as the list position of the dia-th Dia, counting every row in front of it.
		// For example, with rows [banner, Dia0, Hora, Hora, Dia1] and dia 1, salto is 4. A dia of
		// 0 keeps salto at 0, the very top, so any leading banner stays visible.
		if(dia>0)
		{
			int cantidad = obj.size();
			int j = -1;
			for(int i=0; i<cantidad; i++)
			{
				if(j<dia)
				{
					if(obj.get(i) instanceof Dia)
					{
						j++;
						if(j<dia)
						{
							salto++;
						}
					}
					else
					{
						salto++;
					}
				}
				else
				{
					break;
				}
			}
		}

		// Mostramos el nombre de la localidad de la que se muestran las horas
		String nombre = localidad.getNombre();

		// Outside landscape, names longer than 20 characters are cut to 18 characters plus "...",
		// so a 25-character name becomes 21 characters.
		if ((nombre.length() > 20) && (recursos.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE))
		{
			nombre = nombre.substring(0, 18) + "...";
		}

		TextView texto = (TextView) findViewById(textoLocalidad);
		texto.setText(nombre);

		if (adaptador_hora == null)
		{
			// The back button listener is set only once, together with the first creation of the
			// hour adapter.
			findViewById(botonVolver).setOnClickListener(this);
			adaptador_hora = new AdapterHora(this, this.getLayoutPrediccionHora(), obj.toArray(new Object[obj.size()]));
			ListView lista = (ListView) findViewById(lista_horas);
			lista.setDividerHeight(0);
			lista.setAdapter(adaptador_hora);
			lista.setSelection(salto);
		}
		else
		{
			@SuppressWarnings("unchecked")
			InterfaceAdaptadorDiaHora adapt = (InterfaceAdaptadorDiaHora) adaptador_hora;
			adapt.recargar(obj);
			ListView lista = (ListView) findViewById(lista_horas);
			lista.setSelection(salto);
		}
	}
	
	private ArrayList<Object> horas()
	{
		// This uses the no-argument getInstancia, after onResume has already called the Context
		// form.
		Publicidad publicidad = Publicidad.getInstancia();
		Prediccion p = localidad.getPrediccion();
		p.limpiarPrediccion();
		ArrayList<Object> obj = new ArrayList<Object>();
		int publicidad_i=0;
		
		// Añadimos el primer banner, si procede
		ArrayList<Integer> listado=publicidad.getDiasHorasBloques();
		int tamano=listado.size();
		// A leading 0 in the hour block list puts a banner above the first day.
		if(usar_ad && tamano>0 && listado.get(0)==0)
		{
			obj.add(getPublicidad(1, publicidad_i));
			publicidad_i++;
		}
		
		// The leading 0 entry, when its banner was added, is already used
		int publis=publicidad_i;
		
		// Repasamos cada alguna de las horas y las añadimos a la lista
		for (int i = 0; i < p.cantidadDias(); i++)
		{
			Dia d = p.getDia(i);
			d.setIndice(i);
			obj.add(d);
			int cantidad = d.getCantidadHoras();

			for (int j = 0; j < cantidad; j++)
			{
				Hora h = d.getHora(j);

				// Stale hours are left out, but their Dia row is still added even when all of its
				// hours are stale.
				if (!h.isAnticuada())
				{
					obj.add(h);
				}
			}
			
			// This uses the same matching rule as the day list: the banner goes after day i when
			// i+1 equals the next unused block entry.
			if(usar_ad && publis<tamano && (i+1)==listado.get(publis))
			{
				obj.add(getPublicidad(1, publicidad_i));
				publicidad_i++;
				publis++;
			}
		}
		
		// If any block entries were never matched, exactly one banner is appended at the end. For
		// example, blocks [0,2,9] with 5 days give a banner at the top, one after day index 1 and
		// one at the end.
		if(usar_ad && publis<tamano)
		{
			obj.add(getPublicidad(1, publicidad_i));
			publicidad_i++;
			publis++;
		}
		
		return obj;
	}

	@SuppressWarnings("deprecation")
	private void inicializarGrafica()
	{
		// This swaps the whole layout, so the list views and their adapters no longer exist
		// afterwards.
		setContentView(this.getLayoutBaseGrafica());

		adaptador_dia = null;
		adaptador_hora = null;

		Localidad loc = getLocalidad();
		Prediccion pred = loc.getPrediccion();

		pred.limpiarPrediccion();

		// Only good days are counted here, and getDiaBueno may return null, in which case that day
		// gets no block.
		int cantidad = pred.cantidadDiasBuenos();

		String dias[] = recursos.getStringArray(R.array.semana);
		String dias2[] = recursos.getStringArray(R.array.semana_corta);
		String meses[] = recursos.getStringArray(R.array.meses);
		String meses2[] = recursos.getStringArray(R.array.meses_cortos);

		int unidadTemperatura = Unidades.getUnidadTemperatura();
		int unidadVelocidad = Unidades.getUnidadVelocidad();
		String unidades[] = recursos.getStringArray(R.array.temperatura_simbolo);

		// Se almacenan los valores de temperatura, viento y lluvia de cada hora
		ArrayList<Double> temperaturas = new ArrayList<Double>();
		ArrayList<Integer> vientos = new ArrayList<Integer>();
		ArrayList<Float> lluvias = new ArrayList<Float>();

		TextView etiqueta = (TextView) findViewById(textViewLocalidad);
		etiqueta.setText(loc.getNombre());

		LinearLayout bloque = (LinearLayout) findViewById(layoutGrafica);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);

		// Se cargan los datos de los dias con prevision
		LinearLayout bloqueDias;
		LinearLayout bloqueHoras;
		TextView etiqueta1;
		TextView etiqueta2;
		TextView etiqueta3;
		TextView etiqueta4;
		TextView etiqueta5;
		String formater;

		for (int i = 0; i < cantidad; i++)
		{
			Dia d = pred.getDiaBueno(i);

			if (d != null)
			{
				int cantidad2 = d.getCantidadHorasUtiles();
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				bloqueDias = (LinearLayout) inflater.inflate(this.getLayoutGraficaDias(), null);
				bloqueDias.setLayoutParams(params);
				bloque.addView(bloqueDias);

				// Se muestra el nombre del dia
				etiqueta1 = (TextView) bloqueDias.findViewById(textViewFecha);
				formater = recursos.getString(R.string.grafica_fecha);

				// The date label depends on the number of useful hours: more than 5 uses full day
				// and month names, 4 or 5 uses short names, and 3 or fewer uses grafica_fecha2.
				// getDiaSemana is taken as 1-based and getMes as a 0-based index into the month
				// arrays.
				if (cantidad2 > 5)
				{
					formater = String.format(formater, dias[d.getDiaSemana() - 1], d.getDia(), meses[d.getMes()]);
				}
				else if (cantidad2 > 3)
				{
					formater = String.format(formater, dias2[d.getDiaSemana() - 1], d.getDia(), meses2[d.getMes()]);
				}
				else
				{
					formater = String.format(recursos.getString(R.string.grafica_fecha2), d.getDia(true),
							d.getMes(true));
				}

				etiqueta1.setText(formater);
				// From here, cantidad2 counts all of the day's hours, and the stale ones are
				// filtered one by one below.
				cantidad2 = d.getCantidadHoras();

				bloqueDias = (LinearLayout) bloqueDias.findViewById(layoutDias);

				// Se cargan los datos datos por horas dentro de cada dia
				for (int j = 0; j < cantidad2; j++)
				{
					Hora h = d.getHora(j);

					if (!h.isAnticuada())
					{
						bloqueHoras = (LinearLayout) inflater.inflate(this.getLayoutGraficaHoras(), null);
						bloqueHoras.setLayoutParams(params);
						bloqueDias.addView(bloqueHoras);

						etiqueta2 = (TextView) bloqueHoras.findViewById(textViewHora);
						// The first two characters of the hour are parsed as a number, so "07"
						// becomes "7h".
						etiqueta2.setText(Integer.toString(Integer.parseInt(h.getHora().substring(0, 2))) + "h");

						// Se muestra el icono del viento
						ImageView imagen;
						imagen = (ImageView) bloqueHoras.findViewById(imagenViento);
						imagen.setImageLevel(h.getSimboloViento());

						// Se muestra la velocidad del viento
						etiqueta3 = (TextView) bloqueHoras.findViewById(textVelocidad);
						etiqueta3.setText(Integer.toString((int) Unidades.Velocidad.convertir(h.getVelocidadViento(),
								unidadVelocidad)));
						// The three value lists receive one entry per inflated hour view and in
						// the same order; the index k in the posted runnable depends on this
						// match. The wind values stored are the raw ones, not the converted ones.
						vientos.add(h.getVelocidadViento());

						// Se muestra la temperatura
						etiqueta4 = (TextView) bloqueHoras.findViewById(textoTemperatura);
						// The drawable above the temperature text, at compound index 1, takes its
						// level from the weather symbol.
						Drawable fondo = etiqueta4.getCompoundDrawables()[1];

						fondo.setLevel(h.getSimbolo());
						etiqueta4.setText(String.format(recursos.getString(R.string.widget_temperatura), Integer
								.toString((int) Unidades.Temperatura.convertir(h.getTemperatura(), unidadTemperatura)),
								unidades[unidadTemperatura]));
						temperaturas.add(h.getTemperaturaDecimal());

						// Se muestra la sensacion termica
						etiqueta5 = (TextView) bloqueHoras.findViewById(textoSensacion);

						// The feels-like value and its click hint appear only when enabled;
						// otherwise the view is GONE, but it still receives padding later.
						if (Configuracion.isMostrarSensacionTermica())
						{
							etiqueta5.setText(String.format(recursos.getString(R.string.widget_temperatura), Integer
									.toString((int) Unidades.Temperatura.convertir(h.getSensacion(), unidadTemperatura)),
									unidades[unidadTemperatura]));
							etiqueta5.setOnClickListener(this);
						}
						else
						{
							etiqueta5.setVisibility(View.GONE);
						}

						// Se muestra la cantidad de lluvia
						etiqueta5 = (TextView) bloqueHoras.findViewById(textoLluvia);
						etiqueta5.setText(String.format(recursos.getString(R.string.lluvia_default), h.getLluvia()));
						lluvias.add(h.getLluvia());
					}
				}
			}
		}

		// Se configura el listener para que se ejecute cuando termine de pintarse la vista y se dibuje el grafico
		bloque.post(new Runnable()
		{
			public void run()
			{
				LinearLayout bloque = (LinearLayout) findViewById(layoutGrafica);
				Prediccion pred = localidad.getPrediccion();
				float maximo = (float) pred.temperaturaMayor();
				float minimo = (float) pred.temperaturaMenor();
				float vmaximo = pred.vientoMaximo();
				float lmaximo = pred.lluviaMaxima();

				// Se calcula la relacion para termica, viento y lluvia
				int y1 = (int) (bloque.getTop() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
						recursos.getDisplayMetrics()));
				int y2 = (int) (bloque.getHeight() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 95,
						recursos.getDisplayMetrics()));
				int alto = y2 - y1;

				float relacion;

				// relacion is pixels per degree, for example an alto of 200 px with a range of 15
				// to 25 degrees gives 20. When the maximum equals the minimum, relacion is 1,
				// which avoids a division by zero.
				if (maximo > minimo)
				{
					relacion = alto / (maximo - minimo);
				}
				else if (minimo > maximo)
				{
					relacion = alto / (minimo - maximo);
				}
				else
				{
					relacion = 1;
				}

				// The wind and rain limits use alto reduced by 26dp, while the temperature padding
				// below still uses the full y2-y1.
				alto -= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, recursos.getDisplayMetrics());

				int alto_2 = alto >> 1;
				// alto >> 4 is alto divided by 16 and rounded down, so an alto of 320 gives 20,
				// and alto_2 gives 160.
				int alto_8 = alto >> 4;
				float vrelacion;

				// If the maximum wind is below alto_2, each wind value is its own Y scale factor;
				// otherwise the factors are scaled so that the maximum wind gets alto_2.
				if (vmaximo < alto_2)
				{
					vrelacion = 1;
				}
				else
				{
					vrelacion = alto_2 / vmaximo;
				}

				float lrelacion;

				// Rain below alto_8 is magnified eight times; for example, with alto_8 at 20, 5 mm
				// gives a factor of -40 below. Rain below alto_2 is used as it is, and larger rain
				// is scaled so that the maximum gets alto_2.
				if (lmaximo < alto_8)
				{
					lrelacion = 8;
				}
				else if (lmaximo < alto_2)
				{
					lrelacion = 1;
				}
				else
				{
					lrelacion = alto_2 / lmaximo;
				}

				TextView texto;
				LinearLayout barra;
				LinearLayout bloqueDias;

				// Every child of the graph layout is treated as a day block that holds a dias
				// layout.
				int cantidad = bloque.getChildCount();
				int k = 0;
				int cantidad2;

				ScaleAnimation animacion;

				// Se ponen en su posicion los datos de la temperatura, viento y lluvia de cada dia
				for (int i = 0; i < cantidad; i++)
				{
					bloqueDias = (LinearLayout) bloque.getChildAt(i).findViewById(layoutDias);
					cantidad2 = bloqueDias.getChildCount();

					for (int j = 0; j < cantidad2; j++)
					{
						View v = bloqueDias.getChildAt(j);

						/*
						 * 	Aplicamos a la vista correspondiente (texto) el paddingTop exactamente la misma altura que la que vamos
						 * «sumergiendo» la vista.
						 */
						texto = (TextView) v.findViewById(textoTemperatura);
						// The padding is y2-y1 minus (temperature - minimum) * relacion, so the
						// coldest hour sits lowest. For example, with y2-y1 at 200, relacion at 20
						// and 20 degrees against a minimum of 15, the padding is 100.
						texto.setPadding(0, y2 - y1 - (int) ((temperaturas.get(k) - minimo) * relacion), 0, 0);
						texto = (TextView) v.findViewById(textoSensacion);
						// Damos el mismo desplazamiento a la sensación térmica
						texto.setPadding(0, y2 - y1 - (int) ((temperaturas.get(k) - minimo) * relacion), 0, 0);

						/*
						 * 	En la barra de viento, creamos la animación «in» con un factor de escala en el eje Y
							de igual altura que la que vamos sumergiendo la vista, con el offset de
							comienzo a 0 y la duración a 0
							para que no se anime y se quede directamente en su posición
						*/

						barra = (LinearLayout) v.findViewById(layoutGViento);
						animacion = new ScaleAnimation(1.0f, 1.0f, 0.0f, vientos.get(k) * vrelacion);
						animacion.setStartOffset(0);
						animacion.setDuration(0);
						animacion.setFillAfter(true);
						barra.startAnimation(animacion);

						/*
						 * 	Para la barra de lluvia invertimos la animación, el factor de escala en el eje Y se dara valores
							negativos ya que la barra ha de salir desde arriba
						*/

						barra = (LinearLayout) v.findViewById(layoutGLluvia);
						animacion = new ScaleAnimation(1.0f, 1.0f, 0.0f, -lluvias.get(k) * lrelacion);
						animacion.setStartOffset(0);
						animacion.setDuration(0);
						animacion.setFillAfter(true);
						barra.startAnimation(animacion);

						// k moves on once per hour view, in the same order in which the build loop
						// filled the value lists.
						k++;
					}
				}
			}
		});
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// The fixed state is saved on the locality, and the locality list is then sorted again.
		if (buttonView.getId() == toggleFijar)
		{
			getLocalidad().establecerFija(isChecked);
			Localidades.ordenar();
		}
	}

	private void mostrarBuscador()
	{
		// The search tab is opened through the static tab host instance.
		ActivityTiempoAbstract.getYo().mostrarPestana(ActivityTiempoAbstract.BUSCADOR_ID);
	}

	private void mostrarSetup()
	{
		ActivityTiempoAbstract.getYo().mostrarSetup();
	}

	// Recarga la información de la prevision
	public void recargar()
	{
		Localidad localidad = getLocalidad();

		// Without a locality or a forecast, the search tab is shown instead.
		if ((localidad != null) && (localidad.getPrediccion() != null))
		{
			Prediccion prediccion = localidad.getPrediccion();
			prediccion.setDelegate(this);
			// The check runs in the background and reports back through comprobada; the view below
			// is built straight away from the data already held.
			proceso = prediccion.comprobar(url_peticiones);

			if ((prediccion.cantidadDiasBuenos() > 0) && (prediccion.getDia(0) != null))
			{
				ActivityShareAbstract.setShareAsunto(getLocalidad().getNombre());
				ActivityShareAbstract.setShareCuerpo(getLocalidad().getUrl());
				ActivityShareAbstract.setShareOrigen("prediccion");

				// The graph wins whenever it is enabled and the screen is not in portrait,
				// whatever the value of detalle.
				if (Configuracion.isMostrarGraficas() && (recursos.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT))
				{
					Analytics.trackPagina(Analytics.PAGINA_GRAFICA);
					EasyTracker.getTracker().trackView("Grafica");
					inicializarGrafica();
				}
				else if (!isDetalle())
				{
					inicializarDias();
				}
				else
				{
					// The days are built first because inicializarDias clears detalle, and
					// inicializarHoras(0) then sets it again and scrolls to the top.
					inicializarDias();
					inicializarHoras(0);
				}
			}
			else
			{
				mostrarBuscador();
			}
		}
		else
		{
			mostrarBuscador();
		}
	}

	/**
	 * The layout getters are final, so every subclass uses these same resources.
	 */
	protected final int getLayoutBase()
	{
		return R.layout.prediccion;
	}

	protected final int getLayoutPrediccionActual()
	{
		return R.layout.prediccion_actual;
	}

	protected final int getLayoutPrediccionHora()
	{
		return R.layout.prediccion_hora;
	}

	protected final int getLayoutPrediccionDia()
	{
		return R.layout.prediccion_dia;
	}

	protected final int getLayoutBaseGrafica()
	{
		return R.layout.grafica;
	}

	protected final int getLayoutGraficaDias()
	{
		return R.layout.grafica_dia;
	}

	protected final int getLayoutGraficaHoras()
	{
		return R.layout.grafica_hora;
	}

	protected abstract Context getPackageContext();

	protected final String getAnalyticsName()
	{
		return Analytics.PAGINA_PREDICCION;
	}

	public final boolean isDetalle()
	{
		return detalle;
	}

	/**
	 * This only sets the flag; the caller must switch the ViewSwitcher itself.
	 */
	public void setDetalle(boolean detalle)
	{
		this.detalle = detalle;
	}

	public void comprobada(Prediccion prediccion, boolean exito, boolean nueva)
	{
		// Only a successful check that reports new data starts a full reload, which replaces
		// proceso and ends in recargada.
		if (exito && nueva)
		{
			proceso = prediccion.recargar(this, url_peticiones);
		}
	}

	public void recargada(Prediccion prediccion, boolean exito)
	{
		if (exito)
		{
			// The rebuild targets whichever view, graph, days or hours, is currently showing.
			if (Configuracion.isMostrarGraficas() && (recursos.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT))
			{
				inicializarGrafica();
			}
			else if (!isDetalle())
			{
				inicializarDias();
			}
			else
			{
				// In the hour view, the rebuild scrolls back to the top instead of the day that
				// was open, and the day list is not rebuilt.
				inicializarHoras(0);
			}
		}
	}
	
	private AdView getPublicidad(int pantalla, int id)
	{
		AdView ad;
		
		// Each screen, days (0) and hours (1), has its own banners: even and odd slots. Missing
		// slots are filled first, so a new AdView lands at its slot.
		id = id * 2 + pantalla;
		// For example, screen 1 and slot 2 give index 5; with three banners already in the pool,
		// indices 3 and 4 are filled first and then a new banner is added at 5. Rebuilds get the
		// same AdView instances back instead of creating new ones.
		while(adView.size()<id)
		{
			adView.add(new AdView(this, AdSize.SMART_BANNER, this.ad_id));
		}
		if(id<adView.size())
		{
			ad=adView.get(id);
		}
		else
		{
			ad = new AdView(this, AdSize.SMART_BANNER, this.ad_id);
			adView.add(ad);
		}
		
		return ad;
	}
}
