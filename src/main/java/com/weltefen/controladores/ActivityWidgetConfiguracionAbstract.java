package com.weltefen.controladores;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.DB;

import java.util.ArrayList;

/**
 * Actividad principal de configuracion de widgets
 */
public abstract class ActivityWidgetConfiguracionAbstract extends GoogleAnalyticsActivity implements View.OnClickListener {
    
    // Atributos
    private int widgetId = 0;
    private ArrayList<Localidad> localidades;
    
    // Ids de las vistas
    private static final int botonAceptar = R.id.aceptar;
    private static final int botonCancelar = R.id.cancelar;
    private static final int botonBuscar = R.id.buscar;
    private static final int spinnerLocalidades = R.id.localidades;

    /**
     * Redefinicion del onCreate
     * 
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Llamamos al padre
        super.onCreate(savedInstanceState);
        
        // Layout
        setContentView(getLayoutBase());
        
        // Cargamos las localidades guardadas
        Localidades.cargar(this);
        
        // Rellenamos el spiner de localidades
        rellenarSpin();
        
        // Obtenemos los datos que nos llegan
        Intent intentOrigen = this.getIntent();
        // Assumes the launching intent has extras. INVALID_APPWIDGET_ID is used when the id is
        // missing.
        this.widgetId = intentOrigen.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Creo que por defecto debo poner la salida como cancelado para que si no cambio nada no cree el widget
        setResult(RESULT_CANCELED);
        
        // Eventos
        findViewById(botonAceptar).setOnClickListener(this);
        findViewById(botonCancelar).setOnClickListener(this);
        findViewById(botonBuscar).setOnClickListener(this);
    }
    
    @Override
    protected void onResume() {
    	// Llamamos al padre
		super.onResume();
    }
    
    @Override
    protected void onStop() {
    	// Llamamos al padre
		super.onStop();
    }
    
    // Eventos
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == botonAceptar) {
            // Obtenemos el INDICE de la ciudad
            Spinner spiner = (Spinner) findViewById(spinnerLocalidades); 
        	// Spinner positions match the list because rellenarSpin builds the names from the same
        	// list in the same order. An empty spinner has no position and no place.
        	int posicion = spiner.getSelectedItemPosition();
        	Localidad localidad = posicion >= 0 ? localidades.get(posicion) : null;
        	if(localidad != null) {
        		// Analytics
        		Analytics.trackCustomVar(Analytics.WIDGET_TIPO, Analytics.WIDGET_NOMBRE, localidad.getNombre()+" ("+localidad.getProvincia()+")");        		
        		// Abrimos la BB.DD.
        		SQLiteDatabase db = DB.iniciar(this);
        		if(db != null) {
            		// Guardamos las caracteristicas de este widget
            		ContentValues valores = new ContentValues();
            		valores.put("id", widgetId);
            		valores.put("localidad", localidad.getId());
            		// replace rather than insert, so a row that conflicts on the table's key for
            		// this widget is overwritten.
            		db.replace("widgets", null, valores);
            		// Cerramos la BB.DD.
	        		db.close(); 
        		}
        		// Lanzar el UpdateService para que se muestre la informacion inicial
        		actualizarWidget(widgetId);
        		// Devolvemos el widget configurado
                Intent resultado = new Intent();
                resultado.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // RESULT_OK together with the widget id is what keeps the widget. If no place is
                // selected, the result stays cancelled but the activity still finishes.
                setResult(RESULT_OK, resultado);
        	}
            finish();
        } else if (id == botonCancelar) {
	        	// Finalizamos la Activity
	            finish();
        } else if (id == botonBuscar) {
                // Nuevo Intent
                Intent intent = new Intent(getPackageContext(), getPrincipalActivity());
                // Le doy los extras (necesario decir que lo he lanzado desde el widget)
                intent.putExtra("widget", true);
                // Lo lanzamos
                startActivityForResult(intent, 0);
        }
    }

    // ***************************************************************
    // Resultado de la busqueda de localidades
    // ***************************************************************
    @Override
    public void onActivityResult(int peticion, int respuesta, Intent datos) 
    {
    	// Nos ha devuelto un no cancel?
    	if(respuesta == RESULT_OK)
	   	{
	    	// Recargamos el spinner
    		rellenarSpin();
	    	// Seleccionamos la nueva localidad (datos) si hubiera
	    	int retorno = datos.getIntExtra("localidad", 0);
    		// The returned id defaults to 0 when the extra is missing, so no place is selected
    		// then.
    		int cantidad = localidades.size();
    		for (int i = 0; i < cantidad; i++)
    		{
				 // Si tenemos id de localidad
 			   	 if(localidades.get(i).getId() == retorno)
 			   	 {
 					Spinner spiner = (Spinner) findViewById(spinnerLocalidades);
 					// There is no break, so if ids repeat, the last match is selected.
 					spiner.setSelection(i);
 			   	 }
    		}
	   	}
    }
    
    // ********************************
    // RELLENA EL SPIN DE LOCALIDADES 
    // ********************************
    /**
     * Metodo auxiliar que rellena el spinner con los nombres de las localidades cargadas
     * 
     */
    public void rellenarSpin()
    {
    	// Obtenemos las localidades y se las metemos al adapter del spinner
        localidades = Localidades.get();
        // Names are added in list order so they line up with the spinner positions.
        ArrayList<String> nombres = new ArrayList<String>();
        for (Localidad localidad : localidades) 
        {
        	nombres.add(localidad.getNombre());
        }
    	// Metemos la lista en el spiner
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, nombres);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spiner = (Spinner) findViewById(spinnerLocalidades);
        spiner.setAdapter(spinnerArrayAdapter);
    }

    // *****************************************
    // Metodos auxiliares para lanzar Activities
    // *****************************************
    
    protected abstract Context getPackageContext();
    
    protected abstract Class<?> getPrincipalActivity();
	
    protected abstract void actualizarWidget(int widgetId);
    
	@Override
	protected final String getAnalyticsName() {
		return(Analytics.PAGINA_WIDGET);
	}
    
    protected final int getLayoutBase() {
    	return(R.layout.widget_configuracion);
    }
}
