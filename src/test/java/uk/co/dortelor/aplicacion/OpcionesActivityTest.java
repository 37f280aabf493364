/*
 * Drives the options screen from the home screen and checks that units, the graph and
 * thermal-sensation flags and the language are stored, survive a fresh start and reach the
 * forecast tab. Each test starts from a reset with Madrid (id 28079) downloaded and opens the home
 * screen. It then calls opciones(), which launches the options screen from the intent the home
 * screen started and keeps that intent in peticion. volver() hands the result back against that
 * same intent and replaces tiempo with the restarted home screen, so prediccion() reads the right
 * screen only after it.
 */
package uk.co.dortelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltefen.anfitrion.Anfitrion;
import com.weltefen.controladores.R;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Unidades;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

/** Options, kept in the database and shown by the other screens. */
@RunWith(RobolectricTestRunner.class)
public class OpcionesActivityTest {

	/**
	 * The current home screen. Tests set it from Anfitrion.abrir() before opciones(), which would
	 * otherwise fail on null, and volver() replaces it.
	 */
	private TiempoActivity tiempo;
	/**
	 * Kept between opciones() and volver() so the result reaches the home screen as the answer to
	 * the request that opened the options screen.
	 */
	private Intent peticion;

	@Before
	public void reiniciar() {
		Anfitrion.reiniciar();
		Anfitrion.descargar(28079, "Madrid", "Madrid", false);
	}

	/** The options screen as the setup menu item opens it. */
	private ActivityController<OpcionesActivity> opciones() {
		tiempo.mostrarSetup();
		peticion = shadowOf((Activity) tiempo).getNextStartedActivity();
		assertEquals(OpcionesActivity.class.getName(), peticion.getComponent().getClassName());
		return Robolectric.buildActivity(OpcionesActivity.class, peticion).setup();
	}

	/**
	 * "Volver" in the host's order: the screen pauses, the home screen gets the result of the
	 * options screen it opened and restarts, then the screen stops.
	 */
	private void volver(ActivityController<OpcionesActivity> pantalla, OpcionesActivity abierta) {
		pantalla.get().findViewById(R.id.volver).performClick();
		assertTrue(pantalla.get().isFinishing());
		pantalla.pause();
		// The result code and data come from abierta's shadow, not from pantalla, and are matched
		// to peticion.
		shadowOf((Activity) tiempo).receiveResult(peticion, shadowOf(abierta).getResultCode(), shadowOf(abierta).getResultIntent());
		// On receiving the result the home screen starts itself again, and that restart is the
		// next started intent.
		Intent reinicio = shadowOf((Activity) tiempo).getNextStartedActivity();
		tiempo = Robolectric.buildActivity(TiempoActivity.class, reinicio).setup().visible().get();
		pantalla.stop();
		// Five tabs mean the restarted screen has built all its tabs, including the forecast one
		// that prediccion() looks up.
		Anfitrion.esperar(() -> tiempo.getTabHost().getTabWidget().getChildCount() == 5);
	}

	private PrediccionActivity prediccion() {
		return (PrediccionActivity) tiempo.getLocalActivityManager().getActivity("prediccion");
	}

	@Test
	public void unidadesYOpcionesSeGuardanYSeMuestran() {
		tiempo = Anfitrion.abrir().get();
		ActivityController<OpcionesActivity> controlador = opciones();
		OpcionesActivity actividad = controlador.get();
		((Spinner) actividad.findViewById(R.id.temperatura)).setSelection(1);
		((Spinner) actividad.findViewById(R.id.velocidad)).setSelection(2);
		// The selections reach the static Unidades state asynchronously, so the test waits for
		// temperature index 1 and speed index 2 instead of asserting at once.
		Anfitrion.esperar(() -> Unidades.getUnidadTemperatura() == 1 && Unidades.getUnidadVelocidad() == 2);
		((CheckBox) actividad.findViewById(R.id.graficas)).setChecked(false);
		((CheckBox) actividad.findViewById(R.id.stermica)).setChecked(true);
		volver(controlador, actividad);

		// The restarted home screen's forecast shows them: Fahrenheit and the thermal sensation
		assertEquals(1, Unidades.getUnidadTemperatura());
		assertEquals(2, Unidades.getUnidadVelocidad());
		android.widget.ListView dias = (android.widget.ListView) prediccion().findViewById(R.id.lista_dias);
		android.view.View actual = dias.getAdapter().getView(0, null, dias);
		assertEquals("ºF", ((TextView) actual.findViewById(R.id.temperatura_simbolo)).getText().toString());
		assertEquals(android.view.View.VISIBLE, actual.findViewById(R.id.sensacion).getVisibility());

		// A new process reads them back from the database
		Anfitrion.reiniciar();
		tiempo = Anfitrion.abrir().get();
		assertEquals(1, Unidades.getUnidadTemperatura());
		assertEquals(2, Unidades.getUnidadVelocidad());
		assertFalse(Configuracion.isMostrarGraficas());
		assertTrue(Configuracion.isMostrarSensacionTermica());
		OpcionesActivity otra = opciones().get();
		assertEquals(1, ((Spinner) otra.findViewById(R.id.temperatura)).getSelectedItemPosition());
		assertTrue(((CheckBox) otra.findViewById(R.id.stermica)).isChecked());
	}

	@Test
	public void elegirIdiomaReabreLaPantallaYLlegaALasPestanas() {
		tiempo = Anfitrion.abrir().get();
		ActivityController<OpcionesActivity> controlador = opciones();
		OpcionesActivity actividad = controlador.get();
		Spinner idiomas = (Spinner) actividad.findViewById(R.id.idioma);
		assertEquals("es", Idioma.codigoIdioma[idiomas.getSelectedItemPosition()]);
		idiomas.setSelection(3);
		// Picking a language finishes the screen without any press of Volver; the test waits until
		// it is finishing.
		Anfitrion.esperar(() -> actividad.isFinishing());
		assertEquals("en", Idioma.get());
		SQLiteDatabase db = DB.iniciar(actividad);
		// Configuration row 2 holds the language, stored as relacionIdioma[3] rather than as the
		// spinner position 3.
		Cursor c = db.rawQuery("SELECT valor FROM configuracion WHERE id=2", new String[] {});
		c.moveToFirst();
		assertEquals(Idioma.relacionIdioma[3], c.getInt(0));
		c.close();
		db.close();

		// The screen reopens in English
		controlador.pause();
		// The finishing screen has started a new copy of itself, and its intent is taken after the
		// pause, in the host's order.
		Intent intent = shadowOf(actividad).getNextStartedActivity();
		ActivityController<OpcionesActivity> reabierta = Robolectric.buildActivity(OpcionesActivity.class, intent).setup();
		controlador.stop();
		assertEquals("Back", ((Button) reabierta.get().findViewById(R.id.volver)).getText().toString());
		assertEquals("en", Idioma.codigoIdioma[((Spinner) reabierta.get().findViewById(R.id.idioma)).getSelectedItemPosition()]);

		// Back on the home screen, the forecast tab is in English too
		volver(reabierta, actividad);
		android.widget.ListView dias = (android.widget.ListView) prediccion().findViewById(R.id.lista_dias);
		Anfitrion.esperar(() -> dias.getChildCount() > 2);
		List<String> textos = Anfitrion.textos(dias);
		assertTrue(textos.toString(), textos.contains("Today"));
		// Today's month name in English. Some day row must contain it, so dates are formatted in
		// the new language.
		String mes = LocalDate.now().getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
		assertTrue(textos.toString(), textos.stream().anyMatch(t -> t.contains(mes)));
	}
}
