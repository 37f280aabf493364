/*
 * Checks the static saved-places registry against a real SQLite database opened through DB. Each
 * test starts from reiniciar's cold state with empty pinned and unpinned lists; anadir saves a
 * place row and registers it, so the cap, the default place, deletion and ordering can be checked
 * both in Localidades.get() and in the localidades table. The connection is reopened after some
 * calls under test before it is used again.
 */
package com.weltefen.prediccion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltefen.anfitrion.Anfitrion;
import com.weltefen.controladores.R;
import com.weltefen.utiles.DB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules of the saved places: the cap, the default place, deleting and ordering. */
@RunWith(RobolectricTestRunner.class)
public class LocalidadesTest {

	/**
	 * The application context, as the registry and DB need one.
	 */
	private final Context contexto = RuntimeEnvironment.getApplication();
	private SQLiteDatabase db;

	@Before
	public void reiniciar() {
		Anfitrion.reiniciar();
		db = DB.iniciar(contexto);
		Localidades.setFijas(new ArrayList<>());
		Localidades.setNoFijas(new ArrayList<>());
	}

	@After
	public void cerrar() {
		db.close();
	}

	/**
	 * The id is also passed to guardar alongside the database.
	 */
	private Localidad anadir(int id, boolean fija) {
		Localidad l = new Localidad(db, id, "L" + id, "P", "", 0, fija, false, 0, 0);
		l.guardar(db, id);
		Localidades.anadir(l, db);
		return l;
	}

	/**
	 * Ids in the order Localidades.get() returns them, pinned before unpinned.
	 */
	private ArrayList<Integer> ids() {
		ArrayList<Integer> ids = new ArrayList<>();
		for (Localidad l : Localidades.get()) ids.add(l.getId());
		return ids;
	}

	/**
	 * Counts rows stored, to compare with the list in memory.
	 */
	private int filas() {
		Cursor c = db.rawQuery("SELECT id FROM localidades", new String[] {});
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void limpiarRespetaElMaximoYConservaUnaNoFija() {
		Localidades.setMaxLocalidades(5);
		for (int id = 1; id <= 3; id++) anadir(id, true);
		for (int id = 4; id <= 7; id++) anadir(id, false);
		// 3 pinned leave room for 2 unpinned: the oldest go, from the list and the database
		assertEquals(Arrays.asList(1, 2, 3, 6, 7), ids());
		assertEquals(5, filas());
		// Adding an id already held does not grow the count past 5.
		anadir(6, false);
		assertEquals(5, Localidades.cantidad());
		for (int id = 8; id <= 10; id++) anadir(id, true);
		// 6 pinned: the first pinned goes, one unpinned stays
		assertEquals(Arrays.asList(2, 3, 8, 9, 10, 7), ids());
	}

	@Test
	public void predeterminadaEsLaSeleccionadaOLaPrimera() {
		// Empty lists give no default.
		assertNull(Localidades.predeterminada(contexto));
		Localidad a = anadir(1, false);
		Localidad b = anadir(2, true);
		// None selected: the first one, pinned first, becomes the default and is stored
		assertEquals(2, Localidades.predeterminada(contexto).getId());
		// Reopened before reading the stored flag.
		db = DB.iniciar(contexto);
		assertTrue(new Localidad(db, 2).isSeleccionada());
		// The earlier default loses its flag both in memory and in the table.
		Localidades.predeterminar(a, contexto);
		assertEquals(1, Localidades.predeterminada(contexto).getId());
		assertFalse(b.isSeleccionada());
		db = DB.iniciar(contexto);
		assertFalse(new Localidad(db, 2).isSeleccionada());
	}

	@Test
	public void borrarSinWidgetYConWidget() {
		anadir(1, false);
		anadir(2, false);
		// A widget row that shows place 2.
		ContentValues widget = new ContentValues();
		widget.put("id", 77);
		widget.put("localidad", 2);
		db.insert("widgets", null, widget);
		// Place 1 has no widget, so an unforced delete goes through.
		assertTrue(Localidades.borrar(1, contexto, false));
		assertNull(Localidades.getId(1));
		// A widget shows place 2: only a forced delete removes it
		assertFalse(Localidades.borrar(2, contexto, false));
		assertEquals(Arrays.asList(2), ids());
		// Forced, the delete goes through despite the widget and empties the table.
		assertTrue(Localidades.borrar(2, contexto, true));
		assertEquals(0, Localidades.cantidad());
		db = DB.iniciar(contexto);
		assertEquals(0, filas());
		// An unknown id gives false even when forced.
		assertFalse(Localidades.borrar(3, contexto, true));
	}

	@Test
	public void ordenarPasaCadaLocalidadASuLista() {
		Localidad a = anadir(1, false);
		anadir(2, false);
		anadir(3, true);
		// Pinning marks the place as changed; ordenar then moves it after the pinned place already
		// there.
		a.establecerFija(true);
		assertTrue(a.isCambio());
		Localidades.ordenar();
		assertEquals(Arrays.asList(3, 1, 2), ids());
		assertEquals(2, Localidades.cantidadFijas());
		// guardar writes the list order, which the table's orden column then gives back.
		Localidades.guardar(db);
		Cursor c = db.rawQuery("SELECT id FROM localidades ORDER BY orden", new String[] {});
		ArrayList<Integer> orden = new ArrayList<>();
		while (c.moveToNext()) orden.add(c.getInt(0));
		c.close();
		assertEquals(Arrays.asList(3, 1, 2), orden);
	}

	@Test
	public void actualizarGuardaTrasUnaLocalidadSinPrediccion() {
		anadir(1, false);
		// Place 2 is built with no database and never saved.
		Localidades.anadir(new Localidad(null, 2, "L2", "P", "", 0, false, false, 0, 0), db);
		Localidad c = anadir(3, false);
		c.establecerFija(true);
		Localidades.actualizar(contexto);
		db = DB.iniciar(contexto);
		assertTrue(new Localidad(db, 3).isFija());
	}

	@Test
	public void cargarCompletaLasLocalidadesDelServidorUnaVez() throws Exception {
		// Two stored places; place 5 starts with latitude 2.5.
		new Localidad(db, 28079, "Madrid", "Madrid", "", 0, false, false, 0, 0).guardar(db, 0);
		new Localidad(db, 5, "L5", "P", "", 0, true, false, 1.5, 2.5).guardar(db, 1);
		// A reply without coordinates: the place keeps none and takes the rest
		File sinCoordenadas = File.createTempFile("localidad", ".xml");
		Files.writeString(sinCoordenadas.toPath(), "<r><l nombre=\"Madrid\" provincia=\"Madrid\" url=\"u\"/></r>");
		Localidades.cargar(contexto, sinCoordenadas.toURI().toString());
		// Loading runs in the background; the flag clears when it ends.
		Anfitrion.esperar(() -> !Localidades.isCargando());
		assertEquals("u", new Localidad(db, 28079).getUrl());
		assertEquals(2.5, Localidades.getId(5).getLatitud(), 1e-9);

		// The server's reply fills in the coordinates, and they are stored
		Localidades.setCargado(false);
		Localidades.setCargando(true);
		Localidades.cargar(contexto, contexto.getString(R.string.general_url_peticiones));
		Anfitrion.esperar(() -> !Localidades.isCargando());
		// The replacement server's reply carries the coordinates stored for place 28079.
		assertEquals(40.4168, new Localidad(db, 28079).getLatitud(), 1e-9);

		// A later load keeps the places in memory
		Localidad madrid = Localidades.getId(28079);
		// No reset this time, so the place object held in memory stays the same.
		Localidades.cargar(contexto, contexto.getString(R.string.general_url_peticiones));
		Anfitrion.terminarTareas();
		assertSame(madrid, Localidades.getId(28079));
	}
}
