/*
 * Builds a version 16 database and preference file by hand, lets the app open them, and compares
 * the result with a fresh install. The fresh schema comes from DB.onCreate on an in-memory
 * database and is compared table by table and column by column with the upgraded file.
 * Anfitrion.abrir then runs the start, after which the test checks places, units, a widget's place
 * and the opinion counter taken from the old data.
 */
package uk.co.dortelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltefen.anfitrion.Anfitrion;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Unidades;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** An install of version 16, its database and its preference file, opened by version 69. */
@RunWith(RobolectricTestRunner.class)
public class ActualizacionTest {

	private final Context contexto = RuntimeEnvironment.getApplication();

	@Before
	public void reiniciar() {
		Anfitrion.reiniciar();
	}

	/** The database of version 16, with the schema that onUpgrade's steps start from. */
	private void instalarVersion16() {
		// Opened directly rather than through DB, so no onCreate or onUpgrade runs. The
		// setVersion(16) below is what makes the next DB.iniciar upgrade from 16.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(contexto.getDatabasePath("prediccion.db"), null);
		db.execSQL("CREATE TABLE localidades (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, nombre TEXT, provincia TEXT, url TEXT, "
				+ "fija INTEGER, seleccionada INTEGER, creacion NUMERIC, salida INTEGER, orden INTEGER)");
		db.execSQL("CREATE TABLE dias (localidad INTEGER, dia INTEGER, nfecha INTEGER, fecha TEXT, dia_semana INTEGER, simbolo INTEGER, "
				+ "minima INTEGER, maxima INTEGER, def_atmosfera INTEGER, simbolo_viento INTEGER, velocidad_viento INTEGER, lluvia REAL, "
				+ "presion INTEGER, humedad INTEGER, cape INTEGER, cota_nieve INTEGER)");
		db.execSQL("CREATE TABLE horas (localidad INTEGER, dia INTEGER, hora INTEGER, shora TEXT, temperatura INTEGER, "
				+ "velocidad_viento INTEGER, direccion_viento TEXT, simbolo_viento INTEGER, humedad INTEGER, cota_nieve INTEGER, "
				+ "lluvia REAL, presion INTEGER, simbolo INTEGER, nubosidad INTEGER, cape INTEGER, niebla INTEGER, sensacion INTEGER)");
		db.execSQL("CREATE TABLE configuracion (id INTEGER PRIMARY KEY ON CONFLICT REPLACE, nombre TEXT, valor INTEGER)");
		db.execSQL("INSERT INTO configuracion (id, nombre, valor) VALUES (1, 'Maximo favoritos', 5)");
		// Values follow the column order above: url u, fija 0, seleccionada 1, creacion 0, salida
		// 12, orden 0.
		db.execSQL("INSERT INTO localidades VALUES (28079, 'Madrid', 'Madrid', 'u', 0, 1, 0, 12, 0)");
		int hoy = com.weltefen.prediccion.Dia.diaActual();
		// diaActual packs the date as yyyymmdd, so hoy % 100 is the day, hoy / 100 % 100 the month
		// and hoy / 10000 the year, written as dd/mm/yyyy.
		String fecha = String.format("%02d/%02d/%d", hoy % 100, hoy / 100 % 100, hoy / 10000);
		db.execSQL("INSERT INTO dias VALUES (28079, 1, ?, ?, 2, 3, 4, 14, 0, 1, 10, 0, 1015, 60, 0, 1500)", new Object[] {hoy, fecha});
		// Four hour rows at 0, 6, 12 and 18, each with temperature 9 and a shora such as 06:00Z.
		for (int h = 0; h < 24; h += 6) {
			db.execSQL("INSERT INTO horas VALUES (28079, 1, ?, ?, 9, 10, 'N', 1, 60, 1500, 0, 1015, 3, 50, 0, 0, 8)",
					new Object[] {h, String.format("%02d:00Z", h)});
		}
		db.setVersion(16);
		db.close();
		// One favourite (Valencia, 46250, fixed), temperature unit 1, speed unit 2 and widget 7 on
		// 46250. commit writes synchronously, so the file is complete before the app starts.
		contexto.getSharedPreferences("ficheroconfiguracion", 0).edit().putInt("favoritos", 1).putInt("LocalidadId0", 46250)
				.putString("LocalidadNombre0", "Valencia").putString("LocalidadProvincia0", "Valencia").putBoolean("LocalidadFija0", true)
				.putInt("unidad_temperatura", 1).putInt("unidad_velocidad", 2).putInt("widget_localidad_7_id", 46250).commit();
	}

	/**
	 * Maps each table to its sorted column names, skipping android and sqlite internal tables.
	 * TreeMap and TreeSet make equality independent of order.
	 */
	private static Map<String, TreeSet<String>> esquema(SQLiteDatabase db) {
		Map<String, TreeSet<String>> tablas = new TreeMap<>();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'", null);
		while (c.moveToNext()) {
			TreeSet<String> columnas = new TreeSet<>();
			Cursor col = db.rawQuery("PRAGMA table_info(" + c.getString(0) + ")", null);
			while (col.moveToNext()) columnas.add(col.getString(1));
			col.close();
			tablas.put(c.getString(0), columnas);
		}
		c.close();
		return tablas;
	}

	@Test
	public void laVersion16PasaAlEsquemaActualSinPerderNada() {
		// The schema of a new install
		DB.iniciar(contexto).close();
		SQLiteDatabase nueva = SQLiteDatabase.create(null);
		new DB(contexto, null, null, 69).onCreate(nueva);
		Map<String, TreeSet<String>> actual = esquema(nueva);
		contexto.deleteDatabase("prediccion.db");
		instalarVersion16();

		// The app's first opening of the database upgrades it, forecast included
		SQLiteDatabase db = DB.iniciar(contexto);
		// VERSION_CODE_OLD keeps the version the upgrade started from.
		assertEquals(16, Configuracion.VERSION_CODE_OLD);
		assertEquals(actual, esquema(db));
		// One row per place and day, as a new install keeps them
		Cursor indice = db.rawQuery("SELECT name FROM sqlite_master WHERE type='index' AND tbl_name='dias'", null);
		assertTrue(indice.moveToFirst());
		assertEquals("localidad_dia", indice.getString(0));
		indice.close();
		Localidad madrid = new Localidad(db, 28079);
		assertEquals(1, madrid.getPrediccion().cantidadDias());
		assertEquals(4, madrid.getPrediccion().getDia(0).getCantidadHoras());
		// The old integer temperature 9 reads back as 9.0.
		assertEquals(9.0, madrid.getPrediccion().getDia(0).getHora(0).getTemperaturaDecimal(), 1e-9);

		// The start then takes the places, units and widgets of the old preferences
		Anfitrion.abrir();
		assertEquals("Madrid", Localidades.getId(28079).getNombre());
		assertTrue(Localidades.getId(46250).isFija());
		assertFalse(contexto.getSharedPreferences("ficheroconfiguracion", 0).contains("favoritos"));
		// Units from the old preferences
		assertEquals(1, Unidades.getUnidadTemperatura());
		assertEquals(2, Unidades.getUnidadVelocidad());
		// The widget of the old preferences keeps its place
		new ActualizarWidget(contexto, AppWidgetManager.getInstance(contexto), 7);
		Cursor c = db.rawQuery("SELECT localidad FROM widgets WHERE id=7", null);
		assertTrue(c.moveToFirst());
		assertEquals(46250, c.getInt(0));
		c.close();
		// Row 7 of configuracion holds the opinion counter.
		c = db.rawQuery("SELECT valor FROM configuracion WHERE id=7", null);
		c.moveToFirst();
		assertEquals("the opinion counter starts at 15, plus this start", 16, c.getInt(0));
		c.close();
		db.close();
	}
}
