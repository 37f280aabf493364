/*
 * Represents a forecast location stored in the localidades table, together with the Prediccion
 * loaded from the same database. Every constructor funnels through inicializar, which resets the
 * flags, makes the object its own delegate and builds the prediction only when a database is
 * given. Server checks overwrite the name, province, url and coordinates and set cambio when any
 * of them differs. guardar(db) writes the row back only while that flag is set. Deletion removes
 * the horas and dias rows before the localidades row.
 */
package com.weltefen.prediccion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.weltefen.utiles.DB;
import com.weltefen.utiles.PeticionURL;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementing LocalidadDelegate lets each instance act as its own default listener, so a check
 * started with comprobar always has a delegate to report to.
 */
public final class Localidad implements LocalidadDelegate{
	private int id, creacion;
	/**
	 * cambio is true while the in-memory fields differ from the stored row, and erronea is true
	 * when the location could not be loaded.
	 */
	private boolean fija, erronea, seleccionada, cambio;
	private String nombre, provincia, url;
	private double longitud, latitud;
	/**
	 * Null whenever the object was built without a database.
	 */
	private Prediccion prediccion;
	private LocalidadDelegate delegate;
	
	/**
	 * Query suffix for the check request; the location id is appended after id=.
	 */
	public static final String PARAMETROS_CHECK = "?tipo=1&v=3&id=";
	
	/**
	 * Loads the location's row by id. A null database or a missing row yields an empty location
	 * with no prediction, flagged as erronea.
	 */
	public Localidad(SQLiteDatabase db, int id) {
		Cursor resultados;
		
		if (db != null) {
			resultados = db.rawQuery("SELECT * FROM localidades WHERE id=? ORDER BY orden ASC", new String[] { Integer.toString(id) });
	        if (resultados.moveToFirst()) 
	        	this.inicializar(db, id, resultados.getString(resultados.getColumnIndex("nombre")), resultados.getString(resultados.getColumnIndex("provincia")), resultados.getString(resultados.getColumnIndex("url")), resultados.getInt(resultados.getColumnIndex("creacion")), resultados.getInt(resultados.getColumnIndex("fija")) == 1, resultados.getInt(resultados.getColumnIndex("seleccionada")) == 1, resultados.getDouble(resultados.getColumnIndex("longitud")),  resultados.getDouble(resultados.getColumnIndex("latitud")));
	        else {
	        	// The erronea flag is set after inicializar because inicializar always clears it.
	        	this.inicializar(null, id, "", "", "", 0, false, false, 0, 0);
	        	this.setErronea(true);
	        }
	        // The cursor is closed on both branches, whether or not a row was found.
	        resultados.close();
		}
		else {
			this.inicializar(null, id, "", "", "", 0, false, false, 0, 0);
        	this.setErronea(true);
		}
    }
	
	/**
	 * Reads whichever row the cursor currently points at; the caller positions the cursor and
	 * closes it.
	 */
	public Localidad(SQLiteDatabase db, Cursor resultados) {
		this.inicializar(db, resultados.getInt(resultados.getColumnIndex("id")), resultados.getString(resultados.getColumnIndex("nombre")), resultados.getString(resultados.getColumnIndex("provincia")), resultados.getString(resultados.getColumnIndex("url")), resultados.getInt(resultados.getColumnIndex("creacion")), resultados.getInt(resultados.getColumnIndex("fija")) == 1, resultados.getInt(resultados.getColumnIndex("seleccionada")) == 1, resultados.getDouble(resultados.getColumnIndex("longitud")),  resultados.getDouble(resultados.getColumnIndex("latitud")));
	}
	
	/**
	 * Empty placeholder with no prediction, always flagged as erronea.
	 */
	public Localidad() {
		this.inicializar(null, id, "", "", "", 0, false, false, 0, 0);
    	this.setErronea(true);
	}
	
	public Localidad(SQLiteDatabase db, int id, String nombre, String provincia, String url, int creacion, boolean fija, boolean seleccionada, double longitud, double latitud) {
		this.inicializar(db, id, nombre, provincia, url, creacion, fija, seleccionada, longitud, latitud);
	}
	
	/**
	 * The prediction is built last, once every field has been set, since this object is passed to
	 * the Prediccion constructor.
	 */
	private final void inicializar(SQLiteDatabase db, int id, String nombre, String provincia, String url, int creacion, boolean fija, boolean seleccionada, double longitud, double latitud) {
		this.setId(id);
		this.setNombre(nombre);
		this.setProvincia(provincia);
		this.setUrl(url);
		this.setFija(fija);
		this.setCreacion(creacion);
		this.setSeleccionada(seleccionada);
		this.setErronea(false);
		this.setLongitud(longitud);
		this.setLatitud(latitud);
		this.setCambio(false);
		
		// Any delegate set earlier is replaced by the object itself.
		this.setDelegate(this);
		
		this.inicializarPrediccion(db);
	}
	
	/**
	 * Public so a caller can reload the prediction later; passing null drops it.
	 */
	public final void inicializarPrediccion(SQLiteDatabase db) {
		if (db == null)
			this.prediccion = null;
		else
			this.prediccion = new Prediccion(db, this);
	}
	
	/**
	 * Without forzar, the location is kept and false is returned while any widgets row still
	 * refers to it. Otherwise the static borrar runs and its result is returned.
	 */
	public final boolean borrar(SQLiteDatabase db, boolean forzar) {
		boolean retorno;
		
		retorno = false;
		
		if (forzar)
			retorno = Localidad.borrar(db, this);
		else {
			Cursor resultado = db.rawQuery("SELECT id FROM widgets WHERE localidad=?", new String[] { Integer.toString(this.getId())});
			if (resultado.moveToFirst()) {
				retorno = false;
				resultado.close();
			}
			else {
				resultado.close();
				retorno = Localidad.borrar(db, this);
			}
		}
		
		return retorno;
	}
	
	/**
	 * Synchronized on the class, so two deletions never interleave. Hours and days are removed
	 * before the location row. The result is true even when no rows matched.
	 */
	public static final synchronized boolean borrar(SQLiteDatabase db, Localidad loc) {
		boolean retorno;
		String localidad;
		
		retorno = true;
		
		localidad = Integer.toString(loc.getId());
		
		db.delete("horas", "localidad=?", new String[] { localidad });
		db.delete("dias", "localidad=?", new String[] { localidad });
		db.delete("localidades", "id=?", new String[] { localidad });
		
		return retorno;
	}
	
	/**
	 * Collects the ids of every widget bound to this location; the list is empty when there are
	 * none.
	 */
	public final ArrayList<Integer> widgets(SQLiteDatabase db) {
		ArrayList<Integer> retorno;
		Cursor resultado;
		
		retorno = new ArrayList<Integer>();
		
		resultado = db.rawQuery("SELECT id FROM widgets WHERE localidad=?", new String[] { Integer.toString(this.getId()) });
		if (resultado.moveToFirst()) {
			do {
				retorno.add(resultado.getInt(resultado.getColumnIndex("id")));
			} while (resultado.moveToNext());
		}
		resultado.close();
		
		return retorno;
	}
	
	/**
	 * Writes the full row, including its position in the list; db.replace inserts it or overwrites
	 * a row that clashes on a unique key.
	 */
	public final void guardar(SQLiteDatabase db, int orden) {
		ContentValues cv = new ContentValues();
		
		cv.put("id", this.getId());
		cv.put("nombre", this.getNombre());
		cv.put("provincia", this.getProvincia());
		cv.put("url", this.getUrl());
		cv.put("fija", this.isFija() ? 1 : 0);
		cv.put("creacion", this.getCreacion());
		// This overload always writes salida as 0. The prediction is saved after the location row.
		cv.put("salida", 0);
		cv.put("seleccionada", this.isSeleccionada() ? 1 : 0);
		cv.put("orden", orden);
		cv.put("longitud", this.getLongitud());
		cv.put("latitud", this.getLatitud());
		
		db.replace("localidades", null, cv);
		
		Prediccion prediccion = this.getPrediccion();
		if (prediccion != null)
			prediccion.guardar(db, false);
	}
	
	/**
	 * Opens its own connection and closes it afterwards; nothing is saved when DB.iniciar returns
	 * null.
	 */
	public final void guardar(Context contexto, int orden) {
		SQLiteDatabase db;
		
		db = DB.iniciar(contexto);
		if (db != null) {
			this.guardar(db, orden);
			db.close();
		}
	}
	
	/**
	 * Does nothing unless cambio is set. The update leaves orden untouched, so the location keeps
	 * its place in the list. salida is taken from the prediction, or is 12 when there is none.
	 */
	public final void guardar(SQLiteDatabase db) {
		ContentValues cv;
		
		if (this.isCambio()) {
			cv = new ContentValues();
			
			cv.put("id", this.getId());
			cv.put("nombre", this.getNombre());
			cv.put("provincia", this.getProvincia());
			cv.put("url", this.getUrl());
			cv.put("fija", this.isFija() ? 1 : 0);
			cv.put("creacion", this.getCreacion());
			if (this.getPrediccion() != null)
				cv.put("salida", this.getPrediccion().getSalida());
			else 
				cv.put("salida", 12);
			cv.put("seleccionada", this.isSeleccionada() ? 1 : 0);
			cv.put("longitud", this.getLongitud());
			cv.put("latitud", this.getLatitud());
			
			db.update("localidades", cv, "id=?", new String[] { Integer.toString(this.getId())});
			
			
			// Clearing the flag here stops the next call from repeating the same update.
			this.setCambio(false);
		}
	}
	
	public final void guardar(Context contexto) {
		SQLiteDatabase db;
		
		db = DB.iniciar(contexto);
		if (db != null) {
			this.guardar(db);
			db.close();
		}
	}
	
	/**
	 * Returns false and writes nothing when the id is already stored. Otherwise it appends the
	 * location at the end of the list and returns true.
	 */
	public final boolean comprobarLocalidad(SQLiteDatabase db) {
		boolean retorno;
		Cursor resultado;
		
		retorno = true;
		
		resultado = db.rawQuery("SELECT id FROM localidades WHERE id=?", new String[] { Integer.toString(this.getId()) });
		if (resultado.moveToFirst()) {
        	retorno = false;
        	 resultado.close();
        }
        else {
        	 resultado.close();
        	 // LIMIT 0,1 on a descending sort reads only the highest orden.
        	 resultado = db.rawQuery("SELECT orden FROM localidades ORDER BY orden DESC LIMIT 0,1", new String[0]);
        	 int max;
        	 if (resultado.moveToFirst()) 
        		 max = resultado.getInt(resultado.getColumnIndex("orden"));
        	 else 
        		 max = -1;
        	 resultado.close();
        	 // The new location goes after the current highest orden, so with orders 0, 1 and 3 it
        	 // is saved with 4. It gets 0 when the table is empty.
        	 this.guardar(db, max + 1);
        }
		
		return retorno;
	}
	
	/**
	 * Consulta al servidor los datos de la localidad y marca si han cambiado
	 */
	public Boolean comprobarEstatico(String servidor) {
		Node XML;
		NamedNodeMap elemento;
		Node firstChild;
		String nom, pro, ur;
		double lon, lat;
		
		// Blocking network call on the calling thread. The response's first element must carry
		// nombre, provincia and url attributes, or the data is not usable and false is returned.
		XML = PeticionURL.peticionXMLInterpretada(servidor + Localidad.PARAMETROS_CHECK + Integer.toString(this.getId()));
		if (XML != null) {
			firstChild = XML.getFirstChild();
			if (firstChild != null) {
				elemento = firstChild.getAttributes();
				
				if (elemento != null && elemento.getNamedItem("nombre") != null && elemento.getNamedItem("provincia") != null && elemento.getNamedItem("url") != null) {
					// The old values are kept so the change check below can compare them with the
					// server's.
					nom = this.getNombre();
					pro = this.getProvincia();
					ur = this.getUrl();
					lon = this.getLongitud();
					lat = this.getLatitud();
					
					this.setNombre(elemento.getNamedItem("nombre").getNodeValue());
					this.setProvincia(elemento.getNamedItem("provincia").getNodeValue());
					this.setUrl(elemento.getNamedItem("url").getNodeValue());
			    	try {
			    		this.setLongitud(Double.parseDouble(elemento.getNamedItem("longitud").getNodeValue()));
		    			this.setLatitud(Double.parseDouble(elemento.getNamedItem("latitud").getNodeValue()));
			    	} catch (NumberFormatException | NullPointerException e) {
			    		// If either coordinate is missing or fails to parse, both are reset to 0.0,
			    		// even if longitude had already parsed.
			    		this.setLongitud(0.0);
		    			this.setLatitud(0.0);
			    	}
			    	
			    	// The flag is overwritten, not combined with the earlier value. So if
			    	// establecerFija had set cambio and the server data matches, the pending
			    	// change is lost. Example: stored longitude 2.5 and a reply without latitud
			    	// gives 0.0 for both coordinates, so cambio becomes true.
			    	this.setCambio((nom.compareTo(this.getNombre()) != 0) || (pro.compareTo(this.getProvincia()) != 0) || (ur.compareTo(this.getUrl()) != 0) || (lon != this.getLongitud()) || (lat != this.getLatitud()));
			    					    	
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Starts the check on a background thread and returns the task so the caller can cancel it.
	 * The result reaches the delegate on the main thread.
	 */
	public final Comprobar comprobar(String servidor) {
		Comprobar comprobacion;
		
		comprobacion = new Comprobar(this);
		comprobacion.execute(servidor);
		
		return comprobacion;
	}
	
	/**
	 * Background version of comprobarEstatico with the same parsing, applied to the location it
	 * was given.
	 */
	private final class Comprobar extends AsyncTask<String, Void, Boolean> {
		private Localidad localizacion;
		
		public Comprobar(Localidad localizacion) {
			this.localizacion = localizacion;
		}
		
		/**
		 * The location's fields are changed from the worker thread, before the delegate is told.
		 */
		protected Boolean doInBackground(String... dir) { 
			String servidor;
			Node XML;
			NamedNodeMap elemento;
			Node firstChild;
			String nom, pro, ur;
			double lon, lat;
        	
	    	servidor = dir[0];
	    	
	    	XML = PeticionURL.peticionXMLInterpretada(servidor + Localidad.PARAMETROS_CHECK + Integer.toString(this.localizacion.getId()));
			// If the task was cancelled during the request, the reply is discarded and false is
			// returned.
			if (XML != null && !this.isCancelled()) {
				firstChild = XML.getFirstChild();
			
				if (firstChild != null) {
					elemento = firstChild.getAttributes();
					
					if (elemento != null && elemento.getNamedItem("nombre") != null && elemento.getNamedItem("provincia") != null && elemento.getNamedItem("url") != null) {
						nom = this.localizacion.getNombre();
						pro = this.localizacion.getProvincia();
						ur = this.localizacion.getUrl();
						lon = this.localizacion.getLongitud();
						lat = this.localizacion.getLatitud();
						
						this.localizacion.setNombre(elemento.getNamedItem("nombre").getNodeValue());
						this.localizacion.setProvincia(elemento.getNamedItem("provincia").getNodeValue());
						this.localizacion.setUrl(elemento.getNamedItem("url").getNodeValue());
				    	try {
				    		this.localizacion.setLongitud(Double.parseDouble(elemento.getNamedItem("longitud").getNodeValue()));
				    		this.localizacion.setLatitud(Double.parseDouble(elemento.getNamedItem("latitud").getNodeValue()));
				    	} catch (NumberFormatException | NullPointerException e) {
				    		this.localizacion.setLongitud(0.0);
				    		this.localizacion.setLatitud(0.0);
				    	}
				    	
				    	this.localizacion.setCambio((nom.compareTo(this.localizacion.getNombre()) != 0) || (pro.compareTo(this.localizacion.getProvincia()) != 0) || (ur.compareTo(this.localizacion.getUrl()) != 0) || (lon != this.localizacion.getLongitud()) || (lat != this.localizacion.getLatitud()));
				    					    	
						return true;
					}
				}
			}
	    	
			return false;
	    }
	    
	    /**
	     * AsyncTask calls this only when the task was not cancelled; resultado is false when the
	     * reply was unusable.
	     */
	    protected void onPostExecute(Boolean resultado) { 
	    	this.localizacion.getDelegate().actualizada(this.localizacion, resultado);
	        super.onPostExecute(resultado);
	    }
	    
	    /**
	     * Adds nothing to the default behavior, so the delegate is not told when a check is
	     * cancelled.
	     */
	    protected void onCancelled() {
	        super.onCancelled();
	    }
	}
	
	public final int getId() {
		return this.id;
	}
	private void setId(int id) {
		this.id = id;
	}
	public final String getNombre() {
		return this.nombre;
	}
	private void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public final String getProvincia() {
		return this.provincia;
	}
	private void setProvincia(String provincia) {
		this.provincia = provincia;
	}
	public final String getUrl() {
		return this.url;
	}
	private void setUrl(String url) {
		this.url = url;
	}
	public final Prediccion getPrediccion() {
		return this.prediccion;
	}
	public final boolean isFija() {
		return this.fija;
	}
	private void setFija(boolean fija) {
		this.fija = fija;
	}
	/**
	 * This is the public way to change fija in a way that guardar(db) will persist. Example: fija
	 * true set to false gives true ^ false = true, so cambio becomes true.
	 */
	public final void establecerFija(boolean fija) {
		// A pending change flag stays set when the value is the same.
		this.setCambio(this.isCambio() || (this.isFija() ^ fija));
		this.setFija(fija);
	}
	public final int getCreacion() {
		return this.creacion;
	}
	/**
	 * Does not touch cambio, so this change alone is not written by guardar(db).
	 */
	public final void setCreacion(int creacion) {
		this.creacion = creacion;
	}
	public final boolean isSeleccionada() {
		return this.seleccionada;
	}
	/**
	 * Like setCreacion, this leaves cambio unchanged.
	 */
	public final void setSeleccionada(boolean seleccionada) {
		this.seleccionada = seleccionada;
	}
	public final boolean isErronea() {
		return this.erronea;
	}
	private void setErronea(boolean erronea) {
		this.erronea = erronea;
	}
	public final double getLongitud() {
		return this.longitud;
	}
	private void setLongitud(double longitud) {
		this.longitud = longitud;
	}
	public final double getLatitud() {
		return this.latitud;
	}
	private void setLatitud(double latitud) {
		this.latitud = latitud;
	}

	public final LocalidadDelegate getDelegate() {
		return this.delegate;
	}
	/**
	 * Replaces the object that receives the results of comprobar; inicializar sets it back to the
	 * object itself.
	 */
	public final void setDelegate(LocalidadDelegate delegate) {
		this.delegate = delegate;
	}
	public final boolean isCambio() {
		return this.cambio;
	}
	private void setCambio(boolean cambio) {
		this.cambio = cambio;
	}

	/**
	 * The default delegate ignores check results, so callers that need them must set another
	 * delegate.
	 */
	@Override
	public final void actualizada(Localidad localidad, boolean resultado) {
	}
}
