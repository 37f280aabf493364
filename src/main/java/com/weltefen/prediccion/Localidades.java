/*
 * Keeps the saved places in two static lists, pinned (fijas) and unpinned (nofijas), which get()
 * joins into one ordered list with pinned places first. cargar starts a one-time background load
 * from the localidades table. The CargarLocalidades task fills lists of its own, and only in
 * onPostExecute does it publish them, trim them with limpiar and clear the cargando flag. The
 * other methods work on these shared lists and, for selection, deletion, trimming and saving, also
 * write to the database. Forecast check tasks started for each place are kept in hilos so they can
 * be pruned or cancelled together.
 */
package com.weltefen.prediccion;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class Localidades {
	//variables
	private static int maxLocalidades = 5;
	/**
	 * Both lists stay null until CargarLocalidades publishes its own, so methods that call size()
	 * or add() on them need loading to have finished; get() skips a null list.
	 */
	private static ArrayList<Localidad> fijas = null;
	private static ArrayList<Localidad> nofijas = null;
	/**
	 * Holds tasks started by descargarPrediccion. anadirHilo prunes finished or cancelled tasks
	 * before each add, so the list keeps only pending or running tasks plus the newest one.
	 */
	private static ArrayList<AsyncTask<String, Void, Boolean>> hilos = new ArrayList<AsyncTask<String,Void,Boolean>>();
	/**
	 * cargado guards against a second load. cargando starts true, so isCargando reports loading
	 * even before cargar is called, until onPostExecute sets it to false.
	 */
	private static boolean cargado = false;
	private static boolean cargando = true;
	
	//métodos
	public static final void cargar(Context contexto) { cargar(contexto, null); }
	/**
	 * The load runs asynchronously, so the lists are not ready until isCargando() returns false.
	 * When url is given, it is used to fill in missing coordinates. It runs once per process; later
	 * calls keep the places in memory.
	 */
	public static final void cargar(Context contexto, String url) {
		// The flag is set before the task starts, so a call made while the first load is still
		// running starts nothing; setCargado(false) allows a new load.
		if (!cargado) {
			cargado = true;
			CargarLocalidades c = new CargarLocalidades(contexto, url);
			c.execute();
		}
	}
	
	/**
	 * Points every existing forecast at the same delegate, so the callbacks of later check or
	 * download tasks go to d rather than to each Prediccion itself. Places without a forecast are
	 * skipped.
	 */
	public static final void delegarPrediccion(PrediccionDelegate d) {
		ArrayList<Localidad> l = get();
		Iterator<Localidad> iterador = l.iterator();
	            	
        while (iterador.hasNext()) {
               Localidad localidad = iterador.next();
               Prediccion prediccion = localidad.getPrediccion();
               	
               if (prediccion!=null) prediccion.setDelegate(d);
        }
	}
	/**
	 * Starts one check task for each place that has a forecast, passing the server base url, and
	 * records each task in hilos so cancelarHilos can stop them. Results arrive through each
	 * forecast's delegate.
	 */
	public static final void descargarPrediccion(String url) {
		ArrayList<Localidad> l = get();
		Iterator<Localidad> iterador = l.iterator();
	            	
        while (iterador.hasNext()) {
        	Localidad localidad = iterador.next();
        	Prediccion prediccion = localidad.getPrediccion();
                	
        	if (prediccion != null) {
        		AsyncTask<String, Void, Boolean> task = prediccion.comprobar(url);
        		anadirHilo(task);
        	}
        }
	}
	
	/**
	 * Moves places stored as numbered keys in the ficheroconfiguracion preferences into the
	 * database, then removes those keys and the old XML cache directory. With favoritos at 0 or
	 * missing, nothing happens. For a total of 2 it reads LocalidadId0, LocalidadNombre0 and so
	 * on, then LocalidadId1 and so on, and saves each place with its index as its order.
	 */
	public static final void transferirAdb(SQLiteDatabase db, Context contexto) {
		SharedPreferences configuracion = contexto.getSharedPreferences("ficheroconfiguracion", Context.MODE_PRIVATE);
		int total = configuracion.getInt("favoritos", 0);
		
		if (total > 0) {
			//transferir localidades
			for (int i=0; i < total; i++) {
				String v = Integer.toString(i);
				// Keys that are missing fall back to 0, to an empty string or to false.
				Localidad l = new Localidad(db, configuracion.getInt("LocalidadId"+v, 0), 
						configuracion.getString("LocalidadNombre"+v, ""), 
						configuracion.getString("LocalidadProvincia"+v, ""), 
						configuracion.getString("LocalidadURL"+v, ""), 
						configuracion.getInt("LocalidadCreacion"+v, 0), 
						configuracion.getBoolean("LocalidadFija"+v, false), 
						false, 0, 0);
				l.guardar(contexto, i);
			}
			
			SharedPreferences.Editor editor = configuracion.edit();
			
			//borrar entradas
			editor.remove("favoritos");
			editor.remove("maxFavoritos");
			//borrar localidades
			for (int i=0; i < total; i++) {
				String v = Integer.toString(i);
				editor.remove("LocalidadId"+v); editor.remove("LocalidadNombre"+v); editor.remove("LocalidadProvincia"+v);
				editor.remove("LocalidadURL"+v); editor.remove("LocalidadXML"+v); editor.remove("LocalidadCreacion"+v);
				editor.remove("LocalidadFija"+v);
			}
			// Keys are removed only after every place has been saved, and commit writes them
			// synchronously.
			editor.commit();
			
			//borrar ficheros
			File directorio = new File(Prediccion.BASEDIR);
			File ficheros[] = directorio.listFiles();
	        // Files are deleted first because File.delete removes a directory only when it is
	        // empty. listFiles returns null when the directory does not exist.
	        if (ficheros != null) for (int i=0; i < ficheros.length; i++) ficheros[i].delete();
	        directorio.delete();
		}
	}
	
	/**
	 * Makes l the only selected place: any other selected place is cleared and the entry with l's
	 * id is set, both in memory and in the seleccionada column. Matching is by id, so l need not
	 * be the object held in the list. If the database cannot be opened, only the in-memory flags
	 * change.
	 */
	public static final synchronized void predeterminar(Localidad l, Context contexto) {
		SQLiteDatabase db = DB.iniciar(contexto);
		
		ArrayList<Localidad> locs = Localidades.get();
		Iterator<Localidad> i = locs.iterator();
		
		while (i.hasNext()) {
			Localidad loc = i.next();
			if (loc.isSeleccionada() && loc.getId()!=l.getId()) {
				loc.setSeleccionada(false);
				
				if (db != null) {
        			ContentValues valores = new ContentValues();
        			
        			valores.put("seleccionada", loc.isSeleccionada()?1:0);
        			db.update("localidades", valores, "id=?", new String[]{Integer.toString(loc.getId())});
				}
			}
			if (loc.getId()==l.getId()) {
				loc.setSeleccionada(true);
				
				if (db != null) {
        			ContentValues valores = new ContentValues();
        			
        			valores.put("seleccionada", loc.isSeleccionada()?1:0);
        			db.update("localidades", valores, "id=?", new String[]{Integer.toString(loc.getId())});
				}
			}
		}
		
		if (db!=null) db.close();
	}
	/**
	 * Returns the selected place, or null when the list is empty; if several places are selected,
	 * the last one in list order wins. When none is selected, the first place (pinned places come
	 * first) becomes the default and is saved through predeterminar.
	 */
	public static final Localidad predeterminada(Context contexto) {
		Localidad salida = null;
		
		if (cantidad()>0) {
			ArrayList<Localidad> locs = Localidades.get();
			Iterator<Localidad> i = locs.iterator();
		
			while (i.hasNext()) {
				Localidad loc = i.next();
				if (loc.isSeleccionada()) {
					salida = loc;
				}
			}
		
			if (salida == null) {
				salida = locs.get(0);
				predeterminar(salida, contexto);
			}
		}
		
		return salida;
	}
	
	/**
	 * Deletes the place with this id through Localidad.borrar and, only if that succeeds, removes
	 * it from the pinned or unpinned list it belongs to. Returns false when the id is unknown,
	 * when the database cannot be opened or when the delete fails.
	 */
	public static final boolean borrar (int id, Context contexto, boolean completo) {
		Localidad localidad = getId(id);
		boolean salida = false;
        
        if (localidad != null) {
                SQLiteDatabase db = DB.iniciar(contexto);
                
                if (db != null) {
                	if (localidad.borrar(db, completo)) {
                		salida = true;
                		
                		ArrayList<Localidad> locs = null;
                		if (localidad.isFija()) locs = getFijas(); else locs = getNoFijas();
                		int cant = locs.size();
                	
                		for (int i=0; i < cant; i++) {
                			Localidad loc = locs.get(i);
                			if (loc.getId()==id) {
                				locs.remove(i);
                				cant = locs.size();
                			}
                		}
                	}
                	
                	db.close();
                }
        }
        
        return salida;
	}
	
	/**
	 * Rebuilds both lists from the combined list, so a place whose fija flag has changed moves to
	 * the matching list. Order within each group is kept.
	 */
	public static final void ordenar() {
		ArrayList<Localidad> fijas = new ArrayList<Localidad>();
		ArrayList<Localidad> nofijas = new ArrayList<Localidad>();
        
		ArrayList<Localidad> lista = get();
		Iterator<Localidad> iterador = lista.iterator();
		
		while (iterador.hasNext()) {
			Localidad l = iterador.next();
			
			if (l.isFija()) fijas.add(l); else nofijas.add(l);
		}
		
		setFijas(fijas);
		setNoFijas(nofijas);
	}
	
	public static final int getMaxLocalidades() { return maxLocalidades; }
	public static final void setMaxLocalidades(int maxLocalidades) { Localidades.maxLocalidades = maxLocalidades; }
	
	/**
	 * Returns a new list, so callers can iterate it while the stored lists change, but its
	 * elements are the same shared objects. Before loading finishes it is empty.
	 */
	public static final ArrayList<Localidad> get() {
		ArrayList<Localidad> fijas = getFijas();
		ArrayList<Localidad> nofijas = getNoFijas();
		ArrayList<Localidad> salida = new ArrayList<Localidad>();
		
		if (fijas != null) salida.addAll(fijas);
		if (nofijas != null) salida.addAll(nofijas);
		
		return salida;
	}
	public static final ArrayList<Localidad> getFijas() { return fijas; }
	public static final void setFijas(ArrayList<Localidad> fijas) { Localidades.fijas = fijas; }
	public static final ArrayList<Localidad> getNoFijas() { return nofijas; }
	public static final void setNoFijas(ArrayList<Localidad> nofijas) { Localidades.nofijas = nofijas; }
	
	/**
	 * Adds the place to the list that matches its fija flag unless a place with the same id is
	 * already present, then trims with limpiar, which may delete the earliest entries from the
	 * database. The new place itself is not written here.
	 */
	public static final void anadir(Localidad localidad, SQLiteDatabase db) {
		boolean existe = false;
		
		//comprobar si ya existe la localidad en el listado
		Iterator<Localidad> i = get().iterator();
		while (i.hasNext()) {
			Localidad l = i.next();
			if (l.getId()==localidad.getId()) existe = true;
		}
		
		//si no existe, anadirla en las listas de fijas y nofijas
		if (!existe) {
			if (localidad.isFija()) fijas.add(localidad); else nofijas.add(localidad);
			limpiar(db);
		}
	}
	/**
	 * Trims both lists to maxLocalidades by removing entries from the front and deleting each one
	 * from the database. Pinned places are cut to max first, then unpinned places to whatever is
	 * left, but never below one. Example: with max 5, 4 pinned and 3 unpinned, the pinned places
	 * stay at 4 and the unpinned are cut to max(5-4,1)=1, so two are deleted. With 5 pinned, the
	 * unpinned places are still kept at 1.
	 */
	public static final void limpiar(SQLiteDatabase db) {
		int max = getMaxLocalidades();
		
		//bucle para las localidades fijas
		int cant = max;
		while(cantidadFijas() > cant) {
			Localidad l = fijas.get(0);	//tomar la primera localidad fija
			l.borrar(db, true);
			fijas.remove(0);			//y borrarla
		}
		
		//bucle para las localidades no fijas (se conserva al menos una)
		cant = Math.max(max-cantidadFijas(), 1);
		while(cantidadNoFijas() > cant) {
			Localidad l = nofijas.get(0);
			l.borrar(db, true);
			nofijas.remove(0);
		}
	}
	/**
	 * Each forecast is written only if it has changed, since Prediccion.guardar checks isCambio().
	 * Places without a forecast are skipped.
	 */
	public static final synchronized void actualizar(Context contexto) {
		// Every place's own row is written on each call; the connection is opened and closed here.
		SQLiteDatabase db = DB.iniciar(contexto);
		
		if (db != null) {
			Iterator<Localidad> i = Localidades.get().iterator();
			
			while (i.hasNext()) {
				Localidad l = i.next();
				l.guardar(db);
				if (l.getPrediccion() != null) l.getPrediccion().guardar(db, false);
			}
			
			db.close();
		}
	}
	/**
	 * Writes every place with a running order index, pinned first, so a reload using ORDER BY
	 * orden restores the same sequence. With 2 pinned and 3 unpinned places the orders are 0-1 and
	 * 2-4. The caller owns db and closes it.
	 */
	public static final synchronized void guardar(SQLiteDatabase db) {
		//fijas, nofijas
		int orden = 0;
		for (Localidad l : getFijas()) {
			l.guardar(db, orden);
			orden++;
		}
		for (Localidad l : getNoFijas()) {
			l.guardar(db, orden);
			orden++;
		}
	}
	
	public static final int cantidadFijas() { return fijas.size(); }
	public static final int cantidadNoFijas() { return nofijas.size(); }
	public static final int cantidad() { return cantidadFijas()+cantidadNoFijas(); }
	/**
	 * Index i counts pinned places first and then unpinned ones. An out-of-range i returns null
	 * instead of throwing.
	 */
	public static final Localidad getIndice(int i) {
		ArrayList<Localidad> locs = get();
		int cant = cantidad();
		Localidad salida = null;
		
		if (cant!=0 && i>=0 && i<cant) salida = locs.get(i);
		
		return salida;
	}
	/**
	 * Linear search over the combined list; returns the first match or null.
	 */
	public static final Localidad getId(int id) {
		ArrayList<Localidad> locs = get();
		Iterator<Localidad> iterador = locs.iterator();
		Localidad salida = null;
		
        while (iterador.hasNext()) {
                Localidad localidad = iterador.next();
                if (localidad.getId() == id) { salida = localidad; break; }
        }
        
        return salida;
	}
	
	public static final ArrayList<AsyncTask<String,Void,Boolean>> getHilos() { return hilos; }
	public static final void setHilos (ArrayList<AsyncTask<String,Void,Boolean>> hilos) { Localidades.hilos = hilos; }
	public static final void anadirHilo (AsyncTask<String,Void,Boolean> hilo) {
		limpiarHilos();
		hilos.add(hilo);
	}
	/**
	 * Replaces hilos with a new list of the tasks that are neither cancelled nor finished. Pending
	 * tasks are kept.
	 */
	public static final void limpiarHilos () {
		ArrayList<AsyncTask<String,Void,Boolean>> vivos = new ArrayList<AsyncTask<String,Void,Boolean>>();
		
		for (AsyncTask<String,Void,Boolean> h : getHilos()) {
			boolean cancelled = h.isCancelled();
			boolean finished = h.getStatus() == AsyncTask.Status.FINISHED;
			
			if (!cancelled && !finished) vivos.add(h);
		}
		setHilos(vivos);
	}
	/**
	 * Asks every tracked task to cancel, with interruption, and then drops all of them, since
	 * limpiarHilos removes cancelled tasks.
	 */
	public static final void cancelarHilos () {
		for (AsyncTask<String,Void,Boolean> h : getHilos()) {
			h.cancel(true);
		}
		
		limpiarHilos();
	}
	
	public static void setCargado(boolean cargado) { Localidades.cargado = cargado; }
	public static boolean isCargando() { return Localidades.cargando; }
	public static void setCargando(boolean cargando) { Localidades.cargando = cargando; }

	/**
	 * Loads the saved places on a background thread into private lists and publishes them on the
	 * main thread only when it finishes, so the shared lists are never seen half filled.
	 */
	public static final class CargarLocalidades extends AsyncTask<Void, Void, Void> {
		private Context context;
		private ArrayList<Localidad> fijas;
		private ArrayList<Localidad> nofijas;
		public String url;
		
		public CargarLocalidades(Context contexto, String url) {
			this.url = url;
			context = contexto;
			fijas = new ArrayList<Localidad>();
			nofijas = new ArrayList<Localidad>();
		}
		
		/**
		 * Runs the preferences migration for installs whose old version code is below 17, reads
		 * the maximum place count, then builds one Localidad per row in stored order.
		 */
		protected Void doInBackground(Void... p) {
			SQLiteDatabase db = DB.iniciar(context);
			
			if (Configuracion.VERSION_CODE_OLD < 17) {
				Localidades.transferirAdb(db, context);
			}
			
			if (db != null) {
				//recuperar configuracion
				Cursor cursor = db.rawQuery("SELECT valor FROM configuracion WHERE id=1", new String[]{});
				if (cursor.moveToFirst()) {
					Localidades.setMaxLocalidades(cursor.getInt(cursor.getColumnIndex("valor")));
	   		    }
    	   		cursor.close();
    	   		
				//recuperar localidades
				cursor = db.rawQuery("SELECT * FROM localidades ORDER BY orden ASC", new String[]{});
				if (cursor.moveToFirst()) {
					do {
						Localidad l = new Localidad(db, cursor);
						
						//completar datos si faltan las coordenadas
						if (url != null && l.getLongitud() == 0.0 && l.getLatitud() == 0.0) {
							if (l.comprobarEstatico(url)) l.guardar(db);
						}
						
						if (l.isFija()) fijas.add(l); else nofijas.add(l);
					} while (cursor.moveToNext());
				}
				cursor.close();
				
				db.close();
			}
			
			return null;
		}
		/**
		 * Publishes the lists, trims them using a fresh connection, and only then clears cargando,
		 * so a caller polling isCargando sees the lists already trimmed.
		 */
		protected void onPostExecute (Void result) {
			setFijas(fijas);
			setNoFijas(nofijas);
			
			SQLiteDatabase db = DB.iniciar(context);
			
			if (db != null) {
				limpiar(db);
				db.close();
			}
			
			setCargando(false);
			super.onPostExecute(result);
		}
		
	}
}
