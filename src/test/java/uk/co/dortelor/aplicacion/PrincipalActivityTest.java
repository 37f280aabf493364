/*
 * Checks the search tab: text search with its short-input and no-result toasts, picking a result,
 * locating by a simulated GPS fix, and the saved-places list with pin, confirmed delete and open.
 * guardar() writes places straight to the database before the app opens, so a test starts with a
 * known list. buscador() reads the embedded search activity of whatever home screen tiempo holds.
 * Downloads go to ServidorTiempo, which one test stops so that a pick fails.
 */
package uk.co.dortelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.weltefen.anfitrion.Anfitrion;
import com.weltefen.controladores.ActivityTiempoAbstract;
import com.weltefen.controladores.R;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.utiles.DB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import servidor.ServidorTiempo;

/** Search a place, find it by GPS, and the saved places list. */
@RunWith(RobolectricTestRunner.class)
public class PrincipalActivityTest {

	private TiempoActivity tiempo;

	@Before
	public void reiniciar() {
		Anfitrion.reiniciar();
	}

	private PrincipalActivity buscador() {
		return (PrincipalActivity) tiempo.getLocalActivityManager().getActivity("buscador");
	}

	/**
	 * Sets the text and presses the button. The outcome arrives later as a toast or a dialog.
	 */
	private void buscar(String texto) {
		PrincipalActivity buscador = buscador();
		((EditText) buscador.findViewById(R.id.textoBuscador)).setText(texto);
		buscador.findViewById(R.id.botonBuscador).performClick();
	}

	private static String texto(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static void guardar(int orden, Localidad... localidades) {
		SQLiteDatabase db = DB.iniciar(RuntimeEnvironment.getApplication());
		// Each place gets the next order value, starting at orden, in argument order.
		for (Localidad l : localidades) l.guardar(db, orden++);
		db.close();
	}

	@Test
	public void buscaUnaLocalidadYMuestraSuPrediccion() {
		tiempo = Anfitrion.abrir().get();

		buscar("Ma");
		// Two letters are below the minimum, and this toast is already there without waiting.
		assertEquals(texto(R.string.minimo_letras), ShadowToast.getTextOfLatestToast());

		buscar("Zzzzz");
		Anfitrion.esperar(() -> texto(R.string.sin_resultados).equals(ShadowToast.getTextOfLatestToast()));

		buscar("alcala");
		// A progress dialog shows first, and the results list is the next dialog that is not a
		// ProgressDialog.
		Anfitrion.esperar(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog resultados = ShadowAlertDialog.getLatestAlertDialog();
		// Items read as the name followed by the province in brackets.
		assertEquals("Alcalá de Henares (Madrid)", shadowOf(resultados).getItems()[0].toString());
		shadowOf(resultados).clickOnItem(0);

		Anfitrion.esperar(() -> tiempo.getTabHost().getCurrentTab() == ActivityTiempoAbstract.PREDICCION_ID);
		Localidad elegida = Localidades.predeterminada(tiempo);
		assertEquals(28005, elegida.getId());
		assertTrue(elegida.getPrediccion().cantidadDiasBuenos() > 0);
		// Saved: a fresh load from the database finds it, with its days
		SQLiteDatabase db = DB.iniciar(tiempo);
		// A new Localidad read from the database by id. isErronea being false shows the row was
		// found.
		Localidad guardada = new Localidad(db, 28005);
		db.close();
		assertFalse(guardada.isErronea());
		assertEquals(elegida.getPrediccion().cantidadDias(), guardada.getPrediccion().cantidadDias());
	}

	@Test
	public void unaUbicacionGpsAnadeLaLocalidadMasCercana() {
		tiempo = Anfitrion.abrir().get();
		PrincipalActivity buscador = buscador();
		LocationManager gps = (LocationManager) buscador.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The provider is enabled before the menu item, which then shows the searching toast.
		buscador.onOptionsItemSelected(new RoboMenuItem(R.id.gps));
		assertEquals(texto(R.string.buscando_gps), ShadowToast.getTextOfLatestToast());
		Location fijo = new Location(LocationManager.GPS_PROVIDER);
		fijo.setLatitude(41.66);
		fijo.setLongitude(-0.90);
		// Delivers a fix near Zaragoza, and the app is expected to pick place 50297 for it.
		shadowOf(gps).simulateLocation(fijo);

		String esperado = String.format(texto(R.string.ubicacion_detectada), "Zaragoza", "Zaragoza");
		Anfitrion.esperar(() -> esperado.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(50297, Localidades.predeterminada(tiempo).getId());
		// Like a picked search result, its forecast is downloaded and shown
		Anfitrion.esperar(() -> tiempo.getTabHost().getCurrentTab() == ActivityTiempoAbstract.PREDICCION_ID);
		assertTrue(Localidades.getId(50297).getPrediccion().cantidadDias() > 0);
	}

	@Test
	public void localidadesGuardadasFijarBorrarYMostrar() {
		// Barcelona is the only one saved with the seventh argument true. Below it is listed under
		// favourites and counted as pinned.
		guardar(0, new Localidad(null, 8019, "Barcelona", "Barcelona", "", 0, true, false, 2.17, 41.38),
				new Localidad(null, 46250, "Valencia", "Valencia", "", 0, false, false, -0.37, 39.47),
				new Localidad(null, 41091, "Sevilla", "Sevilla", "", 0, false, false, -5.98, 37.38));
		tiempo = Anfitrion.abrir().get();
		PrincipalActivity buscador = buscador();
		ListView lista = (ListView) buscador.findViewById(R.id.lista);
		List<String> textos = Anfitrion.textos(lista);
		// Recent places come first in the order they were saved, then the favourites header and
		// Barcelona.
		assertEquals(List.of(texto(R.string.ultimas_visitadas), "Valencia", "Sevilla", texto(R.string.localidades_favoritas), "Barcelona"), textos);
		// The two groups are apart: the separator row keeps its layout's height
		assertTrue(lista.findViewById(R.id.separador).getHeight() > 0);

		// Long press on Valencia: pin it
		View valencia = lista.findViewById(-46250);
		ContextMenuBuilder menu = new ContextMenuBuilder(buscador);
		buscador.onCreateContextMenu(menu, valencia, null);
		// Context item id -1 is the pin entry.
		assertEquals(texto(R.string.fijar), menu.findItem(-1).getTitle().toString());
		buscador.onContextItemSelected(menu.findItem(-1));
		assertTrue(Localidades.getId(46250).isFija());
		// Two are pinned now: Barcelona from the start and Valencia.
		assertEquals(2, Localidades.cantidadFijas());

		// Delete Sevilla, which a widget shows: only after the confirm dialog
		SQLiteDatabase db = DB.iniciar(tiempo);
		db.execSQL("INSERT INTO widgets (id, localidad) VALUES (3, 41091)");
		db.close();
		menu = new ContextMenuBuilder(buscador);
		buscador.onCreateContextMenu(menu, lista.findViewById(-41091), null);
		buscador.onContextItemSelected(menu.findItem(R.id.borrar));
		assertTrue(Localidades.getId(41091) != null);
		AlertDialog confirmar = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(texto(R.string.localidad_borrar_confirmar_titulo), shadowOf(confirmar).getTitle().toString());
		confirmar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Removal completes asynchronously after the positive button.
		Anfitrion.esperar(() -> Localidades.getId(41091) == null);

		// Tap Barcelona: its forecast is downloaded and shown on tab 0
		Anfitrion.esperar(() -> lista.findViewById(-8019) != null);
		lista.findViewById(-8019).performClick();
		Anfitrion.esperar(() -> tiempo.getTabHost().getCurrentTab() == ActivityTiempoAbstract.PREDICCION_ID);
		assertEquals(8019, Localidades.predeterminada(tiempo).getId());
	}

	@Test
	public void tocarUnaLocalidadQueYaSalioDeLaListaAvisa() {
		guardar(0, new Localidad(null, 46250, "Valencia", "Valencia", "", 0, false, false, -0.37, 39.47),
				new Localidad(null, 41091, "Sevilla", "Sevilla", "", 0, false, false, -5.98, 37.38));
		SQLiteDatabase db = DB.iniciar(RuntimeEnvironment.getApplication());
		// Sets configuration row 1 to 2. With Valencia and Sevilla already stored, the test relies
		// on this so that adding a third place pushes Valencia out.
		db.execSQL("UPDATE configuracion SET valor=2 WHERE id=1");
		db.close();
		tiempo = Anfitrion.abrir().get();
		// Both stored forecasts must be loaded, and background tasks finished, before the search
		// starts.
		Anfitrion.esperar(() -> Localidades.getId(46250).getPrediccion().cantidadDias() > 0 && Localidades.getId(41091).getPrediccion().cantidadDias() > 0);
		Anfitrion.terminarTareas();
		buscar("alcala");
		Anfitrion.esperar(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog resultados = ShadowAlertDialog.getLatestAlertDialog();

		// Picked with no connection: Valencia makes room, and the list is not reloaded
		ServidorTiempo.parar();
		try {
			shadowOf(resultados).clickOnItem(0);
			Anfitrion.esperar(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		} finally {
			ServidorTiempo.arrancar();
		}
		assertNull(Localidades.getId(46250));
		((ListView) buscador().findViewById(R.id.lista)).findViewById(-46250).performClick();
		assertEquals(texto(R.string.error_prediccion), ShadowToast.getTextOfLatestToast());
	}
}
