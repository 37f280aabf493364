package com.weltefen.controladores;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.weltefen.utiles.DB;

import java.util.Calendar;

/**
 * Controlador de los widgets de la aplicacion
 */
public abstract class ActivityWidgetAbstract extends AppWidgetProvider {
	// Servicio
	private PendingIntent service = null;
	
	// Para saber si se ha lanzado el cronometro de widgets
	public static boolean crono_activo = false;
	
	// *************************************************
    // CICLO DE VIDA DE LOS WIDGETS
    // *************************************************

    /**
     * Redefinicion del onUpdate
     * 
     * @param context Context
     * @param manager AppWidgetManager
     * @param appWidgetIds int[]
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
	    // Ponemos en marcha el Servicio
	    AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    
	    // Calculamos la primera ejecucion (al comienzo de la hora actual)
	    Calendar primera = Calendar.getInstance();
	    // The first trigger is the start of the current hour, which is already past, so the alarm
	    // fires at once and then hourly.
	    primera.set(Calendar.MINUTE, 0);
	    primera.set(Calendar.SECOND, 0);
	    primera.set(Calendar.MILLISECOND, 0);
	    // Lanzamos el Intent del Servicio
	    Intent intent = new Intent(context, getServicio());
	    // lanzamos el servicio de actualizacion
	    if (service == null) {
	    	// The PendingIntent is created only once per provider instance.
	    	service = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    }
	    // RTC does not wake the device. A trigger missed while asleep is delivered on the next
	    // wake.
	    alarm.setRepeating(AlarmManager.RTC, primera.getTime().getTime(), AlarmManager.INTERVAL_HOUR, service);
	}

    /**
     * Redefinicion de onDisabled, al quitar el ultimo widget
     * 
     * @param contexto Context actual	
     */
    @Override
    public void onDisabled(Context contexto)
    {   	
    	// Each broadcast gets a new provider, so the alarm's PendingIntent is looked up again
    	if (service == null) {
    		service = PendingIntent.getService(contexto, 0, new Intent(contexto, getServicio()), PendingIntent.FLAG_NO_CREATE);
    	}
    	// Paramos el servicio
    	if (service != null) {
    		((AlarmManager)contexto.getSystemService(Context.ALARM_SERVICE)).cancel(service);
	    	service.cancel();
	    	service = null;
    	}
    }
    
	/**
	 * Redefinicion del onDeleted
	 * 
	 * @param contexto Contexto de la aplicacion
	 * @param appWidgetIds widgets a eliminar
	 * 
	 */
	@Override
	public void onDeleted(Context contexto, int appWidgetIds[])
	{
		// Borramos la relacion si existiera en la BB.DD.
		SQLiteDatabase db = DB.iniciar(contexto);
		
		// Eliminamos los widgets si existieran en la BB.DD.
		for (int i=0; i < appWidgetIds.length; i++)
		{
			int borrados = 0;
			if(db != null)
			{
				borrados = db.delete("widgets", "id=?", new String[] {Integer.toString(appWidgetIds[i])});
			}
			// The preference keys are cleared only when no database row was deleted, including
			// when the database could not be opened.
			if(borrados == 0)
			{
				// Borramos las preferencias si hubiera
				SharedPreferences prefs = contexto.getSharedPreferences("ficheroconfiguracion", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit(); 
	    		// For example, widget 7 gives keys such as "widget_localidad_7_id".
	    		String base = "widget_localidad_" + Integer.toString(appWidgetIds[i]);
	    	    editor.remove(base + "_id");
	    	    editor.remove(base + "_nombre");
	    	    editor.remove(base + "_url");
	    	    editor.remove(base + "_xml");
	    	    editor.remove(base + "_creacion");
	    	    editor.commit();
			}
		}
		
		if(db != null)
		{
			db.close();
		}
		
		// Llamamos al padre
		super.onDeleted(contexto, appWidgetIds);
	}
    
    protected abstract Class<?> getServicio();
}
