package com.weltefen.utiles;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

/**
 * Caches the app language and stores it in configuracion row 2. Index 0 of codigoIdioma means
 * following the system language.
 */
public final class Idioma {

	/**
	 * Stored values and indices differ from 5 upwards: eu is index 5 but stored as 9, and stored 5
	 * maps back to index 6, fr. The two tables must stay inverse to each other.
	 */
	public final static String[] codigoIdioma={"-","ca","de","en","es","eu","fr","gl","it","pt"};
	// indice de codigoIdioma -> valor guardado en configuracion
	public final static int[] relacionIdioma={0,1,2,3,4,9,5,6,7,8};
	// valor guardado en configuracion -> indice de codigoIdioma
	public final static int[] relacionIdiomaInverso={0,1,2,3,4,6,7,8,9,5};
	
	//CACHE
	private static boolean cargado=false;
	/**
	 * Null until comprobarIdiomaDefault reads it from the system locale.
	 */
	private static String idioma_default=null;
	private static String idioma="";
	
	/*
	 * APARTADO SOBRE LA PARTE ESTATICA DE LA CLASE
	 */
	
	/*
	 * CARGAR EL IDIOMA GUARDADO EN LA CONFIGURACION
	 */
	public final static void cargar(final Context contexto,
			final boolean forzar) {
		// cargado is set even when the database cannot be opened, so later calls do not retry
		// unless forzar is true.
		if(!isCargado()||forzar) {
			final SQLiteDatabase db=DB.iniciar(contexto);
			if(db!=null) {
				final Cursor resultados=db.rawQuery("SELECT valor FROM configuracion WHERE id=2",
						new String[]{});
				int valor;
				// A stored 0 or a missing row both fall back to the system language. That branch
				// only changes the cached code and leaves the resources configuration as it is.
				if(resultados.moveToFirst()&&(valor=resultados.getInt(resultados.getColumnIndex("valor")))>0) {
					set(relacionIdiomaInverso[valor],contexto);
				} else {
					set(getDefault());
				}
				resultados.close();
				db.close();
			}
			setCargado(true);
		}
	}
	
	public final static void guardar(final Context contexto) {
		// Does nothing before cargar has run, so the empty initial language never overwrites a
		// stored choice.
		if(isCargado()) {
			final SQLiteDatabase db=DB.iniciar(contexto);
			if(db!=null) {
				int id_idioma=0;
				// Starts at 1 so "-" is never matched; no match leaves 0.
				for(int i=1,l=codigoIdioma.length;i<l;i++) {
					if(codigoIdioma[i].equalsIgnoreCase(get())) {
						id_idioma=i;
					}
				}
				// SI COINCIDE CON EL IDIOMA DEL SISTEMA SE GUARDA 0
				if(id_idioma>0) {
					// A choice equal to the system language is stored as 0, so the app keeps
					// following the system if it changes. With system es and chosen es, 0 is
					// stored.
					if(codigoIdioma[id_idioma].equalsIgnoreCase(getDefault())) {
						id_idioma=0;
					}
				}
				final ContentValues parametros=new ContentValues();
				parametros.put("valor", relacionIdioma[id_idioma]);
				db.update("configuracion", parametros, "id='2'", new String[]{});
				db.close();
			}
		}
	}
	
	/*
	 * METODOS GETTER Y SETTER DE LA CLASE
	 */
	
	public final static boolean isCargado() {
		return cargado;
	}
	
	public final static void setCargado(final boolean cargado) {
		Idioma.cargado=cargado;
	}
	
	public final static String get() {
		return idioma;
	}
	
	public final static void set(final String idioma) {
		Idioma.idioma=idioma;
	}
	
	public final static String getDefault() {
		return idioma_default;
	}
	
	public final static void setDefault(final String idioma_default) {
		Idioma.idioma_default=idioma_default;
	}
	
	/**
	 * id_idioma is an index into codigoIdioma, not a stored value; 0 or less means the system
	 * language.
	 */
	public final static void set(final int id_idioma, final Context contexto) {
		if(id_idioma>0) {
			set(codigoIdioma[id_idioma]);
		} else {
			set(getDefault());
		}
		establecerIdioma(contexto);
	}
	
	/*
	 * METODOS DE LA CLASE
	 */
	
	/*
	 * ESTABLECER IDIOMA
	 */
	public final static void establecerIdioma(final Context contexto) {
		final Resources recursos=contexto.getResources();
		final Configuration configuracion=recursos.getConfiguration();
		configuracion.locale=new Locale(get());
		recursos.updateConfiguration(configuracion, recursos.getDisplayMetrics());
	}
	
	/*
	 * ESTABLECER EN UNA PANTALLA EL IDIOMA ELEGIDO, CARGANDOLO SI AUN NO LO ESTA
	 */
	public final static void establecerIdiomaPantalla(final Context contexto) {
		// Each screen has its own resources. The system language is read only while nothing is
		// loaded, when the screen's resources still hold it.
		if(!isCargado()) {
			comprobarIdiomaDefault(contexto);
		}
		establecerIdioma(contexto);
	}
	
	/*
	 * TOMAR EL IDIOMA DEFAULT DEL SISTEMA Y CARGAR EL GUARDADO
	 */
	public final static void comprobarIdiomaDefault(final Context contexto) {
		comprobarIdiomaDefault(contexto,false);
	}
	
	public final static void comprobarIdiomaDefault(final Context contexto,
			final boolean forzar) {
		// The system language must be read before cargar, which falls back to it.
		setDefault(contexto.getResources().getConfiguration().locale.getLanguage());
		cargar(contexto,forzar);
	}
	
}
