/*
 * Checks the home-screen widget: configuring it with a searched place, the hourly alarm and
 * service that repaint it, and a tap opening the app. It also covers cancelling when no place
 * exists, what the rows show with and without today, its size against widget_provider.xml, and
 * deletion with migration of old preference entries. Robolectric's AppWidgetManager shadow plays
 * the host. colocar() binds an id to the Widget provider, difundir() delivers a broadcast and runs
 * the main looper, and texto() reads the views the host last received. Each widget's place lives
 * in the widgets table, which filaWidget() reads.
 */
package uk.co.dortelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

/** The home-screen widget and its set-up. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Context contexto = RuntimeEnvironment.getApplication();
	/**
	 * Both are fetched again in each reset, after Anfitrion.reiniciar(), so every test talks to
	 * the current application's manager.
	 */
	private AppWidgetManager manager;
	private ShadowAppWidgetManager home;

	@Before
	public void reiniciar() {
		Anfitrion.reiniciar();
		manager = AppWidgetManager.getInstance(contexto);
		home = shadowOf(manager);
	}

	/** The home screen places a widget of the manifest's provider, as the host binds it. */
	private int colocar(int widget) {
		// Binding ties the id to the Widget provider. The id is returned so callers can use it
		// inline.
		home.bindAppWidgetId(widget, new ComponentName(contexto, Widget.class));
		return widget;
	}

	/** The host's broadcast to the provider, delivered as the device's main looper does. */
	private void difundir(Intent intent) {
		contexto.sendBroadcast(intent.setComponent(new ComponentName(contexto, Widget.class)));
		// Idling the main looper runs the provider's onReceive before the method returns, so
		// assertions see its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String texto(int widget, int id) {
		// getViewFor gives the view built from the last update sent for that widget, and it can be
		// null before any update.
		return ((TextView) home.getViewFor(widget).findViewById(id)).getText().toString();
	}

	private int filaWidget(int widget) {
		SQLiteDatabase db = DB.iniciar(contexto);
		Cursor c = db.rawQuery("SELECT localidad FROM widgets WHERE id=?", new String[] {Integer.toString(widget)});
		// 0 means the widget has no row.
		int localidad = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		db.close();
		return localidad;
	}

	@Test
	public void configurarConUnaLocalidadBuscadaYPintarla() {
		Anfitrion.descargar(28079, "Madrid", "Madrid", false);
		// Loads the stored places and waits, so the configuration spinner finds Madrid.
		Localidades.cargar(contexto);
		Anfitrion.esperar(() -> !Localidades.isCargando());
		int widget = colocar(5);
		Intent configurar = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		ActivityController<WidgetConfiguracionActivity> controlador = Robolectric.buildActivity(WidgetConfiguracionActivity.class, configurar).setup();
		WidgetConfiguracionActivity actividad = controlador.get();
		Spinner localidades = (Spinner) actividad.findViewById(R.id.localidades);
		assertEquals(1, localidades.getCount());

		// "buscar" opens the search screen in widget mode; a tapped place comes back by id
		actividad.findViewById(R.id.buscar).performClick();
		Intent busqueda = shadowOf(actividad).getNextStartedActivity();
		// This extra tells the search screen that it serves a widget.
		assertTrue(busqueda.getBooleanExtra("widget", false));
		Anfitrion.descargar(8019, "Barcelona", "Barcelona", false);
		SQLiteDatabase db = DB.iniciar(contexto);
		// Barcelona is downloaded and added to the in-memory places so the search list shows its
		// row.
		Localidades.anadir(new Localidad(db, 8019), db);
		db.close();
		PrincipalActivity buscador = Robolectric.buildActivity(PrincipalActivity.class, busqueda).setup().get();
		Anfitrion.esperar(() -> ((android.widget.ListView) buscador.findViewById(R.id.lista)).findViewById(-8019) != null);
		((android.widget.ListView) buscador.findViewById(R.id.lista)).findViewById(-8019).performClick();
		// In widget mode a tap finishes the search screen with RESULT_OK.
		assertTrue(buscador.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(buscador).getResultCode());
		// The result is handed to the configuration screen by hand, with request code 0.
		actividad.onActivityResult(0, Activity.RESULT_OK, shadowOf(buscador).getResultIntent());
		assertEquals("Barcelona", localidades.getSelectedItem());

		actividad.findViewById(R.id.aceptar).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(actividad).getResultCode());
		// Accepting stores widget 5 against place 8019 in the widgets table.
		assertEquals(8019, filaWidget(widget));
		// Painting is asynchronous, so the test waits for the place name.
		Anfitrion.esperar(() -> texto(widget, R.id.localidad).startsWith("Barcelona"));
		assertEquals(contexto.getString(R.string.manana), texto(widget, R.id.dia1));
		// Units were never changed, so temperatures end in Celsius.
		assertTrue(texto(widget, R.id.temperatura).endsWith("ºC"));
	}

	@Test
	public void seRefrescaCadaHoraYAbreLaAppEnSuLocalidad() {
		Anfitrion.descargar(41091, "Sevilla", "Sevilla", false);
		Anfitrion.descargar(28079, "Madrid", "Madrid", false);
		int widget = colocar(6);
		SQLiteDatabase db = DB.iniciar(contexto);
		// The widget row is written directly. The widget must show Sevilla although Madrid was
		// downloaded last.
		db.execSQL("INSERT INTO widgets (id, localidad) VALUES (?, ?)", new Object[] {widget, 41091});
		db.close();

		// The host's update broadcast reaches the manifest's provider, which sets an hourly alarm
		// for the service; the alarm starts it and the service paints every widget
		difundir(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
		AlarmManager alarmas = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
		// The update left one repeating alarm behind, and its interval must be one hour.
		ShadowAlarmManager.ScheduledAlarm alarma = shadowOf(alarmas).peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HOUR, alarma.interval);
		shadowOf(alarmas).fireAlarm(alarma);
		Intent servicio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ServicioWidget.class.getName(), servicio.getComponent().getClassName());
		// Runs the service as the alarm would: create, then a start command with flags 0 and start
		// id 1.
		Robolectric.buildService(ServicioWidget.class, servicio).create().startCommand(0, 1);
		Anfitrion.esperar(() -> home.getViewFor(widget) != null && texto(widget, R.id.localidad).startsWith("Sevilla"));
		assertFalse(texto(widget, R.id.descripcion).isEmpty());

		// A tap opens the app on the widget's place
		home.getViewFor(widget).findViewById(R.id.widget).performClick();
		Intent abrir = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(41091, abrir.getIntExtra("localidad_id", 0));
		TiempoActivity tiempo = Robolectric.buildActivity(TiempoActivity.class, abrir).setup().get();
		// Five tabs mean the home screen is fully built before its default place is read.
		Anfitrion.esperar(() -> tiempo.getTabHost().getTabWidget().getChildCount() == 5);
		assertEquals(41091, Localidades.predeterminada(tiempo).getId());

		// The last widget removed, the host's disabled broadcast stops the hourly alarm
		difundir(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertNull(shadowOf(alarmas).peekNextScheduledAlarm());
	}

	@Test
	public void aceptarSinLocalidadesNoCreaElWidget() {
		// An empty load, since nothing was downloaded after the reset.
		Localidades.cargar(contexto);
		Anfitrion.esperar(() -> !Localidades.isCargando());
		Intent configurar = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, colocar(8));
		WidgetConfiguracionActivity actividad = Robolectric.buildActivity(WidgetConfiguracionActivity.class, configurar).setup().get();
		actividad.findViewById(R.id.aceptar).performClick();
		assertTrue(actividad.isFinishing());
		// With no place to pick, the screen finishes with RESULT_CANCELED and writes no row.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(actividad).getResultCode());
		assertEquals(0, filaWidget(8));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pintaHoyYTresDiasOSoloLaLocalidadSinHoy() throws Exception {
		int widget = colocar(7);
		SQLiteDatabase db = DB.iniciar(contexto);
		Localidad l = new Localidad(db, 5, "Toledo", "Toledo", "", 0, false, false, 0, 0);
		l.guardar(db, 0);
		db.execSQL("INSERT INTO widgets (id, localidad) VALUES (?, 5)", new Object[] {widget});
		// Hours 0 to 23, passed as both hour arrays of each generated day.
		int[] horas = new int[24];
		for (int h = 0; h < 24; h++) horas[h] = h;
		for (int k = 1; k <= 2; k++) PrediccionTest.dia(k, "", horas, horas).guardar(l, db);
		// sinHoy is read while only days 1 and 2 are stored. Days 0 and 3 are added before conHoy
		// is read.
		Prediccion sinHoy = new Prediccion(db, l);
		PrediccionTest.dia(0, "", horas, horas).guardar(l, db);
		PrediccionTest.dia(3, "", horas, horas).guardar(l, db);
		Prediccion conHoy = new Prediccion(db, l);
		db.close();
		ActualizarWidget pintor = new ActualizarWidget(contexto, manager, widget);

		// Without today the widget shows only the place, the loading text and the empty text in
		// the first day slot.
		pintor.recargada(sinHoy, true);
		assertEquals("Toledo (Toledo)", texto(widget, R.id.localidad));
		assertEquals(contexto.getString(R.string.widget_cargando), texto(widget, R.id.descripcion));
		assertEquals(contexto.getString(R.string.widget_vacio), texto(widget, R.id.dia1));

		pintor.recargada(conHoy, true);
		assertEquals(contexto.getString(R.string.manana), texto(widget, R.id.dia1));
		String[] semana = contexto.getResources().getStringArray(R.array.semana);
		// getDiaSemana is 1-based, so a value of 1 picks semana[0].
		assertEquals(semana[conHoy.getDia(2).getDiaSemana() - 1], texto(widget, R.id.dia2));
		assertEquals(semana[conHoy.getDia(3).getDiaSemana() - 1], texto(widget, R.id.dia3));

		// At the size that widget_provider.xml declares, every row shows, the last one too
		XmlResourceParser xml = contexto.getResources().getXml(R.xml.widget_provider);
		// Skips to the first start tag, the provider element, so the attribute set read next is
		// that element's.
		while (xml.next() != XmlPullParser.START_TAG) {
		}
		TypedArray tamano = contexto.getResources().obtainAttributes(Xml.asAttributeSet(xml), new int[] {android.R.attr.minWidth, android.R.attr.minHeight});
		View vista = home.getViewFor(widget);
		// Uses the exact declared width. A height spec of 0 is UNSPECIFIED, so the view measures
		// at its natural height, which must fit the declared minimum height.
		vista.measure(View.MeasureSpec.makeMeasureSpec(tamano.getDimensionPixelSize(0, 0), View.MeasureSpec.EXACTLY), 0);
		assertTrue(vista.getMeasuredHeight() <= tamano.getDimensionPixelSize(1, 0));
	}

	@Test
	public void borrarWidgetYMigrarLasPreferenciasAntiguas() {
		SharedPreferences antiguas = contexto.getSharedPreferences("ficheroconfiguracion", Context.MODE_PRIVATE);
		// Widget 31 has an id, a name and a province in the old format. Widget 32 has only an id.
		antiguas.edit().putInt("widget_localidad_31_id", 8019).putString("widget_localidad_31_nombre", "Barcelona")
				.putString("widget_localidad_31_provincia", "Barcelona").putInt("widget_localidad_32_id", 46250).commit();
		// Just building the updater for widget 31 migrates its entry: it adds a widgets row for
		// 8019, removes the old key and stores place 8019.
		new ActualizarWidget(contexto, manager, 31);
		assertEquals(8019, filaWidget(31));
		assertFalse(antiguas.contains("widget_localidad_31_id"));
		SQLiteDatabase db = DB.iniciar(contexto);
		assertFalse(new Localidad(db, 8019).isErronea());
		db.close();

		// The host tells the provider of each removed widget
		difundir(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 31));
		assertEquals(0, filaWidget(31));
		// Deleting widget 31 leaves widget 32's old entry untouched.
		assertTrue(antiguas.contains("widget_localidad_32_id"));
		difundir(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 32));
		// Widget 32 had no row yet: its old preferences go instead
		assertFalse(antiguas.contains("widget_localidad_32_id"));
	}
}
