package com.weltefen.controladores;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.LocalidadDelegate;
import com.weltefen.prediccion.Localidades;
import com.weltefen.prediccion.Prediccion;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Notificaciones;
import com.weltefen.utiles.Publicidad;
import com.weltefen.utiles.Unidades;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Actividad principal de la aplicacion
 */
public abstract class ActivityTiempoAbstract
	extends BetterTabActivity
	implements TabHost.OnTabChangeListener, LocalidadDelegate {
	// Ctes para el id de las pestanas
	public static final int PREDICCION_ID = 0;
    /**
     * These values are tab indexes. They match the order in which iniciar() adds the tabs.
     */
    public static final int BUSCADOR_ID = 1;
    public static final int ALERTAS_ID = 2;
    public static final int MAPAS_ID = 3;
    public static final int SHARE_ID = 4;
	
	// Ctes de nombre de pestanas
    private static final String PREDICCION_NOMBRE = "prediccion";
    /**
     * Tab tags are compared case-insensitively in onTabChanged.
     */
    private static final String BUSCADOR_NOMBRE = "buscador";
    private static final String ALERTAS_NOMBRE = "alertas";
    private static final String MAPAS_NOMBRE = "mapas";
    private static final String SHARE_NOMBRE = "compartir";
   
    // Ctes para el default en SDKs anteriores a 8
    private static final String DEFAULT_NOMBRE = "default";
    
    // Atributos
    private Timer t=new Timer();
    /**
     * Created while the activity is constructed, so posts run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * widget_id 0 means no widget place is pending.
     */
    private int seleccionada, widget_id;
    private AlertDialog.Builder dialogo1 = null;
    private String url_peticiones, url_market; 
    private Resources recursos;
    
    // Control de inicializacion
    private static boolean inicializado = false;

    // Referencia static a la propia clase
    private static ActivityTiempoAbstract yo = null;
    
    
    // **********************************************************
    // COMIENZO DE LAS REDEFINICIONES - Ciclo de vida de Activity
    // **********************************************************
    
    /**
     * Redefinicion del onCreate
     * 
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
    	// Comprobamos si hay que restaurar el idioma
    	Idioma.comprobarIdiomaDefault(this, true);
    	
        // Llamamos al padre
        super.onCreate(savedInstanceState);
        
        // Cargamos el layout base
    	setContentView(getLayoutBase());
        
        // Configuramos la pestana seleccionada
        if(savedInstanceState != null)
        {
            // Ponemos a que pestana nos hemos de mover
        	setSeleccionada(savedInstanceState.getInt("seleccionada"));
        }
        else
        {
        	// Cargamos la configuracion guardada
        	Configuracion.cargar(this);
        	
        	// Inicializamos la publicidad
        	Publicidad.inicializar(this);
        	
        	// Cargamos las unidades
        	Unidades.cargar(this);
        	
        	// Cargamos las localidades guardadas
        	Localidades.cargar(this, getResources().getString(R.string.general_url_peticiones));
        	
        	// Estoy actualizando de una version con codigo anterior a 40
        	if(Configuracion.VERSION_CODE_OLD < 40)
        	{
        		// Borramos los mapas anteriores
        		ActivityMapasAbstract.eliminarMapas();
        	}
        	
	        // Sera la prediccion la inicialmente seleccionada
        	setSeleccionada(PREDICCION_ID);
        }
        
 	   	// Guardamos para comodidad
 	   	this.recursos = this.getResources();
 	   	this.url_peticiones = recursos.getString(R.string.general_url_peticiones);
 	   	this.url_market = recursos.getString(R.string.general_url_market);
 	   	
 	    // Guardamos una referencia estatica a la clase
 	    ActivityTiempoAbstract.setYo(this);
 	    
 	   	// Miramos si la actividad ha sido llamada desde un widget
	    Intent intent = getIntent();
	    Bundle parametros = intent.getExtras();
	    // Any extras at all enter this branch. When "localidad_id" is absent, getInt yields 0,
	    // which iniciar() treats as "no widget".
	    if(parametros != null)
	    {
	    	// Hemos pulsado sobre un widget, no hay que hacer nada en el Setup 
	    	// La prediccion se bajara en otra inicializacion del Setup
		    this.setWidgetId(parametros.getInt("localidad_id"));
		    // The id is removed from the intent as well as from the bundle copy, so getIntent()
		    // does not deliver it again later.
		    parametros.remove("localidad_id");
		    intent.removeExtra("localidad_id");
	    }
	    else
	    {
	    	this.setWidgetId(0);
	    }
		
		// Obtenemos la referencia a los tabs
		TabHost tabHost = getTabHost();
		
		// Si estoy en SDK < 8 (2.2) debo anadir una tab default
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO && tabHost.getTabWidget().getChildCount() == 0)
		{
			// Debo hacer el setup ya que no se ha metido nada a la pestana
			tabHost.setup();
	    	
	    	// PANTALLA VACIA
	    	intent = new Intent().setClass(this, getPestanaDefaultActivity());
	    	// The placeholder tab exists only on SDK below 8 and only when no tab exists yet.
	    	// iniciar() clears it before adding the real tabs.
	    	TabHost.TabSpec spec = tabHost.newTabSpec(DEFAULT_NOMBRE).setIndicator(this.recursos.getString(R.string.vacio), this.recursos.getDrawable(R.drawable.vacio)).setContent(intent);
	    	tabHost.addTab(spec);
		}
    }

    /**
     * Redefinicion del OnResume
     * 
     */
    @Override
    protected final void onResume()
    {
    	// Llamamos al padre
    	super.onResume();
    	
    	// Variable para ver si estamos en un SDK anterior al 8 (2.2)
    	boolean ver_1_6 = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
    	
    	// inicializado is static, so the one-second delayed start runs only on the first resume in
    	// the process and only on SDK 8 or later. Later resumes, recreated instances and older
    	// SDKs call iniciar() directly.
    	if((ActivityTiempoAbstract.isInicializado() == false) && (ver_1_6 == false))
    	{
    		// Programamos el lanzamiento del Setup dentro de 1 segundo, para poder tener tiempo para pintar
        	TimerTask iniciar = new TimerTask()
        	{
        		@Override
        		public void run()
        		{	        		
	        		// Timer tasks run on the Timer's own thread. The work is posted to the handler
	        		// so it runs on the main thread.
	        		handler.post(new Runnable()
	        		{
	        			@Override
	        			public void run()
	        			{
	        				iniciar();
	        			}
	        		});
        		}
        	};
        	
        	// Dentro de 90 segundos mostraremos el aviso de que si quieren opinar
        	TimerTask opinar = new TimerTask()
        	{
        		@Override
        		public void run()
        		{	        			
        			// yo is the most recently created instance, which is not necessarily this one.
        			// The check and the dialog both use it.
        			if(!(ActivityTiempoAbstract.yo.isFinishing()))
        		    {
	        			handler.post(new Runnable()
		        		{
		        			@Override
		        			public void run()
		        			{
			        			dialogo1 = new AlertDialog.Builder(ActivityTiempoAbstract.yo);
			        			dialogo1.setTitle(recursos.getString(R.string.opina_puntuanos));
			        			dialogo1.setMessage(recursos.getString(R.string.opina_mensaje));
			        			dialogo1.setCancelable(false);
			        			// Each button stores a different value through cambiarOpinar: -1
			        			// to rate, 0 for later, -2 to ignore.
			        			dialogo1.setPositiveButton(recursos.getString(R.string.opina_puntuar), new DialogInterface.OnClickListener() 
			        			{
			        				public void onClick(DialogInterface dialogo1, int id) 
			        				{
			        					Configuracion.cambiarOpinar(-1, ActivityTiempoAbstract.yo);
			        					Analytics.trackCustomVar(Analytics.OPINAR_TIPO, Analytics.OPINAR_NOMBRE, "opinar");
			        					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_market)));
			        				}
			        			});
			        			dialogo1.setNeutralButton(recursos.getString(R.string.opina_luego), new DialogInterface.OnClickListener() 
			        			{
			        				public void onClick(DialogInterface dialogo1, int id)  
			        				{
			        					Configuracion.cambiarOpinar(0, ActivityTiempoAbstract.yo);
			        					Analytics.trackCustomVar(Analytics.OPINAR_TIPO, Analytics.OPINAR_NOMBRE, "luego");
			        				}
			        			});
			        			dialogo1.setNegativeButton(recursos.getString(R.string.opina_ignorar), new DialogInterface.OnClickListener() 
			        			{
			        				public void onClick(DialogInterface dialogo1, int id)  
			        				{
			        					Configuracion.cambiarOpinar(-2, ActivityTiempoAbstract.yo);
			        					Analytics.trackCustomVar(Analytics.OPINAR_TIPO, Analytics.OPINAR_NOMBRE, "ignorar");
			        				}
			        			});	
			        			dialogo1.show();
		        			}
		        		});
        		    }
        		}
        	};
        	t.schedule(iniciar, 1000);            		
        	// solo si han salido + de 30 veces
        	if(Configuracion.getOpinar() > 30)
        	{
        		// 90000 ms is 90 seconds. It is scheduled only when getOpinar() is 31 or more.
        		t.schedule(opinar, 90000);    	
        	}				
        	
        	// Ya no se volvera a lanzar el setup en este ciclo
    		ActivityTiempoAbstract.setInicializado(true);
    	}
    	else
    	{
    		// Ya se ha ejecutado o estamos en SDK < 8, ponemos en marcha manualmente la aplicacion
    		iniciar();
    	}
    }
    
    /**
     * Redefinicion del onSaveInstanceState de la Activity
     * 
     * @param outState objeto Bundle donde guardar mis cosas
     */
    @Override
    protected final void onSaveInstanceState(Bundle outState)
    {          
        // Guardamos la pestana en la que estamos
    	outState.putInt("seleccionada", this.getSeleccionada());
                
        // Llamamos al padre
        super.onSaveInstanceState(outState);
    }

    /**
     * Redefinicion del onRestoreInstanceState de la Activity
     * 
     * @param savedInstanceState objeto Bundle donde recuperar mis cosas
     */
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	// Llamamos al padre
    	super.onRestoreInstanceState(savedInstanceState);

    	// Restauramos la pestana en la que estamos
        this.setSeleccionada(savedInstanceState.getInt("seleccionada"));        
    }
    
    /**
     * Redefinicion del onStop
     * 
     */
    @Override
    protected final void onStop()
    {
    	// Cancelamos la descarga de la prediccion
    	Localidades.cancelarHilos();
    	
    	// Actualizamos las localidades
    	Localidades.actualizar(this);
        
        // Llamamos al padre
        super.onStop();
    }

    /**
     * Redefinicion del onDestroy de la Activity
     * 
     */
    @Override
    public final void onDestroy()
    {
    	// Limpiamos los Timer
    	t.purge();
    	
    	// Guardamos las publicidades mostradas
		Publicidad.getInstancia().guardar(this);
			
        // Llamamos al padre
        super.onDestroy();
    }
    
    // **********************************************************
    // FINAL DE LAS REDEFINICIONES - Ciclo de vida de Activity
    // **********************************************************

    // ********************************
    // Metodo de arranque de la interfaz
    // ********************************
    
    /**
     * Lanza la aplicacion propiamente dicha, 
     * con todos los datos metidos
     *
     */
    private final void iniciar()
    {
    	// Se estan cargando aun las localidades?
    	if(Localidades.isCargando())
    	{
    		// Si, ponemos en marcha un Timer de 1 segundo
    		TimerTask iniciar = new TimerTask()
        	{
        		@Override
        		public void run()
        		{	        		
	        		handler.post(new Runnable()
	        		{
	        			@Override
	        			public void run()
	        			{
	        				iniciar();
	        			}
	        		});
        		}
        	};
        	// This polls every second until Localidades stops loading. There is no retry limit.
        	t.schedule(iniciar, 1000);
    	}
    	else
    	{
    		// Tenemos localidades, Miramos si la actividad ha sido llamada desde un widget
		    int localidad_id = this.getWidgetId();
		    // Only a positive id counts as a widget request. It is reset to 0 even when the place
		    // is not found, so the next iniciar() on a later resume does not apply it again.
		    if(localidad_id > 0)
		    {
		    	// Buscamos la localidad cargada
		    	Localidad loc = Localidades.getId(localidad_id);
		    	if(loc != null)
		    	{
		    		// Marcar la localidad como predeterminada
		    		Localidades.predeterminar(loc, this);
		    	}
		    	
		    	this.setWidgetId(0);
		    }
    		
    		// Obtenemos la referencia a los tabs
    		TabHost tabHost = getTabHost();
    		
    		// Solo se crean las pestanas si no estan ya creadas
    		if(tabHost.getTabWidget().getChildCount() <= 1)
    		{    		
				// Debo hacer el setup ya que no se ha metido nada a la pestana
				tabHost.setup();
    	    	
    	    	// Debo eliminar primero TAB DEFAULT
    	    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
    	    	{
    	    		// On SDK below 8 the only existing tab is the placeholder from onCreate.
    	    		// Clearing it makes the prediction tab land at index 0. The "<= 1" check lets
    	    		// the build run over that placeholder, and it skips the build once all five
    	    		// tabs exist.
    	    		tabHost.clearAllTabs();
    	    	}
			
		    	// PRIMERA PESTANA - Prediccion
		    	Intent intent = new Intent().setClass(this, getPrediccionActivity());
		    	// Tabs must be added in the same order as the *_ID constants, because
		    	// setCurrentTab and mostrarPestana use those values as indexes.
		    	TabHost.TabSpec spec = tabHost.newTabSpec(PREDICCION_NOMBRE).setIndicator(this.recursos.getString(R.string.boton_tiempo), this.recursos.getDrawable(R.drawable.boton_prediccion)).setContent(intent);
		    	tabHost.addTab(spec);
		    	
		    	// SEGUNDA PESTANA - Busqueda
		    	intent = new Intent().setClass(this, getBuscadorActivity());
		    	spec = tabHost.newTabSpec(BUSCADOR_NOMBRE).setIndicator(this.recursos.getString(R.string.boton_buscar), this.recursos.getDrawable(R.drawable.boton_buscar)).setContent(intent);
		    	tabHost.addTab(spec);
		
		    	// TERCERA PESTANA - Alertas
		    	intent = new Intent().setClass(this, getAlertasActivity());
		    	spec = tabHost.newTabSpec(ALERTAS_NOMBRE).setIndicator(this.recursos.getString(R.string.boton_alertas), this.recursos.getDrawable(R.drawable.boton_alertas)).setContent(intent);
		    	tabHost.addTab(spec);
		    	
		    	// CUARTA PESTANA - Mapas
		    	intent = new Intent().setClass(this, getMapasActivity());
		    	spec = tabHost.newTabSpec(MAPAS_NOMBRE).setIndicator(this.recursos.getString(R.string.boton_mapas), this.recursos.getDrawable(R.drawable.boton_mapas)).setContent(intent);
		    	tabHost.addTab(spec);
		    	
		    	// QUINTA PESTANA - Share
		    	intent = new Intent().setClass(this, getShareActivity());
		    	spec = tabHost.newTabSpec(SHARE_NOMBRE).setIndicator(this.recursos.getString(R.string.boton_compartir), this.recursos.getDrawable(R.drawable.boton_compartir)).setContent(intent);
		    	tabHost.addTab(spec);
		        
		        // Mostramos la pestana por la que vamos
		    	int seleccionada = getSeleccionada();
		        // The prediction tab is already current because it was added first. Only the
		        // fallback to the search tab needs setting.
		        if(seleccionada == PREDICCION_ID)
		        {
		    	   	// Si no tengo localidades ir a la pestana buscar
		        	if(Localidades.cantidad() == 0)
		            {
		                tabHost.setCurrentTab(BUSCADOR_ID);
		            }
		        	else
		        	{
		        		Localidad localidad = Localidades.predeterminada(this);
		        		if(localidad == null)
		        		{
		        			tabHost.setCurrentTab(BUSCADOR_ID);
		        		}
		        		else
		        		{	        			
		        			Prediccion prediccion = localidad.getPrediccion();
		        			// Falls back to search when there is no forecast, no good days, or no
		        			// first day.
		        			if ((prediccion == null) || (prediccion.cantidadDiasBuenos() == 0) || (prediccion.getDia(0) == null))
		        			{		        				
		        				tabHost.setCurrentTab(BUSCADOR_ID);
		        			}
		        		}
		        	}
		        }
		        else
		        {
		            // seleccionada is used directly as the tab index.
		            tabHost.setCurrentTab(seleccionada);
		        }
		        
		        // Pintamos las pestanas
		        setTabColor(); 
		        
		        // Escuchador al cambio de pestana        
		        tabHost.setOnTabChangedListener(this);
    		}
    	}
    }
    
    // ************************************************
    // Callback que se llama al cambiar de pestana
    // ************************************************
    @Override
	public final void onTabChanged(String tabId)
    {
        
        // Selecting the share tab only opens the chooser. seleccionada is not updated, so the
        // saved state keeps the previous tab.
        if (tabId.equalsIgnoreCase(PREDICCION_NOMBRE))
        {
        	TabHost tabHost = getTabHost();
        	setSeleccionada(PREDICCION_ID);
            // Same fallback as iniciar(), plus a short notice. Moving to the search tab fires this
            // listener again with that tab's tag.
            if(Localidades.cantidad() == 0)
            {
                Notificaciones.corta(this.recursos.getString(R.string.sin_localidades), getApplicationContext());
                tabHost.setCurrentTab(BUSCADOR_ID);
            }
            else
            {
        		Localidad localidad = Localidades.predeterminada(this);
        		if(localidad == null)
        		{
        			Notificaciones.corta(this.recursos.getString(R.string.sin_localidades), getApplicationContext());
        			tabHost.setCurrentTab(BUSCADOR_ID);
        		}
        		else
        		{	        			
        			Prediccion prediccion = localidad.getPrediccion();
        			if ((prediccion == null) || (prediccion.cantidadDiasBuenos() == 0) || (prediccion.getDia(0) == null))
        			{
        				tabHost.setCurrentTab(BUSCADOR_ID);
        			}
        		}
            }
        }
        else if (tabId.equalsIgnoreCase(BUSCADOR_NOMBRE))
        {
        	setSeleccionada(BUSCADOR_ID);
        }
        else if (tabId.equalsIgnoreCase(ALERTAS_NOMBRE))
        {
        	setSeleccionada(ALERTAS_ID);
        }
        else if (tabId.equalsIgnoreCase(MAPAS_NOMBRE))
        {
        	setSeleccionada(MAPAS_ID);
        }
        else if (tabId.equalsIgnoreCase(SHARE_NOMBRE))
        {
        	// Escribimos con que se comparte
        	Analytics.trackCustomVar(Analytics.COMPARTIR_TIPO, Analytics.COMPARTIR_NOMBRE, ActivityShareAbstract.getShareOrigen());
        	
        	// Intent Chooser
        	final Intent share = new Intent(Intent.ACTION_SEND);
        	share.setType("text/plain");
        	share.putExtra(Intent.EXTRA_SUBJECT, String.format(this.recursos.getString(R.string.share_prediccion_subject), ActivityShareAbstract.getShareAsunto()));
        	share.putExtra(Intent.EXTRA_TEXT, ActivityShareAbstract.getShareCuerpo());
        	startActivity(Intent.createChooser(share, this.recursos.getString(R.string.share_titulo)));
        	
        }
    	
    	// Proceso de pintado de pestanas        
        setTabColor();        
    }
    
    // ************************************************
    // Metodo de pintado de pestanas
    // ************************************************
    public final void setTabColor()
    {
    	final TabHost tabhost = getTabHost();
    	// Pintamos las pestanas por defecto
    	TabWidget widget = tabhost.getTabWidget();
    	// All tabs are reset to the plain background before the current one is highlighted.
    	int cantidad = widget.getChildCount();
        for (int i = 0; i < cantidad; i++)
        {
        	widget.getChildAt(i).setBackgroundResource(R.drawable.fondo_pestana);
        }
        tabhost.getCurrentTabView().setBackgroundResource(R.drawable.fondo_pestana_seleccionada);
    }
    
    public final void mostrarPestana(int pestana)
    {
    	getTabHost().setCurrentTab(pestana);
    }
    
    // *****************************************
    // Metodos auxiliares para lanzar Activities
    // *****************************************
    
    protected final int getLayoutBase()
    {
    	return(R.layout.pestanas);
    }
    
    protected abstract Context getPackageContext();
    
    protected abstract Class<?> getTiempoActivity();
    
    protected abstract Class<?> getPrediccionActivity();
    
    protected abstract Class<?> getAlertasActivity();
    
    protected abstract Class<?> getBuscadorActivity();
    
    protected abstract Class<?> getMapasActivity();
    
    protected abstract Class<?> getShareActivity();
    
    protected abstract Class<?> getPestanaDefaultActivity();
    
    protected abstract Class<?> getOpcionesActivity();
    
    public final void mostrarSetup()
    {
    	// Nuevo Intent
    	Intent intent = new Intent(getPackageContext(), getOpcionesActivity());
    	// Request code 0. onActivityResult restarts the activity whatever the result is, including
    	// a cancel.
    	startActivityForResult(intent, 0);
    }
    
    // ***************************************************************
    // Necesario para reiniciar la aplicacion despues de borrar todo o restaurar por el usuario
    // ***************************************************************
    @Override
    public void onActivityResult(int peticion, int respuesta, Intent datos) 
    {
    	this.restart();
    }
    
    // *******************************************************
    // Reinicia la actividad cerrandola y relanzandola
    // *******************************************************

    private final void restart()
    {
    	// inicializado stays true, so the new instance runs iniciar() on its first resume without
    	// the delay.
    	finish();
    	startActivity(new Intent(getPackageContext(), getTiempoActivity()));
    }
    
    protected final String getAnalyticsName()
    {
    	return(Analytics.PAGINA_HOME);
    }
    
    public final int getSeleccionada()
	{
		return seleccionada;
	}

	public final void setSeleccionada(int seleccionada)
	{
		this.seleccionada = seleccionada;
	}

	/**
	 * Returns the last instance whose onCreate ran. It may already be finishing.
	 */
	public static final ActivityTiempoAbstract getYo()
	{
		return yo;
	}

	public static final void setYo(ActivityTiempoAbstract yo)
	{
		ActivityTiempoAbstract.yo = yo;
	}

	@Override
	public final void actualizada(Localidad localidad, boolean exito)
	{
		// Only successful updates are written to the database.
		if(exito == true)
		{
			// Guardamos la prediccion en BB.DD.
			localidad.guardar(this);
		}
	}

	public static final boolean isInicializado()
	{
		return inicializado;
	}

	public static final void setInicializado(boolean inicializado)
	{
		ActivityTiempoAbstract.inicializado = inicializado;
	}

	public final int getWidgetId()
	{
		return widget_id;
	}

	public final void setWidgetId(int widget_id)
	{
		this.widget_id = widget_id;
	}
}
