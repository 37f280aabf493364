package com.weltefen.utiles;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class Unidades {

	/**
	 * Unidades de temperatura: Celsius (por defecto), Fahrenheit, Réaumur y Kelvin
	 *
	 */
	public final static class Temperatura {
	/**
	 * Identificadores y constantes de las unidades
	 */
		/* Temperaturas */
		public static final int CELSIUS = 0;
		public static final int FAHRENHEIT = 1;
		public static final int REAMUR = 2;
		public static final int KELVIN = 3;
		
		/**
		 * Input is Celsius, and CELSIUS or any unknown id returns it unchanged. For example, 20
		 * gives 68 °F, 16 °Ré or 293.15 K.
		 */
		public static final double convertir(double original, int destino) {		
			double resultado = original;
			
			/* Convertir la temperatura a la necesaria */
			switch (destino) {
				case Unidades.Temperatura.FAHRENHEIT:
					resultado = ((original * 9) / 5) + 32;
					break;
				case Unidades.Temperatura.REAMUR:
					resultado = ((original * 4) / 5);
					break;
				case Unidades.Temperatura.KELVIN:
					resultado = original + 273.15;
					break;
			}
			
			return resultado;
		}
		
	}

	/**
	 * Unidades de velocidad: Kilometros/Hora (por defecto), Metros/Segundo y Millas/Hora
	 *
	 */
	public final static class Velocidad {
		/**
		 * Identificadores y constantes de las unidades
		 */
		/* Velocidad */
		public static final int KILOMETROSHORA = 0;
		public static final int METROSSEGUNDO = 1;
		public static final int MILLASHORA = 2;
				
		/**
		 * Input is km/h, and KILOMETROSHORA or any unknown id returns it unchanged. For example,
		 * 36 km/h gives 10 m/s, and 100 km/h gives about 62.14 mph.
		 */
		public static final double convertir(double original, int destino) {		
			double resultado = original;
			
			/* Convertir la velocidad a la necesaria */
			switch (destino) {
				case Unidades.Velocidad.MILLASHORA:
					resultado /= 1.609344;
					break;
				case Unidades.Velocidad.METROSSEGUNDO:
					resultado = (resultado * 1000) / 3600;
					break;
			}
			
			return resultado;
		}
		
	}
	/**
	 * Unidades de Longitud: Metros (por defecto), Millas, Millas Náuticas, Yardas y Pulgadas
	 *
	 */
	public final static class Longitud {
		/**
		 * Identificadores y constantes de las unidades
		 */
		/* Longitud */
		public static final int METROS = 0;
		public static final int MILLAS = 1;
		public static final int MILLAS_NAUTICAS = 2;
		public static final int YARDAS = 3;
		public static final int PULGADAS = 4;
				
		/**
		 * Input is metres. The mile factors are per kilometre, hence the division by 1000 first,
		 * while the yard and inch factors are per metre. For example, 1000 m gives 0.621371 mi or
		 * 0.5399568 nmi, and 1 m gives about 1.0936 yd or 39.3701 in. An unknown id returns the
		 * metres.
		 */
		public static final double convertir(double original, int destino) {		
			double resultado = original;
			
			/* Convertir la longitud a la necesaria */
			switch (destino) {
				case Unidades.Longitud.MILLAS:
					resultado = (original / 1000) * 0.621371;
					break;
				case Unidades.Longitud.MILLAS_NAUTICAS:
					resultado = (original / 1000) * 0.5399568;
					break;
				case Unidades.Longitud.YARDAS:
					resultado = original / 0.9144;
					break;
				case Unidades.Longitud.PULGADAS:
					resultado = original * 39.3701;
					break;
			}
			
			return resultado;
		}
		
	}
	
	/**********************************************************/
	/* MANEJADORES		*/
	/**********************************************************/
	private static int unidadTemperatura = Unidades.Temperatura.CELSIUS;
	/**
	 * Both units stay at Celsius and km/h until cargar reads stored values or a setter changes
	 * them.
	 */
	private static int unidadVelocidad = Unidades.Velocidad.KILOMETROSHORA;
	
	/**********************************************************/
	/* GETTERS			*/
	/**********************************************************/
	/**
	 * Devuelve la unidad actual de medida para la temperatura
	 */
	public static final int getUnidadTemperatura() {
		return unidadTemperatura;
	}
	/**
	 * Devuelve la unidad actual de medida para la velocidad
	 */
	public static final int getUnidadVelocidad() {
		return unidadVelocidad;
	}
	
	/**********************************************************/
	/* SETTERS			*/
	/**********************************************************/
	/**
	 * Cambiar el valor de la unidad de medida para la temperatura
	 */
	public static final void setUnidadTemperatura(int valor) {
		// No range check is done. An unknown id makes convertir return the value unchanged.
		unidadTemperatura = valor;
	}
	/**
	 * Cambiar el valor de la unidad de medida para la velocidad
	 */
	public static final void setUnidadVelocidad(int valor) {
		unidadVelocidad = valor;
	}


	/**********************************************************/
	/* GESTIÓN				 */
	/**********************************************************/
	public static final void cargar(Activity contexto) {
		/* Cargar la configuración */
		SQLiteDatabase bd = DB.iniciar(contexto);
		/* Si viene de una versión anterior a la 45 leer esta información */
		if (Configuracion.VERSION_CODE_OLD < 45) {
			/* Guardaba en el fichero de opciones, se lee y se borra posteriormente */
			SharedPreferences preferencias = contexto.getSharedPreferences("ficheroconfiguracion", Context.MODE_PRIVATE);
			// A missing key reads as 0, so Celsius and km/h are written. Rows 3 and 4 must already
			// exist in configuracion, since update does not insert.
			ContentValues valores = new ContentValues();
			valores.put("valor", preferencias.getInt("unidad_temperatura", 0));
			if (bd != null) bd.update("configuracion", valores, "id=3", new String[] {});
			ContentValues valores2 = new ContentValues();
			valores2.put("valor", preferencias.getInt("unidad_velocidad", 0));
			if (bd != null) bd.update("configuracion", valores2, "id=4", new String[] {});

			/* Borrar las entradas del fichero */
			SharedPreferences.Editor editor = preferencias.edit();
			// The keys are removed only after both values have been copied to the database. commit
			// writes synchronously.
			editor.remove("unidad_temperatura");
			editor.remove("unidad_velocidad");
			editor.commit();
		}
		/* Leer las unidades desde la base de datos */
		if (bd != null) {
			// A missing row keeps the current unit. When bd is null nothing is read and the
			// current values stay.
			Cursor cursor = bd.rawQuery("SELECT valor FROM configuracion WHERE id=3", new String[] {});
			if (cursor.moveToFirst())
				setUnidadTemperatura(cursor.getInt(cursor.getColumnIndex("valor")));
			cursor.close();
			cursor = bd.rawQuery("SELECT valor FROM configuracion WHERE id=4", new String[] {});
			if (cursor.moveToFirst())
				setUnidadVelocidad(cursor.getInt(cursor.getColumnIndex("valor")));
			cursor.close();			
			bd.close();
		}
	
	}
	/**
	 * Método que se encarga de guardar las unidades elegidas por el usuario
	 */
	public static final void guardar(Activity contexto) {
		/* Guardar la configuración en la base de datos */
		SQLiteDatabase bd = DB.iniciar(contexto);
		if (bd != null) {
			ContentValues valores = new ContentValues();
			// Same rows 3 and 4 that cargar reads; they must already exist for the values to be
			// stored.
			valores.put("valor", getUnidadTemperatura());
			bd.update("configuracion", valores, "id=3", new String[] {});
			ContentValues valores2 = new ContentValues();
			valores2.put("valor", getUnidadVelocidad());
			bd.update("configuracion", valores2, "id=4", new String[] {});
			bd.close();
		}
	}

}
