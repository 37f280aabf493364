/*
 * Drives the alerts tab of a TiempoActivity that Anfitrion.abrir opens fresh before each test.
 * Tests switch the tab host to ALERTAS_ID, take the embedded AlertasActivity from the local
 * activity manager, and wait until Alertas holds three days. They check button captions, map
 * overlays per day and the dialog of one province. They also cover a load held behind the serial
 * AsyncTask executor across stop and restart, and a stopped server.
 */
package uk.co.dortelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.weltefen.alertas.Alerta;
import com.weltefen.alertas.Alertas;
import com.weltefen.alertas.ProvinciaAlertas;
import com.weltefen.anfitrion.Anfitrion;
import com.weltefen.controladores.ActivityTiempoAbstract;
import com.weltefen.controladores.MarcaMapaAbstract;
import com.weltefen.controladores.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import servidor.ServidorTiempo;

/** Three days of alerts on the map and the alerts of a province. */
@RunWith(RobolectricTestRunner.class)
public class AlertasActivityTest {

	/**
	 * Kept so a test can pause, stop, restart and resume the activity.
	 */
	private ActivityController<TiempoActivity> controlador;
	private TiempoActivity tiempo;

	@Before
	public void reiniciar() {
		Anfitrion.reiniciar();
		controlador = Anfitrion.abrir();
		tiempo = controlador.get();
	}

	/**
	 * A tap is a down and an up at the same point 50 ms apart; the up ends the gesture the down
	 * starts.
	 */
	private static void tocar(View vista, Point punto) {
		long t = SystemClock.uptimeMillis();
		vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, punto.x, punto.y, 0));
		vista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, punto.x, punto.y, 0));
	}

	@Test
	public void alertasPorDiaYDialogoDeUnaProvincia() {
		tiempo.getTabHost().setCurrentTab(ActivityTiempoAbstract.ALERTAS_ID);
		AlertasActivity alertas = (AlertasActivity) tiempo.getLocalActivityManager().getActivity("alertas");
		// The list stays null or short until all three days have loaded.
		Anfitrion.esperar(() -> Alertas.getAlertas() != null && Alertas.getAlertas().size() == 3);
		Alertas hoy = Alertas.getAlertas().get(0);
		assertEquals(tiempo.getString(R.string.alertas_hoy, hoy.getCantidad()), ((Button) alertas.findViewById(R.id.hoy)).getText().toString());
		assertEquals(tiempo.getString(R.string.alertas_pmanana, Alertas.getAlertas().get(2).getCantidad()),
				((Button) alertas.findViewById(R.id.pmanana)).getText().toString());
		MapView mapa = (MapView) alertas.findViewById(R.id.mapa);
		// One overlay per province with alerts on the chosen day. Clicking manana rebuilds them
		// for day 1, and hoy goes back to day 0.
		assertEquals(hoy.getProvincias().size(), mapa.getOverlays().size());

		alertas.findViewById(R.id.manana).performClick();
		assertEquals(Alertas.getAlertas().get(1).getProvincias().size(), mapa.getOverlays().size());
		alertas.findViewById(R.id.hoy).performClick();

		// Draw the map, then tap the marker of the province with most alerts
		Anfitrion.esperar(() -> mapa.getWidth() > 0);
		mapa.draw(new Canvas(Bitmap.createBitmap(mapa.getWidth(), mapa.getHeight(), Bitmap.Config.ARGB_8888)));
		// Picks the province with the most alerts; a tie keeps the earlier overlay.
		MarcaMapaAbstract marca = (MarcaMapaAbstract) mapa.getOverlays().get(0);
		for (Object capa : mapa.getOverlays()) {
			if (((MarcaMapaAbstract) capa).getProvincia().getCantidad() > marca.getProvincia().getCantidad()) marca = (MarcaMapaAbstract) capa;
		}
		ProvinciaAlertas provincia = marca.getProvincia();
		// GeoPoint takes microdegrees, so a latitude of 40.4 becomes 40400000, and the int cast
		// truncates.
		GeoPoint punto = new GeoPoint((int) (provincia.getLatitud() * 1E6), (int) (provincia.getLongitud() * 1E6));
		tocar(mapa, mapa.getProjection().toPixels(punto, null));

		Dialog dialogo = ShadowDialog.getLatestDialog();
		assertTrue(dialogo.isShowing());
		LinearLayout bloques = (LinearLayout) dialogo.findViewById(R.id.bloque);
		assertEquals(provincia.getCantidad(), bloques.getChildCount());
		for (int i = 0; i < bloques.getChildCount(); i++) {
			Alerta alerta = provincia.getAlerta(i);
			View bloque = bloques.getChildAt(i);
			// Blocks follow the province's alerts in order. The comment area is hidden when the
			// comment is empty, and the phenomenon area always shows.
			assertEquals(alerta.getComentario().isEmpty() ? View.GONE : View.VISIBLE, bloque.findViewById(R.id.bloque_comentarios).getVisibility());
			assertEquals(View.VISIBLE, bloque.findViewById(R.id.bloque_fenomeno).getVisibility());
		}
	}

	@Test
	public void laCargaCortadaAlSalirSeReanudaAlVolver() throws Exception {
		// The app leaves before the alerts arrive: the load waits behind another task until then
		CountDownLatch freno = new CountDownLatch(1);
		// The serial executor runs one task at a time, so this task waiting on freno holds back
		// every AsyncTask queued after it, the alerts load included.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				freno.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		tiempo.getTabHost().setCurrentTab(ActivityTiempoAbstract.ALERTAS_ID);
		// The load is released only after pause and stop, so it completes while the activity is
		// stopped, and restart and resume must still put the result on screen.
		controlador.pause().stop();
		freno.countDown();
		controlador.restart().resume();
		Anfitrion.esperar(() -> Alertas.getAlertas() != null && Alertas.getAlertas().size() == 3);
		AlertasActivity alertas = (AlertasActivity) tiempo.getLocalActivityManager().getActivity("alertas");
		assertEquals(tiempo.getString(R.string.alertas_hoy, Alertas.getAlertas().get(0).getCantidad()),
				((Button) alertas.findViewById(R.id.hoy)).getText().toString());
	}

	@Test
	public void sinConexionAvisaYVuelveAlBuscador() {
		// With the server stopped the load fails; finally starts it again so later tests still
		// have it.
		ServidorTiempo.parar();
		try {
			tiempo.getTabHost().setCurrentTab(ActivityTiempoAbstract.ALERTAS_ID);
			// The connection error arrives as a toast, and the tab host must then be back on
			// BUSCADOR_ID.
			Anfitrion.esperar(() -> tiempo.getString(R.string.error_conexion).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(ActivityTiempoAbstract.BUSCADOR_ID, tiempo.getTabHost().getCurrentTab());
		} finally {
			ServidorTiempo.arrancar();
		}
	}
}
