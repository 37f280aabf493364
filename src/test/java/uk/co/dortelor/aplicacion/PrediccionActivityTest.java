/*
 * Checks the forecast tab for the default place: the day list with its ad rows, the hours panel
 * opened from a day, pinning from the list's last row and, in landscape, the hourly graph. Every
 * test resets, downloads Madrid (id 28079) and calls prediccion(), which opens the home screen,
 * requires the forecast tab and returns the embedded activity. filas() turns each adapter row into
 * a label by probing its child views, so whole layouts are compared as string lists. Ad placement
 * depends on the block lists of the Publicidad singleton, which one test overwrites.
 */
package uk.co.dortelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.ads.AdView;
import com.weltefen.anfitrion.Anfitrion;
import com.weltefen.controladores.ActivityTiempoAbstract;
import com.weltefen.controladores.R;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.prediccion.Prediccion;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Publicidad;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The forecast of the default place, its hours and its graph. */
@RunWith(RobolectricTestRunner.class)
public class PrediccionActivityTest {

	private TiempoActivity tiempo;

	@Before
	public void reiniciar() {
		Anfitrion.reiniciar();
		Anfitrion.descargar(28079, "Madrid", "Madrid", false);
	}

	/**
	 * Opens the home screen, requires it to start on the forecast tab and returns the embedded
	 * forecast activity by its tag.
	 */
	private PrediccionActivity prediccion() {
		tiempo = Anfitrion.abrir().get();
		assertEquals(ActivityTiempoAbstract.PREDICCION_ID, tiempo.getTabHost().getCurrentTab());
		return (PrediccionActivity) tiempo.getLocalActivityManager().getActivity("prediccion");
	}

	/** What each row of a list is: "ad", "day N", "hour", "pin" or the place's row. */
	private static List<String> filas(ListView lista) {
		ListAdapter adaptador = lista.getAdapter();
		List<String> filas = new ArrayList<>();
		for (int i = 0; i < adaptador.getCount(); i++) {
			// A null recycled view makes the adapter build a fresh row each time. The checks run
			// in order, so a pin row is never taken for an hour. Day rows carry their index as a
			// negative id: id -3 gives 3 - 1 = day 2.
			View fila = adaptador.getView(i, null, lista);
			if (fila instanceof AdView) filas.add("ad");
			else if (fila.findViewById(R.id.fijar) != null) filas.add("pin");
			else if (fila.findViewById(R.id.humedad) != null && fila.findViewById(R.id.hora) != null) filas.add("hour");
			else if (fila.findViewById(R.id.localidad) != null) filas.add(((TextView) fila.findViewById(R.id.localidad)).getText().toString());
			else if (fila.findViewById(R.id.simbolo) == null) filas.add("title " + ((TextView) fila.findViewById(R.id.dia)).getText());
			else filas.add("day " + (-fila.getId() - 1));
		}
		return filas;
	}

	@Test
	public void diasConPublicidadHorasYVuelta() {
		PrediccionActivity actividad = prediccion();
		ListView dias = (ListView) actividad.findViewById(R.id.lista_dias);
		// The ad layout comes from the server (tipo=6); the next reload places its banners
		Anfitrion.esperar(() -> !Publicidad.getInstancia().getDiasBloques().isEmpty());
		// The blocks arrived after the list was first built, so a reload is needed for the banners
		// to appear in it.
		actividad.recargar();
		// With the server's layout the place row comes first and the pin row last. Ads go before
		// day 0 and after days 1, 4 and 6.
		assertEquals(List.of("Madrid", "ad", "day 0", "day 1", "ad", "day 2", "day 3", "day 4", "ad", "day 5", "day 6", "ad", "pin"),
				filas(dias));

		// Tap tomorrow: the hours open on its title
		View manana = dias.getAdapter().getView(3, null, dias);
		// Row 3 is day 1: place row, ad, day 0, day 1. onClick is called directly with that
		// freshly built row.
		actividad.onClick(manana);
		ViewSwitcher switcher = (ViewSwitcher) actividad.findViewById(R.id.switcher);
		assertEquals(1, switcher.getDisplayedChild());
		assertEquals("Madrid", ((TextView) actividad.findViewById(R.id.localidad_horas)).getText().toString());
		ListView horas = (ListView) actividad.findViewById(R.id.lista_horas);
		List<String> filasHoras = filas(horas);
		// The list moves to the tapped day after layout, so the first visible row is read only
		// once it has left 0.
		Anfitrion.esperar(() -> horas.getFirstVisiblePosition() > 0);
		assertEquals("title Mañana", filasHoras.get(horas.getFirstVisiblePosition()));
		Prediccion madrid = Localidades.getId(28079).getPrediccion();
		int horasUtiles = 0;
		for (Dia d : madrid.getDias()) horasUtiles += d.getCantidadHorasUtiles();
		// The hours list holds every day's useful hours, not just tomorrow's, so its hour rows
		// equal the sum over all days.
		assertEquals(horasUtiles, filasHoras.stream().filter("hour"::equals).count());
		assertEquals(2, filasHoras.stream().filter("ad"::equals).count());
		// The hours have banners of their own, apart from the days' ones
		List<View> banners = new ArrayList<>();
		for (int i = 0; i < dias.getAdapter().getCount(); i++) banners.add(dias.getAdapter().getView(i, null, dias));
		// Views are compared by identity: no row of the hours list may be a view also placed in
		// the day list.
		for (int i = 0; i < horas.getAdapter().getCount(); i++) assertFalse(banners.contains(horas.getAdapter().getView(i, null, horas)));

		actividad.onBackPressed();
		assertEquals(0, switcher.getDisplayedChild());

		// A banner above the hours, then one after the second day
		Publicidad.getInstancia().setDiasHorasBloques(new ArrayList<>(List.of(0, 2)));
		// Reopening rebuilds the hours list with blocks 0 and 2, so it is read again.
		actividad.onClick(manana);
		filasHoras = filas(horas);
		assertEquals("ad", filasHoras.get(0));
		// Starts after tomorrow's title and skips its hour rows. The first row that is not an hour
		// must be the banner.
		int segundo = filasHoras.indexOf("title Mañana") + 1;
		while (filasHoras.get(segundo).equals("hour")) segundo++;
		assertEquals("ad", filasHoras.get(segundo));
	}

	@Test
	public void fijarDesdeLaPrediccionReordenaLasLocalidades() {
		Anfitrion.descargar(8019, "Barcelona", "Barcelona", false);
		PrediccionActivity actividad = prediccion();
		Localidad predeterminada = Localidades.predeterminada(tiempo);
		ListView dias = (ListView) actividad.findViewById(R.id.lista_dias);
		// The last row of the day list is the pin row, as the layout in the first test shows.
		View fijar = dias.getAdapter().getView(dias.getAdapter().getCount() - 1, null, dias).findViewById(R.id.fijar);
		fijar.performClick();
		assertTrue(predeterminada.isFija());
		assertEquals(List.of(predeterminada), Localidades.getFijas());
	}

	@Test
	@Config(qualifiers = "land")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void graficaEnHorizontal() {
		// The stored forecast is old and of two days: the check finds a newer one, which the graph shows
		SQLiteDatabase db = DB.iniciar(RuntimeEnvironment.getApplication());
		// A creation time of 0 makes the stored forecast look old, so opening the screen checks
		// for a newer one.
		db.execSQL("UPDATE localidades SET creacion=0 WHERE id=28079");
		db.execSQL("DELETE FROM dias WHERE localidad=28079 AND nfecha NOT IN (SELECT nfecha FROM dias WHERE localidad=28079 ORDER BY nfecha LIMIT 2)");
		db.close();
		PrediccionActivity actividad = prediccion();
		Prediccion madrid = Localidades.getId(28079).getPrediccion();
		// Waits both for the newer forecast, with more than two days, and for a graph rebuilt with
		// one column per good day.
		Anfitrion.esperar(() -> madrid.cantidadDias() > 2
				&& ((LinearLayout) actividad.findViewById(R.id.grafica)).getChildCount() == madrid.cantidadDiasBuenos());
		LinearLayout grafica = (LinearLayout) actividad.findViewById(R.id.grafica);
		Dia primero = madrid.getDiaBueno(0);
		LinearLayout horas = (LinearLayout) grafica.getChildAt(0).findViewById(R.id.dias);
		assertEquals(primero.getCantidadHorasUtiles(), horas.getChildCount());

		// Each hour shows its symbol over its temperature, placed lower the colder it is
		Anfitrion.esperar(() -> grafica.getHeight() > 0);
		List<Hora> utiles = new ArrayList<>();
		for (int i = 0; i < primero.getCantidadHoras(); i++) if (!primero.getHora(i).isAnticuada()) utiles.add(primero.getHora(i));
		for (int i = 0; i < utiles.size(); i++) {
			TextView temperatura = (TextView) horas.getChildAt(i).findViewById(R.id.temperatura);
			// Index 1 of getCompoundDrawables is the top drawable, and its level selects the
			// symbol's image.
			assertEquals(utiles.get(i).getSimbolo(), temperatura.getCompoundDrawables()[1].getLevel());
			// The symbol is no dot, the temperature under it stays in its view, and the rain
			// label leaves a gap to the next hour
			assertTrue(temperatura.getCompoundDrawables()[1].getBounds().height() > 16);
			assertTrue(temperatura.getCompoundPaddingTop() + temperatura.getLineHeight() <= temperatura.getHeight());
			assertTrue(horas.getChildAt(i).findViewById(R.id.lluvia).getRight() < horas.getChildAt(i).getWidth());
			for (int j = 0; j < utiles.size(); j++) {
				TextView otra = (TextView) horas.getChildAt(j).findViewById(R.id.temperatura);
				// Only pairs more than 0.5 apart are compared. At 20.0 and 19.0, 20.0 > 19.5, so
				// the warmer hour needs the smaller top padding and sits higher.
				if (utiles.get(i).getTemperaturaDecimal() > utiles.get(j).getTemperaturaDecimal() + 0.5)
					assertTrue(temperatura.getPaddingTop() < otra.getPaddingTop());
			}
		}
	}
}
