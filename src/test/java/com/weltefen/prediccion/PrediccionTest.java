/*
 * Tests loading, checking and day and hour rules of forecasts under Robolectric. Each test starts
 * from Anfitrion.reiniciar(). It then either downloads a place with Anfitrion.descargar or builds
 * Day elements with the dia helper, stores them through DB, and reads them back as Prediccion or
 * Localidad objects. Asynchronous checks report through a PrediccionDelegate that writes into a
 * small Boolean array. The test then blocks in Anfitrion.esperar until a slot is no longer null,
 * so null always means the callback has not run yet.
 */
package com.weltefen.prediccion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.weltefen.anfitrion.Anfitrion;
import com.weltefen.controladores.R;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.PeticionURL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import static java.util.Arrays.asList;

/** Forecasts: the check and download against the server replacement, and the rules of days and hours. */
@RunWith(RobolectricTestRunner.class)
public class PrediccionTest {

	/**
	 * Application context from Robolectric, used both to open the database through DB.iniciar and
	 * to read the request URL resource.
	 */
	private final Context contexto = RuntimeEnvironment.getApplication();

	@Before
	public void reiniciar() {
		// Runs before every test, so each test starts from what reiniciar sets up rather than from
		// what the previous test left.
		Anfitrion.reiniciar();
	}

	/** A Day element of the server's reply, on today plus the given days, with the given hours and symbols. */
	public static Dia dia(int desplazamiento, String info, int[] horas, int[] simbolos) {
		// Starts from the current moment and shifts it by desplazamiento days, so 0 is today and 1
		// is tomorrow; Calendar handles month and year rollover.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, desplazamiento);
		// The %1$td/%1$tm/%1$tY pattern formats the same Calendar argument as dd/mm/yyyy. The info
		// text goes in verbatim after TempMax, so callers can pass an info element or "". The
		// day-level Symbol is always 4.
		StringBuilder s = new StringBuilder(String.format("<Day value=\"%1$td/%1$tm/%1$tY\" num=\"3\"><Symbol value=\"4\"/><TempMax value=\"12\"/>%2$s", c, info));
		for (int i = 0; i < horas.length; i++) {
			// Every hour value comes from the hour or its index. For example, hour 9 at index 2
			// gives Temp 9, dec 9.5, WindSpeed 9, WindIcon 1+2%8=3, Rain 2.5 and Symbol
			// simbolos[2]. simbolos must be at least as long as horas.
			s.append(String.format("<hour value=\"%02d:00Z\"><Temp value=\"%d\" dec=\"%d.5\"/><WindSpeed value=\"%d\"/><WindIcon value=\"%d\"/>"
					+ "<Rain value=\"%d.5\"/><Symbol value=\"%d\"/></hour>", horas[i], horas[i], horas[i], horas[i], 1 + i % 8, i, simbolos[i]));
		}
		s.append("</Day>");
		// The built XML is parsed with PeticionURL.interpretarXML, and the root node goes straight
		// to the Dia constructor.
		Node raiz = PeticionURL.interpretarXML(new ByteArrayInputStream(s.toString().getBytes(StandardCharsets.UTF_8)));
		return new Dia(raiz);
	}

	@Test
	public void comprobarYRecargarContraElServidor() {
		// The download stores Madrid. A Localidad read afresh from the database must then match
		// it: seven days, day 0 dated today with 24 hours, and day 3's maximum equal to the
		// downloaded object's.
		Localidad madrid = Anfitrion.descargar(28079, "Madrid", "Madrid", false);
		SQLiteDatabase db = DB.iniciar(contexto);
		Prediccion leida = new Localidad(db, 28079).getPrediccion();
		db.close();
		assertEquals(7, leida.cantidadDias());
		assertEquals(Dia.diaActual(), leida.getDia(0).getFechaNormalizada());
		assertEquals(24, leida.getDia(0).getCantidadHoras());
		assertEquals(madrid.getPrediccion().getDia(3).getTemperaturaMaxima(), leida.getDia(3).getTemperaturaMaxima());
		assertEquals(Dia.diaActual(), madrid.getCreacion());

		// tipo=5 agrees with what was downloaded: no newer forecast
		Boolean[] nueva = {null, null};
		leida.setDelegate(new PrediccionDelegate() {
			public void comprobada(Prediccion p, boolean conexion, boolean necesaria) {
				nueva[0] = conexion;
				nueva[1] = necesaria;
			}

			public void recargada(Prediccion p, boolean correcto) {
			}
		});
		// Zeroing the creation date makes the stored forecast look old. This contrasts with the
		// next test, where a fresh download yields necesaria false.
		leida.getLocalidad().setCreacion(0);
		leida.comprobar(contexto.getString(R.string.general_url_peticiones));
		Anfitrion.esperar(() -> nueva[0] != null);
		assertTrue(nueva[0]);
		assertTrue("an old creation date needs a reload", nueva[1]);

		// An unknown place fails the check
		Prediccion desconocida = new Prediccion(DB.iniciar(contexto), new Localidad(null, 999999, "", "", "", 0, false, false, 0, 0));
		Boolean[] conexion = {null};
		desconocida.setDelegate(new PrediccionDelegate() {
			public void comprobada(Prediccion p, boolean c, boolean necesaria) {
				conexion[0] = c;
			}

			public void recargada(Prediccion p, boolean correcto) {
			}
		});
		desconocida.comprobar(contexto.getString(R.string.general_url_peticiones));
		Anfitrion.esperar(() -> conexion[0] != null);
		assertFalse(conexion[0]);
	}

	@Test
	public void elServidorDiceQueNoHayNuevaTrasDescargar() {
		Localidad sevilla = Anfitrion.descargar(41091, "Sevilla", "Sevilla", false);
		// Both flags fold into one Boolean, so null stays the only "not called yet" value, and
		// true means the server was reached and no reload is needed.
		Boolean[] nueva = {null};
		sevilla.getPrediccion().setDelegate(new PrediccionDelegate() {
			public void comprobada(Prediccion p, boolean conexion, boolean necesaria) {
				nueva[0] = conexion && !necesaria;
			}

			public void recargada(Prediccion p, boolean correcto) {
			}
		});
		sevilla.getPrediccion().comprobar(contexto.getString(R.string.general_url_peticiones));
		Anfitrion.esperar(() -> nueva[0] != null);
		assertTrue(nueva[0]);
	}

	@Test
	public void diasBuenosSonLosDeMasDeDosHoras() {
		SQLiteDatabase db = DB.iniciar(contexto);
		// The place row is saved before the days that guardar(l, db) stores under it.
		Localidad l = new Localidad(db, 7, "X", "Y", "", 0, false, false, 0, 0);
		l.guardar(db, 0);
		// Day 0 has one hour, day 1 five and day 2 four, so only days 1 and 2 pass the rule of
		// more than two hours.
		Dia[] dias = {dia(0, "", new int[] {12}, new int[] {1}), dia(1, "", new int[] {6, 9, 12, 15, 18}, new int[] {1, 2, 3, 4, 5}),
				dia(2, "", new int[] {6, 12, 18, 21}, new int[] {1, 2, 3, 4})};
		for (Dia d : dias) d.guardar(l, db);
		// The Prediccion reads the days while db is still open; the assertions run after close.
		Prediccion p = new Prediccion(db, l);
		db.close();
		// getDiaBueno indexes good days in date order. Index 2 is past the end and gives null,
		// while -1 gives day 0, the day with too few hours.
		assertEquals(2, p.cantidadDiasBuenos());
		assertEquals(dias[1].getFechaNormalizada(), p.getDiaBueno(0).getFechaNormalizada());
		assertEquals(dias[2].getFechaNormalizada(), p.getDiaBueno(1).getFechaNormalizada());
		assertNull(p.getDiaBueno(2));
		assertEquals(dias[0].getFechaNormalizada(), p.getDiaBueno(-1).getFechaNormalizada());
	}

	@Test
	public void horasDeNocheSegunElSolYRecalculosTrasLimpiar() {
		// Sunrise is 07:45 and sunset 18:15, so hours 7 and 18 are night and their symbols 1 and 4
		// gain 20, becoming 21 and 24. Hours 8 and 17 keep 2 and 3.
		Dia conSol = dia(0, "<info dhlocal=\"1\" solin=\"07:45\" solout=\"18:15\" solmid=\"13:00\" lunain=\"x\" lunaout=\"y\" iluminada=\"0.5\" iconluna=\"3\"/>",
				new int[] {7, 8, 17, 18}, new int[] {1, 2, 3, 4});
		assertEquals(asList(21, 2, 3, 24), asList(conSol.getHora(0).getSimbolo(), conSol.getHora(1).getSimbolo(), conSol.getHora(2).getSimbolo(), conSol.getHora(3).getSimbolo()));
		// With no info element, hours 6 and 22 count as night while 7 and 21 are day, giving the
		// same 21, 2, 3, 24.
		Dia sinSol = dia(0, "", new int[] {6, 7, 21, 22}, new int[] {1, 2, 3, 4});
		assertEquals(asList(21, 2, 3, 24), asList(sinSol.getHora(0).getSimbolo(), sinSol.getHora(1).getSimbolo(), sinSol.getHora(2).getSimbolo(), sinSol.getHora(3).getSimbolo()));
		// With no gust data getRachas is -1, and hour 21's dec attribute of 21.5 becomes its
		// decimal temperature.
		assertEquals(-1, sinSol.getRachas());
		assertEquals(21.5, sinSol.getHora(2).getTemperaturaDecimal(), 0.001);

		// After limpiarDia only the hours still to come count
		int[] horas = new int[24];
		int[] simbolos = new int[24];
		for (int h = 0; h < 24; h++) {
			horas[h] = h;
			// Symbol for hour h is 1+(5h mod 12), e.g. hour 3 gives 4 and hour 7 gives 12.
			simbolos[h] = 1 + (h * 5) % 12;
		}
		Dia hoy = dia(0, "", horas, simbolos);
		hoy.limpiarDia();
		int ahora = Hora.horaActual();
		// Expected values come from the hours after the current one: the largest symbol, rain
		// summed as h+0.5, and the strongest wind, which is the latest hour since wind equals the
		// hour, with its icon 1+h%8. At 23:00 no hour remains and 1, 0, 33 and 0 stay.
		int simbolo = 1, viento = 0, icono = 33;
		float lluvia = 0;
		for (int h = ahora + 1; h < 24; h++) {
			simbolo = Math.max(simbolo, simbolos[h]);
			lluvia += h + 0.5f;
			if (h > viento) {
				viento = h;
				icono = 1 + h % 8;
			}
		}
		// Hours after the current one, e.g. 9 remain at 14:00.
		assertEquals(23 - ahora, hoy.getCantidadHorasUtiles());
		// After 21:00 the expected day symbol carries the same +20 night offset the hours get.
		// With false, the Day element's own 4 is returned.
		assertEquals(simbolo + (ahora > 21 ? 20 : 0), hoy.getSimbolo(true));
		assertEquals(4, hoy.getSimbolo(false));
		assertEquals(viento, hoy.getVelocidadViento(true));
		assertEquals(icono, hoy.getSimboloViento(true));
		assertEquals(lluvia, hoy.getLluvia(true), 0.001);
	}

	@Test
	public void laLocalidadComprobadaSeGuardaSiCambia() {
		SQLiteDatabase db = DB.iniciar(contexto);
		// Stored under the short name Barna, so the fetched name and latitude must replace it and
		// isCambio must turn true. After the check, the delegate is the place itself.
		new Localidad(db, 8019, "Barna", "Barcelona", "", 0, false, false, 0, 0).guardar(db, 0);
		db.close();
		Localidad barcelona = new Localidad(DB.iniciar(contexto), 8019);
		assertTrue(barcelona.comprobarEstatico(contexto.getString(R.string.general_url_peticiones)));
		assertTrue(barcelona.isCambio());
		assertEquals("Barcelona", barcelona.getNombre());
		assertEquals(41.3851, barcelona.getLatitud(), 1e-6);
		assertSame(barcelona, barcelona.getDelegate());
	}
}
