package com.weltefen.utiles;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.weltefen.controladores.R;

/**
 * Clase que permite capturar la ubicación del usuario para devolverlo al usuario
 * 
 */
public abstract class UbicacionGPS {
	
	/**
	 * Actividad desde la que se lanza la aplicación
	 */
	protected Activity									actividad		= null;
	/**
	 * Localización
	 */
	protected LocationManager							localizacion	= null;
	/**
	 * Indica si el GPS está cargado
	 */
	private static boolean									gpsCargado		= false;
	/**
	 * Localización
	 */
	protected Location									currentLocation	= null;
	/**
	 * Registro de la propiedades de la posición
	 */
	protected MyLocationListener						mLocationListener;
	
	/**
	 * Manejador que detiene la captura y notifica las coordenadas obtenidas
	 */
	protected Handler									handler			= new Handler() {
																			// The Handler is bound to the looper of the thread
																			// that builds this object, so that thread must have
																			// a looper, such as the main thread. Updates stop
																			// once the first message is handled.
																			@Override
																			public void handleMessage(Message mensaje) {
																			
																				/* Detener el captura de localización */
																				localizacion.removeUpdates(mLocationListener);
																				if (currentLocation != null)
																				coordenadasCargadas(currentLocation.getLatitude(), currentLocation.getLongitude());
																			}
																		};
	
	/**
	 * Clase que permite obtener la posición del usuario
	 * 
	 * @param actividad
	 *            . Actividad desde la que se accede a la localización
	 */
	public UbicacionGPS(Activity actividad) {
		
		this.actividad = actividad;
		
		/* Obtener la localización */
		localizacion = (LocationManager) actividad.getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = new MyLocationListener();
		
	}
	
	/**
	 * Método que se encarga de lanzar la localización
	 */
	public final void ejecutar() {
		/* Solicitar actualizaciones de posición si el GPS está habilitado */
		try {
			// Only the GPS provider is used. When it is off nothing is requested and
			// coordenadasCargadas is never called. Zero time and zero distance ask for every fix
			// the provider gives.
			if (localizacion.isProviderEnabled(LocationManager.GPS_PROVIDER))
				localizacion.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
		} catch (IllegalArgumentException exception) {
			
		}
		
	}
	
	/**
	 * Método que se encarga de detener la captura de la localización
	 */
	public final void detener() {
		/* Detener la captura de localización */
		localizacion.removeUpdates(mLocationListener);
	}
	
	/**
	 * Clase que implementa los métodos de receptor del localizador
	 */
	protected final class MyLocationListener implements LocationListener {
		
		public void onLocationChanged(Location loc) {
			if (loc != null) {
				setCurrentLocation(loc);
				// The fix is stored before the message is sent so the handler can read it when it
				// stops updates and reports coordinates.
				handler.sendEmptyMessage(0);
				
			} else {
				// A null fix only shows a short notice; updates keep running.
				Notificaciones.corta(actividad.getString(R.string.gps_error), actividad.getApplicationContext());
			}
		}
		
		public void onProviderDisabled(String provider) {
		}
		
		public void onProviderEnabled(String provider) {
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	/**
	 * Establece la posición actual del usuario
	 */
	private final void setCurrentLocation(Location loc) {
		currentLocation = loc;
	}
	
	/**
	 * Método que se llama cuando se cargan las coordenadas
	 * 
	 * @param latitude
	 *            . Latitud
	 * @param longitude
	 *            . Longitud
	 */
	protected abstract void coordenadasCargadas(double latitude, double longitude);
	
	/**
	 * Devuelve si el GPS está cargado
	 */
	public static final boolean isGpsCargado() {
		return gpsCargado;
	}
	
	/**
	 * Cambia el indicador de GPS cargado
	 */
	public static final void setGpsCargado(boolean gpsCargado) {
		UbicacionGPS.gpsCargado = gpsCargado;
	}
	
}
