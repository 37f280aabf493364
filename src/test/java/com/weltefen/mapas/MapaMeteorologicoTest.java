/*
 * Checks the frame list of a weather map and the URLs of single frames. The first test builds the
 * list at the current time, so its expected count is worked out from the current hour; getMapa
 * turns indexes past either end into the first frame. The second builds Mapa objects directly and
 * checks host and file name by zone, type, hour and the last two arguments.
 */
package com.weltefen.mapas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Calendar;

/** The frames of a map: days, hours, hosts and file names. */
public class MapaMeteorologicoTest {

	@Test
	public void fotogramasPorDiaYHora() {
		int ahora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		MapaMeteorologico mapas = new MapaMeteorologico(MapaMeteorologico.LOC_PENINSULA, MapaMeteorologico.TIPO_TEMPERATURA);
		// Today keeps the 3-hourly slots after now, then 2 more days of 8, 4 days of 4 and 9 of 2
		int hoy = 7 - ahora / 3;
		assertEquals(hoy + 16 + 16 + 18, mapas.cantidad());
		Mapa primero = mapas.getMapa(0);
		// An index equal to the count and -1 both give the first frame.
		assertSame(primero, mapas.getMapa(mapas.cantidad()));
		assertSame(primero, mapas.getMapa(-1));
		// Index hoy is the first frame after today, at hour 00.
		Mapa manana = mapas.getMapa(hoy);
		assertEquals("00", manana.getHora());
		assertEquals("03", mapas.getMapa(hoy + 1).getHora());
		String f = manana.getFecha();
		// The dd/mm/yyyy date is reordered to yyyymmdd, then the hour, zone and type are added.
		assertEquals(Mapa.BASEURL + f.substring(6) + f.substring(3, 5) + f.substring(0, 2) + "00_penin_temp2m.png", manana.getUrl());
	}

	@Test
	public void servidorSegunZonaYDia() {
		// Only the host prefix is checked for the Europe frame.
		assertEquals(Mapa.BASEURL2, new Mapa(MapaMeteorologico.LOC_EUROPA, 0, "01/02/2027", "00", 1, 0).getUrl().substring(0, Mapa.BASEURL2.length()));
		assertEquals(Mapa.BASEURL + "2027020106_canar_viento.png", new Mapa(MapaMeteorologico.LOC_CANARIAS, MapaMeteorologico.TIPO_VIENTO, "01/02/2027", "06", 6, 1).getUrl());
		// These two precipitation frames differ in hour and last argument and land on different
		// hosts.
		assertEquals(Mapa.BASEURL + "2027020100_penin_precip.png", new Mapa(0, 0, "01/02/2027", "00", 7, 0).getUrl());
		assertEquals(Mapa.BASEURL2 + "2027020106_penin_precip.png", new Mapa(0, 0, "01/02/2027", "06", 7, 1).getUrl());
		assertEquals(Mapa.BASEURL2 + "2027020112_italia_prsvie.png", new Mapa(MapaMeteorologico.LOC_ITALIA, MapaMeteorologico.TIPO_PRESION_VIENTO, "01/02/2027", "12", 9, 1).getUrl());
	}
}
