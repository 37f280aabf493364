/*
 * Service that, on each start request, redraws every installed app widget of the provider class
 * given by getWidget, calling actualizarWidget once per widget id. The language check runs before
 * any widget is updated. Binding returns a plain Binder with no methods of its own.
 */
package com.weltefen.controladores;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.weltefen.utiles.Idioma;

public abstract class ServicioWidgetAbstract extends Service{
	
	public final IBinder localBinder = new Binder();
	
	@Override
	public void onCreate() {
	    super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Runs on every start request and never stops the service itself.
		this.ejecutar();
	}

	/**
	 * Actualiza todos los widgets instalados de este tipo.
	 */
	private void ejecutar(){
		Idioma.comprobarIdiomaDefault(this,true);
    	AppWidgetManager manager = AppWidgetManager.getInstance(this);
    	// Only widgets registered for that provider class are returned; with none installed the
    	// loop does nothing.
    	int[] ids = manager.getAppWidgetIds(new ComponentName(this, this.getWidget()));
    	for (int i : ids){
    		this.actualizarWidget(this,manager,i);
    	}	
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return localBinder;
	}

	/**
	 * Called on the service's main thread once per widget id.
	 */
	public abstract void actualizarWidget(Context context, AppWidgetManager manager, int appWidgetId);
	
	protected abstract Class<?> getWidget();

}
