/*
 * Holds the day-by-day forecast of one place as a list of Dia loaded from the dias table. The
 * constructor reads the place's salida value, deletes stored days older than today and loads the
 * rest in date order. Comprobar asks the server whether a newer forecast exists, and Recargar
 * downloads it, replaces the days and saves them. Both report through a PrediccionDelegate, which
 * by default is this object with empty callbacks. The cambio flag marks unsaved changes so guardar
 * writes only when needed.
 */
package com.weltefen.prediccion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;

import com.weltefen.utiles.DB;
import com.weltefen.utiles.PeticionURL;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Prediccion implements PrediccionDelegate {
	//constantes
	public static final String PARAMETROS_CHECK = "?tipo=5&id=";
	public static final String PARAMETROS_DESCARGA = "?tipo=2&id=";
	
	/**
	 * Localidades.transferirAdb deletes this directory after migrating.
	 */
	public static final String BASEDIR = Environment.getExternalStorageDirectory().toString()+"/tiempo/xml/";
	public static boolean RECALCULAR_PRIMER_DIA = false;
	
	//variables miembro
	private Localidad localidad;
	private ArrayList<Dia> dias;
	/**
	 * Holds the salida column of the place, or 12 when the row or the server attribute is missing.
	 * Comprobar compares it with the server's value.
	 */
	private int salida;
	private boolean cambio;
	private PrediccionDelegate delegate;
	
	/**
	 * Marks the forecast as unchanged because the days just read match the database, and makes it
	 * its own delegate so task callbacks always have a receiver.
	 */
	public Prediccion(SQLiteDatabase db, Localidad l) {
		//inicializar variables
		localidad = l;
		dias = new ArrayList<Dia>();
		
		//cargar esta prediccion
		Cursor c = db.rawQuery("SELECT salida FROM localidades WHERE id=?", 
				new String[]{l!=null?Integer.toString(l.getId()):"0"});
		
		if (c.moveToFirst()) {
			salida = c.getInt(c.getColumnIndex("salida"));
		} else
			salida = 12;
		
		c.close();
		
		setCambio(false);
		cargarPrediccion(db, this);
		
		setDelegate(this);
	}
	/**
	 * Deletes days and hours of this place dated before Dia.diaActual(), then appends the
	 * remaining days to p.dias in ascending nfecha order. Returns false when no day remains; the
	 * constructor ignores the result.
	 */
	private static final synchronized boolean cargarPrediccion(SQLiteDatabase c, Prediccion p) {
		boolean salida = true;
		//borrar dias inútiles
		int dia = Dia.diaActual(); 
		c.delete("dias", "localidad=? AND nfecha<?", 
				new String[]{Integer.toString(p.localidad.getId()), Integer.toString(dia)});
		c.delete("horas", "localidad=? AND dia<?", 
				new String[]{Integer.toString(p.localidad.getId()), Integer.toString(dia)});
		
		//cargar prediccion
		int cant = 0;
		Cursor cursor = c.rawQuery("SELECT * FROM dias WHERE localidad=? ORDER BY nfecha ASC", 
				new String[]{Integer.toString(p.localidad.getId())});
			
		if (cursor.moveToFirst()) {
			do {					
				p.dias.add(new Dia(cursor, c));
				cant++;
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		if (cant <= 0) salida = false;
		
		return salida;
	}
	
	/**
	 * Drops days before today from memory and clears today's entry through limpiarDia. After a
	 * removal, i is set to -1 so that the loop increment restarts the scan at index 0 over the
	 * shorter list. With days for yesterday, today and tomorrow, the first pass removes yesterday
	 * and the scan restarts at today.
	 */
	public final void limpiarPrediccion() {
		int d = Dia.diaActual();
		int cant = cantidadDias();
		//para cada dia
		for (int i=0; i < cant; i++) {
			Dia dia = getDia(i);
			if (dia.getFechaNormalizada() < d) {
				//borrar si es inferior a hoy
				dias.remove(i);
				i = -1;
				cant = cantidadDias();
			} else if (dia.getFechaNormalizada()==d) {
				//limpiar si es hoy
				dia.limpiarDia();
			}
		}
	}
	
	/**
	 * Returns null for an out-of-range index.
	 */
	public final Dia getDia(int i) {
		Dia d = null;
		
		if (i >= 0 && i < dias.size()) d = dias.get(i);
		return d;
	}
	public final ArrayList<Dia> getDias() { return dias; }
	private void setDias(ArrayList<Dia> dias) { this.dias = dias; }
	/**
	 * Returns the day at position pos, counting from 0, among days with more than two hours; other
	 * days are skipped. For hour counts 1, 24, 24 and pos 1, pos stays 1, then drops to 0, then to
	 * -1, so the third day is returned. Returns null when there are not enough such days.
	 */
	public final Dia getDiaBueno(int pos) {
		int cant = cantidadDias();
		Dia d = null;
		for(int i=0;i < cant; i++){
			Dia dia = getDia(i);
			if(dia.getCantidadHoras()>2) pos--;
			if(pos < 0){ d = dia; break; }
		}
		return d;
	}
	public final int getSalida() { return salida; }
	private void setSalida(int salida) { this.salida = salida; }
	
	public final int cantidadDias() { return dias.size(); }
	/**
	 * Uses the same more-than-two-hours rule as getDiaBueno and the extreme-value methods.
	 */
	public final int cantidadDiasBuenos() {
		int salida = 0;
		int cant = cantidadDias();
		
		for (int i=0; i < cant; i++) {
			Dia d = getDia(i);
			if(d.getCantidadHoras()>2) salida++;
		}
		
		return salida;
	}

	/**
	 * Rewrites the stored forecast in one transaction: it optionally checks the place's row,
	 * updates creacion and salida, deletes all days and hours of the place, then inserts the
	 * current days. Because everything is deleted first, days removed in memory also disappear
	 * from the database.
	 */
	private static final synchronized void guardar(SQLiteDatabase db, boolean completo, Prediccion p) {
	    db.beginTransaction();
	    if (completo) p.localidad.comprobarLocalidad(db);
		
		//actualizar localidad y borrar prediccion anterior
	    ContentValues updateValues = new ContentValues();
        updateValues.put("creacion", p.localidad.getCreacion());
        updateValues.put("salida", p.salida);
        String[] vars = { Integer.toString(p.localidad.getId()) };
        db.update("localidades", updateValues, "id=?", vars);
	    
        db.delete("dias", "localidad=?", vars);
        db.delete("horas", "localidad=?", vars);
		
		//guardar dias
		int cant = p.cantidadDias();
		for(int i=0; i < cant; i++) {
			Dia d = p.getDia(i);
			if (d!=null) d.guardar(p.localidad, db);
		}
		
		//finalizar
		db.setTransactionSuccessful();
        db.endTransaction();
	}
	/**
	 * Opens and closes its own connection, and does nothing when the database cannot be opened. It
	 * does not change cambio.
	 */
	private static final void guardar(Context contexto, boolean completo, Prediccion p) {
		SQLiteDatabase db = DB.iniciar(contexto);
		
		if (db != null) {
			guardar(db, completo, p);
			db.close();
		}
	}
	
	/**
	 * Writes only when cambio is set, then clears it. comprobar is passed on as completo, so the
	 * place's row is checked too.
	 */
	public final void guardar(SQLiteDatabase db, boolean comprobar) {
		if (isCambio()) {
			guardar(db, comprobar, this);
			setCambio(false);
		}
	}
	
	public final double temperaturaMayor() {
		// The result stays -300.0 when no day has more than two hours; temperaturaMenor stays
		// 1000.0 in the same case.
		double salida = -300.0;
		int cant = cantidadDias();
		
		for(int i=0; i < cant; i++) {
			if (getDia(i).getCantidadHoras()>2) salida = Math.max(salida, getDia(i).temperaturaMayor());
		}
		
		return salida;
	}
	public final double temperaturaMenor() {
		double salida = 1000.0;
		int cant = cantidadDias();
		
		for (int i = 0; i < cant; i++) {
			if (getDia(i).getCantidadHoras() > 2) salida = Math.min(salida, getDia(i).temperaturaMenor());
		}
		
		return salida;
	}
	public final int vientoMaximo() {
		// Starts at 0, so it returns 0 both when no day qualifies and when no value is above zero;
		// lluviaMaxima behaves the same way.
		int salida = 0;
		int cant = cantidadDias();
		
		for (int i = 0; i < cant; i++) {
			if (getDia(i).getCantidadHoras() > 2) salida = Math.max(salida, getDia(i).vientoMaximo());
		}
		
		return salida;
	}
	public final float lluviaMaxima() {
		float salida = 0;
		int cant = cantidadDias();
		
		for (int i=0; i < cant; i++) {
			if (getDia(i).getCantidadHoras() > 2) salida = Math.max(salida, getDia(i).lluviaMaxima());
		}
		
		return salida;
	}
	
	/**
	 * Empty callbacks that receive the results while no other delegate is set.
	 */
	public final void comprobada(Prediccion predi, boolean conexion, boolean necesaria) { }
	public final void recargada(Prediccion predi, boolean correcto) { }

	public final PrediccionDelegate getDelegate() {
		return delegate;
	}
	public final void setDelegate(PrediccionDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Skips the request when the stored forecast was created today and either salida is 0 or the
	 * UTC hour is before 9. Otherwise it asks the server, and true means the server's fecha or
	 * salida differs from the stored values. error stays true, and the result false, when the
	 * response is missing, the task was cancelled, or the first child or its attributes are
	 * missing.
	 */
	private final class Comprobar extends AsyncTask<String, Void, Boolean> {
		public Localidad localidad;
		private Prediccion prediccion;
		private boolean error = false;
		
		public Comprobar (Prediccion pred) {
			super();
			
			prediccion = pred;
			localidad = prediccion.localidad;
		}
		
		protected Boolean doInBackground(String... params) {
			Boolean n = true;
			int dactual = Dia.diaActual();
		
			if ((localidad.getCreacion() == dactual && prediccion.getSalida() == 0) ||
					(localidad.getCreacion() == dactual && Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) < 9)) {
				//no necesario
				n = false;
			} else {
				Node xml = null;
				
				error = true;
				n = false;
				xml = PeticionURL.peticionXMLInterpretada(params[0]+Prediccion.PARAMETROS_CHECK+Integer.toString(localidad.getId()));
			
				if (xml != null && !isCancelled()) {
					int predicC;
					int salidaC;
				
					xml = xml.getFirstChild();
					if (xml != null) {
						NamedNodeMap atrD = xml.getAttributes();
						if (atrD != null) {
							error = false;
				
							//hallar datos
							Node valorTemp = atrD.getNamedItem("fecha");
							// A missing fecha counts as 0 and a missing salida as 12, the same
							// default the constructor uses.
							if (valorTemp != null) { predicC = Integer.parseInt(valorTemp.getNodeValue()); } else { predicC= 0; }
							valorTemp = atrD.getNamedItem("salida");
							if (valorTemp != null) { salidaC = Integer.parseInt(valorTemp.getNodeValue()); } else { salidaC = 12; }
				
							//comprobar si es necesario
							if (predicC == localidad.getCreacion() && salidaC == prediccion.getSalida()) n = false; else n = true;
						} 
					}
				}}
			
			return n;
		}
		/**
		 * Reports to whichever delegate is current when the task finishes, which may have been
		 * replaced through Localidades.delegarPrediccion after the task started.
		 */
		protected void onPostExecute (Boolean result) {
			prediccion.getDelegate().comprobada(prediccion, !error, result);
			super.onPostExecute(result);
		}
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	/**
	 * Downloads the full forecast and reads salida from the Salida attribute of the first child.
	 * It builds a Dia from every Day child whose value attribute is not empty, and the first such
	 * day's normalized date becomes the place's creation date. It then swaps in the new days and
	 * saves them with its own connection. Returns false, keeping the old days, when the response
	 * or its first child is missing.
	 */
	public final class Recargar extends AsyncTask<String, Void, Boolean> {
		public Localidad localidad;
		private Prediccion prediccion;
		private Context contexto;
		
		public Recargar(Context c, Prediccion pred) {
			super();
			
			prediccion = pred;
			localidad = prediccion.localidad;
			contexto = c;
		}

		protected Boolean doInBackground(String... params) {
			boolean salida = false;
			String URL = params[0];
			Node xml = null;
			
			xml = PeticionURL.peticionXMLInterpretada(URL+Prediccion.PARAMETROS_DESCARGA+Integer.toString(localidad.getId()));
			if (xml != null) {
				//recuperar nodos day
				xml = xml.getFirstChild();
				if (xml != null) {
					//preparacion
					boolean primera = true;
					ArrayList<Dia> dias = new ArrayList<Dia>();
					NamedNodeMap atrS = xml.getAttributes();
					
					//recuperar hora de salida
					Node valorTemp = atrS.getNamedItem("Salida");
					if (valorTemp != null) prediccion.setSalida(Integer.parseInt(valorTemp.getNodeValue())); else prediccion.setSalida(12);
		
					//recuperar dias
					xml = xml.getFirstChild();
					while (xml != null) {
						if (xml.getNodeName().compareTo("Day") == 0) {
							if (xml.getAttributes().getNamedItem("value").getNodeValue().compareTo("") != 0) {
								Dia d = new Dia(xml);
								if (primera) { localidad.setCreacion(d.getFechaNormalizada()); primera = false; }
								dias.add(d);
							}
						}
						
						try { xml = xml.getNextSibling(); }
						catch (IndexOutOfBoundsException e) { xml = null; }
					}
		
					//copiar valores
					prediccion.setCambio(true);
					prediccion.setDias(dias);
					//guardar prediccion
					Prediccion.guardar(contexto, true, prediccion); 
					salida = true;	//proceso exitoso
				}
			}
			
			return salida;
		}
		/**
		 * Reports success or failure to the current delegate on the main thread.
		 */
		protected void onPostExecute (Boolean result) {
			prediccion.getDelegate().recargada(prediccion, result);
			super.onPostExecute(result);
		}
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * Returns the started task so callers such as Localidades.descargarPrediccion can track or
	 * cancel it. url is the server base, without parameters.
	 */
	public final Comprobar comprobar(String url) {
		Comprobar c = new Comprobar(this);
		c.execute(url);
		return c;
	}
	/**
	 * contexto is needed because the download is saved through a connection opened inside the
	 * task.
	 */
	public final Recargar recargar(Context contexto, String url) {
		Recargar r = new Recargar(contexto, this);
		r.execute(url);
		return r;
	}

	public final Localidad getLocalidad() { return localidad; }
	
	public final boolean isCambio() { return cambio; }
	private void setCambio(boolean cambio) { this.cambio = cambio; }
}
