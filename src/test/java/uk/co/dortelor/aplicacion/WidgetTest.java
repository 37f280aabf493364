package uk.co.dortelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltefen.anfitrion.Anfitrion;
import com.weltefen.controladores.R;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.prediccion.Prediccion;
import com.weltefen.prediccion.PrediccionTest;
import com.weltefen.utiles.DB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 11 and 12: the home-screen widget and its set-up. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Context contexto = RuntimeEnvironment.getApplication();
	private AppWidgetManager manager;
	private ShadowAppWidgetManager home;

	@Before
	public void reiniciar() {
		Anfitrion.reiniciar();
		manager = AppWidgetManager.getInstance(contexto);
		home = shadowOf(manager);
	}

	private String texto(int widget, int id) {
		return ((TextView) home.getViewFor(widget).findViewById(id)).getText().toString();
	}

	private int filaWidget(int widget) {
		SQLiteDatabase db = DB.iniciar(contexto);
		Cursor c = db.rawQuery("SELECT localidad FROM widgets WHERE id=?", new String[] {Integer.toString(widget)});
		int localidad = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		db.close();
		return localidad;
	}

	@Test
	public void configurarConUnaLocalidadBuscadaYPintarla() {
		Anfitrion.descargar(28079, "Madrid", "Madrid", false);
		Localidades.cargar(contexto);
		Anfitrion.esperar(() -> !Localidades.isCargando());
		int widget = home.createWidget(Widget.class, R.layout.widget);
		Intent configurar = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		ActivityController<WidgetConfiguracionActivity> controlador = Robolectric.buildActivity(WidgetConfiguracionActivity.class, configurar).setup();
		WidgetConfiguracionActivity actividad = controlador.get();
		Spinner localidades = (Spinner) actividad.findViewById(R.id.localidades);
		assertEquals(1, localidades.getCount());

		// "buscar" opens the search screen in widget mode; a tapped place comes back by id
		actividad.findViewById(R.id.buscar).performClick();
		Intent busqueda = shadowOf(actividad).getNextStartedActivity();
		assertTrue(busqueda.getBooleanExtra("widget", false));
		Anfitrion.descargar(8019, "Barcelona", "Barcelona", false);
		SQLiteDatabase db = DB.iniciar(contexto);
		Localidades.anadir(new Localidad(db, 8019), db);
		db.close();
		PrincipalActivity buscador = Robolectric.buildActivity(PrincipalActivity.class, busqueda).setup().get();
		Anfitrion.esperar(() -> ((android.widget.ListView) buscador.findViewById(R.id.lista)).findViewById(-8019) != null);
		((android.widget.ListView) buscador.findViewById(R.id.lista)).findViewById(-8019).performClick();
		assertTrue(buscador.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(buscador).getResultCode());
		actividad.onActivityResult(0, Activity.RESULT_OK, shadowOf(buscador).getResultIntent());
		assertEquals("Barcelona", localidades.getSelectedItem());

		actividad.findViewById(R.id.aceptar).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(actividad).getResultCode());
		assertEquals(8019, filaWidget(widget));
		Anfitrion.esperar(() -> texto(widget, R.id.localidad).startsWith("Barcelona"));
		assertEquals(contexto.getString(R.string.manana), texto(widget, R.id.dia1));
		assertTrue(texto(widget, R.id.temperatura).endsWith("ºC"));
	}

	@Test
	public void seRefrescaCadaHoraYAbreLaAppEnSuLocalidad() {
		Anfitrion.descargar(41091, "Sevilla", "Sevilla", false);
		Anfitrion.descargar(28079, "Madrid", "Madrid", false);
		int widget = home.createWidget(Widget.class, R.layout.widget);
		SQLiteDatabase db = DB.iniciar(contexto);
		db.execSQL("INSERT INTO widgets (id, localidad) VALUES (?, ?)", new Object[] {widget, 41091});
		db.close();

		// The provider sets an hourly alarm for the service; the service paints every widget
		AlarmManager alarmas = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
		assertEquals(AlarmManager.INTERVAL_HOUR, shadowOf(alarmas).getNextScheduledAlarm().interval);
		Robolectric.buildService(ServicioWidget.class).create().startCommand(0, 1);
		Anfitrion.esperar(() -> texto(widget, R.id.localidad).startsWith("Sevilla"));
		assertFalse(texto(widget, R.id.descripcion).isEmpty());

		// A tap opens the app on the widget's place
		home.getViewFor(widget).findViewById(R.id.widget).performClick();
		Intent abrir = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(41091, abrir.getIntExtra("localidad_id", 0));
		TiempoActivity tiempo = Robolectric.buildActivity(TiempoActivity.class, abrir).setup().get();
		Anfitrion.esperar(() -> tiempo.getTabHost().getTabWidget().getChildCount() == 5);
		assertEquals(41091, Localidades.predeterminada(tiempo).getId());
	}

	@Test
	public void pintaHoyYTresDiasOSoloLaLocalidadSinHoy() {
		int widget = home.createWidget(Widget.class, R.layout.widget);
		SQLiteDatabase db = DB.iniciar(contexto);
		Localidad l = new Localidad(db, 5, "Toledo", "Toledo", "", 0, false, false, 0, 0);
		l.guardar(db, 0);
		db.execSQL("INSERT INTO widgets (id, localidad) VALUES (?, 5)", new Object[] {widget});
		int[] horas = new int[24];
		for (int h = 0; h < 24; h++) horas[h] = h;
		for (int k = 1; k <= 2; k++) PrediccionTest.dia(k, "", horas, horas).guardar(l, db);
		Prediccion sinHoy = new Prediccion(db, l);
		PrediccionTest.dia(0, "", horas, horas).guardar(l, db);
		PrediccionTest.dia(3, "", horas, horas).guardar(l, db);
		Prediccion conHoy = new Prediccion(db, l);
		db.close();
		ActualizarWidget pintor = new ActualizarWidget(contexto, manager, widget);

		pintor.recargada(sinHoy, true);
		assertEquals("Toledo (Toledo)", texto(widget, R.id.localidad));
		assertEquals(contexto.getString(R.string.widget_cargando), texto(widget, R.id.descripcion));
		assertEquals(contexto.getString(R.string.widget_vacio), texto(widget, R.id.dia1));

		pintor.recargada(conHoy, true);
		assertEquals(contexto.getString(R.string.manana), texto(widget, R.id.dia1));
		String[] semana = contexto.getResources().getStringArray(R.array.semana);
		assertEquals(semana[conHoy.getDia(2).getDiaSemana() - 1], texto(widget, R.id.dia2));
		assertEquals(semana[conHoy.getDia(3).getDiaSemana() - 1], texto(widget, R.id.dia3));
	}

	@Test
	public void borrarWidgetYMigrarLasPreferenciasAntiguas() {
		SharedPreferences antiguas = contexto.getSharedPreferences("ficheroconfiguracion", Context.MODE_PRIVATE);
		antiguas.edit().putInt("widget_localidad_31_id", 8019).putString("widget_localidad_31_nombre", "Barcelona")
				.putString("widget_localidad_31_provincia", "Barcelona").putInt("widget_localidad_32_id", 46250).commit();
		new ActualizarWidget(contexto, manager, 31);
		assertEquals(8019, filaWidget(31));
		assertFalse(antiguas.contains("widget_localidad_31_id"));
		SQLiteDatabase db = DB.iniciar(contexto);
		assertFalse(new Localidad(db, 8019).isErronea());
		db.close();

		new Widget().onDeleted(contexto, new int[] {31, 32});
		assertEquals(0, filaWidget(31));
		// Widget 32 had no row yet: its old preferences go instead
		assertFalse(antiguas.contains("widget_localidad_32_id"));
	}
}
