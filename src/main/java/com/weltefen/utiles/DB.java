/*
 * Creates and migrates the app's SQLite schema: a locations table, per-day and per-hour rows keyed
 * to a location, a settings table and other id/value tables seeded with defaults. iniciar first
 * fills the two settings inserts whose values come from app resources, then builds the helper.
 * getWritableDatabase then calls onCreate for a new file, or onUpgrade when the stored version is
 * below Configuracion.VERSION_CODE. onCreate builds the current schema in one pass. onUpgrade
 * replays only the steps newer than the stored version, in ascending order, so each step sees the
 * schema left by the ones before it.
 */
package com.weltefen.utiles;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.weltefen.controladores.R;

public final class DB extends SQLiteOpenHelper {
	
	/**
	 * id is PRIMARY KEY ON CONFLICT REPLACE, so inserting an existing id overwrites that row
	 * rather than failing. longitud and latitud default to 0.0, so rows written without
	 * coordinates still satisfy NOT NULL.
	 */
	private final static String sqlCreateLocalidades="CREATE TABLE localidades " +
			"(id INTEGER PRIMARY KEY ON CONFLICT REPLACE, nombre TEXT, provincia TEXT, url TEXT, " +
			"fija INTEGER, seleccionada INTEGER, creacion NUMERIC, salida INTEGER, " +
			"orden INTEGER, longitud REAL NOT NULL DEFAULT 0.0, latitud REAL NOT NULL DEFAULT 0.0)";
	private final static String sqlCreateDias="CREATE TABLE dias (localidad INTEGER, " +
			"nfecha INTEGER, fecha TEXT, dia_semana INTEGER, simbolo INTEGER, " +
			"minima INTEGER, maxima INTEGER, def_atmosfera INTEGER, " +
			"simbolo_viento INTEGER, velocidad_viento INTEGER, rachas INTEGER, lluvia REAL, " +
			"presion INTEGER, humedad INTEGER, cape INTEGER, cota_nieve INTEGER, info_extra INTEGER, " +
			"dhlocal INTEGER, sol_in TEXT, sol_out TEXT, sol_mid TEXT, luna_in TEXT, luna_out TEXT, " +
			"luna_iluminada REAL, luna_simbolo INTEGER)";
	/**
	 * The unique pair (localidad, nfecha) allows one row per location and day. IF NOT EXISTS lets
	 * onUpgrade run this again after rebuilding dias.
	 */
	private final static String sqlCreateDiasIndex="CREATE UNIQUE INDEX IF NOT EXISTS localidad_dia ON dias" +
			" (localidad, nfecha)";
	private final static String sqlCreateHoras="CREATE TABLE horas (localidad INTEGER, " +
		"dia INTEGER, hora INTEGER, shora TEXT, " +
		"temperatura INTEGER, temperatura_decimal REAL, " +
		"velocidad_viento INTEGER, rachas INTEGER, direccion_viento TEXT, simbolo_viento INTEGER, " +
		"humedad INTEGER, cota_nieve INTEGER, lluvia REAL, " +
		"presion INTEGER, simbolo INTEGER, nubosidad INTEGER, cape INTEGER, niebla INTEGER, " +
		"sensacion INTEGER)";
	/**
	 * One row per location, day and hour; a second plain insert of the same triple fails with a
	 * constraint error.
	 */
	private final static String sqlCreateHorasIndex="CREATE UNIQUE INDEX IF NOT EXISTS localidad_dia_hora ON horas" +
			" (localidad, dia, hora)";
	private final static String sqlCreateConfiguracion="CREATE TABLE configuracion " +
			"(id INTEGER PRIMARY KEY ON CONFLICT REPLACE, nombre TEXT, valor INTEGER)";
	/**
	 * Values are written as quoted text, but the INTEGER affinity of valor stores '5' as the
	 * integer 5. Fixed ids let onUpgrade run an insert again and overwrite the row through ON
	 * CONFLICT REPLACE instead of adding one.
	 */
	private final static String sqlCreateConfiguracionValores1="INSERT INTO configuracion (id, nombre, valor) VALUES " +
			"('1','Maximo favoritos','5')";
	private final static String sqlCreateConfiguracionValores2="INSERT INTO configuracion (id, nombre, valor) VALUES " +
			"('2','Idioma','0')";
	/**
	 * Assigned by iniciar from resource integers and unassigned until then, so iniciar has to run
	 * before the helper creates or upgrades the file.
	 */
	private static String sqlCreateConfiguracionValores3;
	private static String sqlCreateConfiguracionValores4;
	private final static String sqlCreateConfiguracionValores5="INSERT INTO configuracion (id, nombre, valor) VALUES " +
			"('5','Graficas','1')";
	private final static String sqlCreateConfiguracionValores6="INSERT INTO configuracion (id, nombre, valor) VALUES " +
			"('6','Sensacion termica','0')";
	private final static String sqlCreateConfiguracionValores7="INSERT INTO configuracion (id, nombre, valor) VALUES " +
			"('7','Opinar','0')";
	private final static String sqlCreateWidgets="CREATE TABLE widgets (id INTEGER PRIMARY KEY ON CONFLICT REPLACE" +
		", localidad INTEGER)";
	private final static String sqlCreatePublicidad="CREATE TABLE publicidad (id INTEGER PRIMARY KEY ON CONFLICT REPLACE" +
		", nombre TEXT, valor INTEGER)";
	private final static String sqlCreatePublicidadValores1="INSERT INTO publicidad (id, nombre, valor) VALUES " +
			"('1','Dias Actual Antes','0')";
	private final static String sqlCreatePublicidadValores2="INSERT INTO publicidad (id, nombre, valor) VALUES " +
			"('2','Dias Actual Despues','0')";
	private final static String sqlCreatePublicidadValores3="INSERT INTO publicidad (id, nombre, valor) VALUES " +
			"('3','Dias Operaciones Antes','0')";
	private final static String sqlCreatePublicidadValores4="INSERT INTO publicidad (id, nombre, valor) VALUES " +
			"('4','Dias Operaciones Despues','0')";
	private final static String sqlCreatePublicidadBloque="CREATE TABLE publicidad_bloque " +
			"(id INTEGER, valor INTEGER)";
	/**
	 * The unique index rejects a repeated (id, valor) pair.
	 */
	private final static String sqlCreatePublicidadBloqueIndex="CREATE UNIQUE INDEX IF NOT EXISTS publicidad_bloque_index ON publicidad_bloque" +
			" (id, valor)";

	
	public DB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new install gets the whole current schema here and never runs the onUpgrade steps;
		// each index is created after the table it covers.
		db.execSQL(sqlCreateLocalidades);
		db.execSQL(sqlCreateDias);
		db.execSQL(sqlCreateDiasIndex);
		db.execSQL(sqlCreateHoras);
		db.execSQL(sqlCreateHorasIndex);
		db.execSQL(sqlCreateConfiguracion);
		db.execSQL(sqlCreateConfiguracionValores1);
		db.execSQL(sqlCreateConfiguracionValores2);
		db.execSQL(sqlCreateConfiguracionValores3);
		db.execSQL(sqlCreateConfiguracionValores4);
		db.execSQL(sqlCreateConfiguracionValores5);
		db.execSQL(sqlCreateConfiguracionValores6);
		db.execSQL(sqlCreateConfiguracionValores7);
		db.execSQL(sqlCreateWidgets);
		db.execSQL(sqlCreatePublicidad);
		db.execSQL(sqlCreatePublicidadValores1);
		db.execSQL(sqlCreatePublicidadValores2);
		db.execSQL(sqlCreatePublicidadValores3);
		db.execSQL(sqlCreatePublicidadValores4);
		db.execSQL(sqlCreatePublicidadBloque);
		db.execSQL(sqlCreatePublicidadBloqueIndex);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int old_version, int new_version) {
		// Stores the version the file had before this upgrade in a static field that code outside
		// this class can read.
		Configuracion.VERSION_CODE_OLD=old_version;
		// Each block tests old_version alone, so the blocks are cumulative: a file at version 45
		// runs the 46, 48, 60, 61 and 65 steps in that order, while one at 16 runs every step.
		if(old_version<17) {
			db.execSQL(sqlCreateWidgets);
		}
		if(old_version<18) {
			// With ON CONFLICT REPLACE on id, this sets row 2 to 0 whether or not the row already
			// exists.
			db.execSQL(sqlCreateConfiguracionValores2);
		}
		if(old_version<19) {
			// The table is rebuilt by copy, drop and rename. fija is left out of the copied column
			// list, so it is NULL in every copied row.
			db.execSQL("CREATE TABLE localidades2 (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, nombre TEXT, " +
				"provincia TEXT, url TEXT, fija INTEGER, seleccionada INTEGER, creacion NUMERIC, salida INTEGER, " +
				"orden INTEGER)");
			db.execSQL("INSERT INTO localidades2 (id,nombre,provincia,url,seleccionada,creacion,salida,orden) " +
				"SELECT id,nombre,provincia,url,seleccionada,creacion,salida,orden FROM localidades");
			db.execSQL("DROP TABLE localidades");
			db.execSQL("ALTER TABLE localidades2 RENAME TO localidades");
		}
		if(old_version<44) {
			// dias indexados por fecha
			db.execSQL("INSERT INTO horas (localidad, dia, hora, shora, temperatura, velocidad_viento, " +
					"direccion_viento, simbolo_viento, humedad, cota_nieve, lluvia, presion, simbolo, " +
					"nubosidad, cape, niebla, sensacion) SELECT h.localidad, d.nfecha, h.hora, h.shora, " +
					"h.temperatura, h.velocidad_viento, h.direccion_viento, h.simbolo_viento, " +
					"h.humedad, h.cota_nieve, h.lluvia, h.presion, h.simbolo, h.nubosidad, h.cape, " +
					"h.niebla, h.sensacion FROM horas h,dias d WHERE h.localidad=d.localidad AND h.dia=d.dia");
			// The join above re-inserts each hour row with its day's nfecha in place of dia. This
			// DELETE then removes the rows whose dia is below 100.
			db.execSQL("DELETE FROM horas WHERE dia<100");
			// dias is rebuilt with only the listed columns, which drops dia and every other
			// unlisted column. Its unique index went with the dropped table, so it is recreated
			// after the rename.
			db.execSQL("CREATE TABLE dias2 (localidad INTEGER, nfecha INTEGER, fecha TEXT, dia_semana INTEGER, " +
				"simbolo INTEGER, minima INTEGER, maxima INTEGER, def_atmosfera INTEGER, simbolo_viento INTEGER, " +
				"velocidad_viento INTEGER, lluvia REAL, presion INTEGER, humedad INTEGER, cape INTEGER, " +
				"cota_nieve INTEGER)");
			db.execSQL("INSERT INTO dias2 (localidad, nfecha, fecha, dia_semana, simbolo, minima, " +
					"maxima, def_atmosfera, simbolo_viento, velocidad_viento, lluvia, presion, humedad, " +
					"cape, cota_nieve) SELECT localidad, nfecha, fecha, dia_semana, simbolo, minima, " +
					"maxima, def_atmosfera, simbolo_viento, velocidad_viento, lluvia, presion, humedad, " +
					"cape, cota_nieve FROM dias");
			db.execSQL("DROP TABLE dias");
			db.execSQL("ALTER TABLE dias2 RENAME TO dias");
			db.execSQL(sqlCreateDiasIndex);
		}
		if(old_version<45) {
			// Settings 3 and 4 use the resource-based strings that iniciar assigned before
			// opening.
			db.execSQL(sqlCreateConfiguracionValores3);
			db.execSQL(sqlCreateConfiguracionValores4);
			db.execSQL(sqlCreateConfiguracionValores5);
		}
		if(old_version<46) {
			// SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given, and
			// that default also fills the column in existing rows.
			String constantes_update=" NOT NULL DEFAULT 0.0";
			db.execSQL("ALTER TABLE localidades ADD COLUMN longitud REAL"+constantes_update);
			db.execSQL("ALTER TABLE localidades ADD COLUMN latitud REAL"+constantes_update);
			db.execSQL("ALTER TABLE horas ADD COLUMN temperatura_decimal REAL"+constantes_update);
			// Copies the integer temperature into the decimal column, so existing hour rows are
			// not left at 0.0.
			db.execSQL("UPDATE horas SET temperatura_decimal=temperatura");
			db.execSQL(sqlCreateConfiguracionValores6);
		}
		if(old_version<48) {
			// Existing day rows get 0 for the numeric columns and '00:00' for the time-of-day text
			// columns.
			db.execSQL("ALTER TABLE dias ADD COLUMN info_extra INTEGER NOT NULL DEFAULT 0");
			db.execSQL("ALTER TABLE dias ADD COLUMN dhlocal INTEGER NOT NULL DEFAULT 0");
			db.execSQL("ALTER TABLE dias ADD COLUMN sol_in TEXT NOT NULL DEFAULT '00:00'");
			db.execSQL("ALTER TABLE dias ADD COLUMN sol_out TEXT NOT NULL DEFAULT '00:00'");
			db.execSQL("ALTER TABLE dias ADD COLUMN sol_mid TEXT NOT NULL DEFAULT '00:00'");
			db.execSQL("ALTER TABLE dias ADD COLUMN luna_in TEXT NOT NULL DEFAULT '00:00'");
			db.execSQL("ALTER TABLE dias ADD COLUMN luna_out TEXT NOT NULL DEFAULT '00:00'");
			db.execSQL("ALTER TABLE dias ADD COLUMN luna_iluminada REAL NOT NULL DEFAULT 0.0");
			db.execSQL("ALTER TABLE dias ADD COLUMN luna_simbolo INTEGER NOT NULL DEFAULT 0");
		}
		if(old_version<60) {
			// Same id as sqlCreateConfiguracionValores7 but with valor 15. On upgrade this
			// overwrites row 7, while a new install starts that row at 0.
			db.execSQL("INSERT INTO configuracion (id, nombre, valor) VALUES " +
					"('7','Opinar','15')");
		}
		if(old_version<61) {
			// These are the same statements onCreate runs, for files created before these two
			// tables existed.
			db.execSQL(sqlCreatePublicidad);
			db.execSQL(sqlCreatePublicidadValores1);
			db.execSQL(sqlCreatePublicidadValores2);
			db.execSQL(sqlCreatePublicidadValores3);
			db.execSQL(sqlCreatePublicidadValores4);
			db.execSQL(sqlCreatePublicidadBloque);
			db.execSQL(sqlCreatePublicidadBloqueIndex);
		}
		if(old_version<65) {
			// rachas defaults to -1 in existing rows, unlike the 0 and 0.0 defaults above.
			String constantes_update=" NOT NULL DEFAULT -1";
			db.execSQL("ALTER TABLE dias ADD COLUMN rachas INTEGER"+constantes_update);
			db.execSQL("ALTER TABLE horas ADD COLUMN rachas INTEGER"+constantes_update);
		}
	}
	
	/**
	 * Returns a writable database, or null if it cannot be opened; callers must check for null and
	 * close what they get. Synchronized so the static insert strings are not rewritten while
	 * another thread builds the helper. Configuracion.VERSION_CODE is what old_version is compared
	 * against in onUpgrade.
	 */
	public final static synchronized SQLiteDatabase iniciar(final Context contexto) {
		// When resources are null, the two strings keep whatever value they held before.
		Resources res=contexto.getResources();
		if(res!=null) {
			sqlCreateConfiguracionValores3="INSERT INTO configuracion (id, nombre, valor) VALUES " +
				"('3','Temperatura','"+res.getInteger(R.integer.unidad_temperatura)+"')";
			sqlCreateConfiguracionValores4="INSERT INTO configuracion (id, nombre, valor) VALUES " +
				"('4','Velocidad','"+res.getInteger(R.integer.unidad_velocidad)+"')";
		}
		// Configuracion.BBDD names the file. The file is not opened until getWritableDatabase,
		// which is where onCreate or onUpgrade runs.
		DB dbh=new DB(contexto, Configuracion.BBDD, null, Configuracion.VERSION_CODE);
		SQLiteDatabase db=null;
		try {
			db=dbh.getWritableDatabase();
		} catch(SQLiteException ex) { }
		return db;
	}

}
