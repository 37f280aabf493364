/*
 * Tests the static helpers in utiles: unit conversion, units, language and configuration kept in
 * the configuracion table, the ad layout that Publicidad downloads and saves, and the Analytics
 * session count. Each test restarts through Anfitrion.reiniciar and uses a bare Activity as its
 * Context. The valor helper reads a stored integer with raw SQL, so assertions see what reached
 * the database, not just the in-memory statics.
 */
package com.weltefen.utiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltefen.anfitrion.Anfitrion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Units, language and settings rules, and the ad layout kept in the database. */
@RunWith(RobolectricTestRunner.class)
public class UtilesTest {

	/**
	 * Built but never taken through create; it serves only as a Context.
	 */
	private Activity actividad;

	@Before
	public void reiniciar() {
		Anfitrion.reiniciar();
		actividad = Robolectric.buildActivity(Activity.class).get();
	}

	/**
	 * Reads the valor column of one row through its own connection. -99 marks a missing row, so an
	 * absent row can't pass for 0 or 1.
	 */
	private int valor(String tabla, int id) {
		SQLiteDatabase db = DB.iniciar(actividad);
		Cursor c = db.rawQuery("SELECT valor FROM " + tabla + " WHERE id=?", new String[] {Integer.toString(id)});
		int v = c.moveToFirst() ? c.getInt(0) : -99;
		c.close();
		db.close();
		return v;
	}

	@Test
	public void conversionesDeUnidades() {
		// Worked values: 20 °C is 68 °F (20·9/5+32), 16 °Ré (20·0.8) and 293.15 K, and an unknown
		// unit such as 9 leaves 20 unchanged. 36 km/h is 10 m/s, 100 km/h about 62.137 mph, 1000 m
		// 0.621371 miles and 1 m about 1.0936 yards.
		assertEquals(68.0, Unidades.Temperatura.convertir(20, Unidades.Temperatura.FAHRENHEIT), 1e-9);
		assertEquals(16.0, Unidades.Temperatura.convertir(20, Unidades.Temperatura.REAMUR), 1e-9);
		assertEquals(293.15, Unidades.Temperatura.convertir(20, Unidades.Temperatura.KELVIN), 1e-9);
		assertEquals(20.0, Unidades.Temperatura.convertir(20, 9), 1e-9);
		assertEquals(10.0, Unidades.Velocidad.convertir(36, Unidades.Velocidad.METROSSEGUNDO), 1e-9);
		assertEquals(62.137, Unidades.Velocidad.convertir(100, Unidades.Velocidad.MILLASHORA), 1e-3);
		assertEquals(0.621371, Unidades.Longitud.convertir(1000, Unidades.Longitud.MILLAS), 1e-9);
		assertEquals(1.0936, Unidades.Longitud.convertir(1, Unidades.Longitud.YARDAS), 1e-4);
	}

	@Test
	public void unidadesGuardadasYLeidas() {
		Unidades.setUnidadTemperatura(Unidades.Temperatura.KELVIN);
		Unidades.setUnidadVelocidad(Unidades.Velocidad.MILLASHORA);
		Unidades.guardar(actividad);
		// The units are zeroed between guardar and cargar, so the restored values can only have
		// come from storage.
		Unidades.setUnidadTemperatura(0);
		Unidades.setUnidadVelocidad(0);
		Unidades.cargar(actividad);
		assertEquals(Unidades.Temperatura.KELVIN, Unidades.getUnidadTemperatura());
		assertEquals(Unidades.Velocidad.MILLASHORA, Unidades.getUnidadVelocidad());
	}

	@Test
	public void idiomaGuardadoSegunSusTablas() {
		for (int i = 0; i < Idioma.codigoIdioma.length; i++) {
			// For every language index, the stored code relacionIdioma[i] must map back to i
			// through relacionIdiomaInverso.
			assertEquals(i, Idioma.relacionIdiomaInverso[Idioma.relacionIdioma[i]]);
		}
		Idioma.comprobarIdiomaDefault(actividad);
		// The system default here is expected to be es; the storing of 0 below depends on it.
		assertEquals("es", Idioma.getDefault());
		Idioma.set("eu");
		Idioma.guardar(actividad);
		// eu is stored as code 9 in configuracion row 2.
		assertEquals(9, valor("configuracion", 2));
		Idioma.cargar(actividad, true);
		assertEquals("eu", Idioma.get());
		// The system's own language is stored as 0, and 0 follows the system
		Idioma.set("es");
		Idioma.guardar(actividad);
		assertEquals(0, valor("configuracion", 2));
		Idioma.set("fr");
		// Setting fr first shows that cargar with true replaces the current language with the
		// stored 0, which resolves to the system's es.
		Idioma.cargar(actividad, true);
		assertEquals("es", Idioma.get());
	}

	@Test
	public void configuracionCargaCuentaAperturasYGuarda() {
		Configuracion.cargar(actividad);
		// A fresh database gives graphs on and feel temperature off, and the first load raises the
		// openings counter in row 7 to 1.
		assertTrue(Configuracion.isMostrarGraficas());
		assertFalse(Configuracion.isMostrarSensacionTermica());
		assertEquals(1, Configuracion.getOpinar());
		assertEquals(1, valor("configuracion", 7));
		Configuracion.cargar(actividad);
		assertEquals("loaded once a process", 1, Configuracion.getOpinar());
		Configuracion.setMostrarGraficas(false);
		Configuracion.setMostrarSensacionTermica(true);
		Configuracion.guardar(actividad);
		assertEquals(0, valor("configuracion", 5));
		assertEquals(1, valor("configuracion", 6));
		// A negative answer stops the counter
		Configuracion.cambiarOpinar(-2, actividad);
		// setCargada(false) forces the next cargar to read the database again. It must keep -2
		// instead of counting up, and bring back the graphs setting saved as off.
		Configuracion.setCargada(false);
		Configuracion.cargar(actividad);
		assertEquals(-2, Configuracion.getOpinar());
		assertFalse(Configuracion.isMostrarGraficas());
	}

	@Test
	public void publicidadDescargadaSeGuardaYSeLee() throws Exception {
		Publicidad publicidad = Publicidad.getInstancia(actividad);
		// A new instance has no day blocks. actualizar downloads asynchronously, so the wait polls
		// the shared instance until its hour blocks fill.
		assertTrue(publicidad.getDiasBloques().isEmpty());
		publicidad.actualizar(actividad.getString(com.weltefen.controladores.R.string.general_url_peticiones));
		Anfitrion.esperar(() -> !Publicidad.getInstancia().getDiasHorasBloques().isEmpty());
		publicidad.guardar(actividad);
		// Built from the context alone, so every value checked comes from what guardar stored.
		Publicidad leida = new Publicidad(actividad);
		assertFalse(leida.isDiasActualAntes());
		assertTrue(leida.isDiasActualDespues());
		assertTrue(leida.isDiasOperacionesAntes());
		assertFalse(leida.isDiasOperacionesDespues());
		assertEquals(java.util.Arrays.asList(2, 5), leida.getDiasBloques());
		assertEquals(java.util.Arrays.asList(1, 3), leida.getDiasHorasBloques());

		// A layout with line breaks between its elements reads the same
		File sangrada = File.createTempFile("publicidad", ".xml");
		Files.writeString(sangrada.toPath(), "<publicidad>\n <dias>\n  <bloques>\n   <bloque value=\"3\"/>\n  </bloques>\n </dias>\n"
				+ " <horas>\n  <bloque value=\"4\"/>\n </horas>\n</publicidad>");
		// Loaded through a file URI. The wait ends when the hour blocks become [4], which shows
		// the new layout has been read.
		leida.actualizar(sangrada.toURI().toString());
		Anfitrion.esperar(() -> leida.getDiasHorasBloques().equals(java.util.Arrays.asList(4)));
		assertEquals(java.util.Arrays.asList(3), leida.getDiasBloques());
	}

	@Test
	public void laSesionDeAnalyticsAcabaConLaUltimaPantalla() {
		// The instance is cleared first. Two inicializar calls then need two cerrarSesion calls
		// before the instance goes null.
		Analytics.setInstancia(null);
		Analytics.inicializar(actividad, "UA-1", true);
		Analytics.inicializar(actividad, "UA-1", true);
		Analytics.cerrarSesion();
		assertNotNull(Analytics.getInstancia());
		Analytics.cerrarSesion();
		assertNull(Analytics.getInstancia());
	}
}
