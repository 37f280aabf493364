/*
 * Checks that an alerts document, parsed from an in-memory stream by PeticionURL.interpretarXML,
 * becomes an Alertas with its provinces and their alerts. It checks counts, text and number
 * attributes, null for alert indexes outside the list, and empty attributes kept as empty strings.
 * The last step attaches a Context to a province and round-trips it through Java serialization,
 * showing the province and its alerts still come back.
 */
package com.weltefen.alertas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.weltefen.utiles.PeticionURL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

/** The parsing of a day of alerts, its provinces and their alerts. */
@RunWith(RobolectricTestRunner.class)
public class AlertasTest {

	@Test
	public void leeDiaProvinciasYAlertas() throws Exception {
		// Two provinces with 2 and 1 alerts; the day's cantidad is their sum, 3.
		String xml = "<dia cantidad=\"3\"><provincia id=\"4\" nombre=\"Huesca\" cantidad=\"2\" longitud=\"-0.4\" latitud=\"42.1\" riesgo=\"3\">"
				+ "<alerta fenomeno=\"Nevadas\" riesgo=\"3\" ambito=\"Pirineo\" comienzo=\"15/12/2026 10:00\" fin=\"15/12/2026 18:00\" probabilidad=\"70%\""
				+ " comentario=\"\" actualizacion=\"2026-12-15 07:30\"/><alerta fenomeno=\"Vientos\" riesgo=\"1\" ambito=\"\" comienzo=\"\" fin=\"\""
				+ " probabilidad=\"\" comentario=\"Rachas\" actualizacion=\"2026-12-15 07:30\"/></provincia>"
				+ "<provincia id=\"5\" nombre=\"Teruel\" cantidad=\"1\" longitud=\"-1.1\" latitud=\"40.3\" riesgo=\"1\"><alerta fenomeno=\"Nieblas\""
				+ " riesgo=\"1\" ambito=\"\" comienzo=\"\" fin=\"\" probabilidad=\"\" comentario=\"\" actualizacion=\"2026-12-15 07:30\"/></provincia></dia>";
		Alertas dia = new Alertas(PeticionURL.interpretarXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		assertEquals(3, dia.getCantidad());
		assertEquals(2, dia.getProvincias().size());
		ProvinciaAlertas huesca = dia.getProvincia(0);
		assertEquals("Huesca", huesca.getNombre());
		assertEquals(3, huesca.getRiesgo());
		assertEquals(42.1, huesca.getLatitud(), 1e-9);
		// No context is attached until setContexto is called.
		assertNull(huesca.getContexto());
		assertEquals(2, huesca.getAlertas().size());
		// Indexes one past either end give null, not an exception.
		assertNull(huesca.getAlerta(2));
		assertNull(huesca.getAlerta(-1));
		Alerta nevadas = huesca.getAlerta(0);
		assertEquals("15/12/2026 10:00", nevadas.getInicio());
		assertEquals(3, nevadas.getRiesgo());
		// An empty attribute stays an empty string, not null.
		assertEquals("", nevadas.getComentario());
		assertEquals("Rachas", huesca.getAlerta(1).getComentario());

		// A province with its alerts serializes, after the screen has attached itself too
		huesca.setContexto(RuntimeEnvironment.getApplication());
		// Written to and read back from memory, with the context still attached.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream salida = new ObjectOutputStream(bytes)) {
			salida.writeObject(huesca);
		}
		try (ObjectInputStream entrada = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			// The second alert's comment survives the round trip.
			assertEquals("Rachas", ((ProvinciaAlertas) entrada.readObject()).getAlerta(1).getComentario());
		}
	}
}
