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

/** Job 10: options, kept in the database and shown by the other screens. */
@RunWith(RobolectricTestRunner.class)
public class OpcionesActivityTest {

	private TiempoActivity tiempo;

	@Before
	public void reiniciar() {
		Anfitrion.reiniciar();
		Anfitrion.descargar(28079, "Madrid", "Madrid", false);
	}

	/** The options screen as the setup menu item opens it. */
	private ActivityController<OpcionesActivity> opciones() {
		tiempo.mostrarSetup();
		Intent intent = shadowOf((Activity) tiempo).getNextStartedActivity();
		assertEquals(OpcionesActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(OpcionesActivity.class, intent).setup();
	}

	@Test
	public void unidadesYOpcionesSeGuardanYSeMuestran() {
		tiempo = Anfitrion.abrir().get();
		ActivityController<OpcionesActivity> controlador = opciones();
		OpcionesActivity actividad = controlador.get();
		((Spinner) actividad.findViewById(R.id.temperatura)).setSelection(1);
		((Spinner) actividad.findViewById(R.id.velocidad)).setSelection(2);
		Anfitrion.esperar(() -> Unidades.getUnidadTemperatura() == 1 && Unidades.getUnidadVelocidad() == 2);
		((CheckBox) actividad.findViewById(R.id.graficas)).setChecked(false);
		((CheckBox) actividad.findViewById(R.id.stermica)).setChecked(true);
		actividad.findViewById(R.id.volver).performClick();
		assertTrue(actividad.isFinishing());
		controlador.pause().stop();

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

		// The forecast shows them: Fahrenheit and the thermal sensation
		PrediccionActivity prediccion = (PrediccionActivity) tiempo.getLocalActivityManager().getActivity("prediccion");
		android.widget.ListView dias = (android.widget.ListView) prediccion.findViewById(R.id.lista_dias);
		android.view.View actual = dias.getAdapter().getView(0, null, dias);
		assertEquals("ºF", ((TextView) actual.findViewById(R.id.temperatura_simbolo)).getText().toString());
		assertEquals(android.view.View.VISIBLE, actual.findViewById(R.id.sensacion).getVisibility());
	}

	@Test
	public void elegirIdiomaReabreLaPantallaEnEl() {
		tiempo = Anfitrion.abrir().get();
		OpcionesActivity actividad = opciones().get();
		Spinner idiomas = (Spinner) actividad.findViewById(R.id.idioma);
		assertEquals("es", Idioma.codigoIdioma[idiomas.getSelectedItemPosition()]);
		idiomas.setSelection(3);
		Anfitrion.esperar(() -> actividad.isFinishing());
		assertEquals("en", Idioma.get());
		SQLiteDatabase db = DB.iniciar(actividad);
		Cursor c = db.rawQuery("SELECT valor FROM configuracion WHERE id=2", new String[] {});
		c.moveToFirst();
		assertEquals(Idioma.relacionIdioma[3], c.getInt(0));
		c.close();
		db.close();

		Intent intent = shadowOf(actividad).getNextStartedActivity();
		OpcionesActivity reabierta = Robolectric.buildActivity(OpcionesActivity.class, intent).setup().get();
		assertEquals("Back", ((Button) reabierta.findViewById(R.id.volver)).getText().toString());
		assertEquals("en", Idioma.codigoIdioma[((Spinner) reabierta.findViewById(R.id.idioma)).getSelectedItemPosition()]);
	}
}
