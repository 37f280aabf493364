/*
 * Describes one forecast map image for a given date and hour. The constructor builds its download
 * address from the region, layer, date and day position. Then descargar fetches the image on a
 * background thread and reports it back through MapaDescargado. The date must be in dd/mm/yyyy
 * form, as MapaMeteorologico produces it.
 */
package com.weltefen.mapas;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.weltefen.utiles.PeticionURL;

public final class Mapa {
	
	public static final String BASEURL = "http://wrf.forecast-maps.example/wrf_maps2/";
	public static final String BASEURL2 = "http://images.forecast-maps.example/gfs_maps2/";
	
	private String fecha;
	private String hora;
	private String url;
	
	private Mapa yo;
	
	public Mapa(int localizacion, int tipo, String fecha, String hora, int dia, int h) {
		setFecha(fecha);
		setHora(hora);
		// Europe, later days and day 7 after 00h come from the second server
		String base = "";
		if (localizacion==MapaMeteorologico.LOC_EUROPA)
			base = Mapa.BASEURL2;
		else if (dia<7) {
			base = Mapa.BASEURL;
		} else {
			if (dia==7) {
				// h is the map's index within its day, not its hour, so only the first map of day
				// 7 stays on the first server.
				if (h==0)
					base = Mapa.BASEURL;
				else
					base = Mapa.BASEURL2;
			} else {
				base = Mapa.BASEURL2;
			}
		}
		
		// Reorders dd/mm/yyyy into yyyymmdd, then appends the two-digit hour and
		// "_region_layer.png", using the codes from MapaMeteorologico's tables.
		setUrl(base+fecha.substring(6)+fecha.substring(3, 5)+fecha.substring(0,2)+getHora()+"_"+
				MapaMeteorologico.getLocalizaciones(localizacion)+"_"+
				MapaMeteorologico.getTipo(tipo)+".png");
		// Kept so the download task can hand this map back to the caller's callback.
		yo = this;
	}
	
	public final String getFecha() {
		return fecha;
	}
	private void setFecha(String newFecha) {
		fecha = newFecha;
	}
	
	public final String getHora() {
		return hora;
	}
	private void setHora(String newHora) {
		hora = newHora;
	}
	
	public final String getUrl() {
		return url;
	}
	
	private void setUrl(String newUrl) {
		url = newUrl;
	}
	
	public final DescargarMapa descargar(MapaDescargado proceso) {
		// A new task is made on each call, since an AsyncTask instance can be executed only once;
		// it is returned so the caller can hold or cancel it.
		DescargarMapa nuevo = new DescargarMapa(proceso);
		nuevo.execute(getUrl());
		return nuevo;
	}
	
	public interface MapaDescargado {
		void descargaMapa(boolean exito, Bitmap img, Mapa mapa);
	}
	
	private final class DescargarMapa extends AsyncTask<String, Void, Bitmap> {
		MapaDescargado proceso;
		public DescargarMapa(MapaDescargado unProceso) {
			super();
			proceso = unProceso;
		}
		protected Bitmap doInBackground(String... url) {
			Bitmap res = PeticionURL.peticionBitmap(url[0]);
	         return res;
	     }
	     
	 	/**
	 	 * Runs on the UI thread; a null bitmap from the request is reported as failure.
	 	 */
	 	protected void onPostExecute(Bitmap result) {
			proceso.descargaMapa(result!=null, result, yo);
			super.onPostExecute(result);
	     }
	 }
}
