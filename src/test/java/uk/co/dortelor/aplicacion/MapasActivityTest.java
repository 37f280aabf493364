/*
 * Plays, pauses and switches weather maps in the maps tab of TiempoActivity. The test reads the
 * selected index, type and place that ActivityMapasAbstract exposes, which change as the activity
 * plays. It builds its own MapaMeteorologico for the same place and type to know the date and hour
 * each frame should show. Control drawable levels stand for button states: 2 before playing and 1
 * while playing.
 */
package uk.co.dortelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltefen.anfitrion.Anfitrion;
import com.weltefen.controladores.ActivityMapasAbstract;
import com.weltefen.controladores.ActivityTiempoAbstract;
import com.weltefen.controladores.R;
import com.weltefen.mapas.Mapa;
import com.weltefen.mapas.MapaMeteorologico;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Weather maps by area and type, animated. */
@RunWith(RobolectricTestRunner.class)
public class MapasActivityTest {

	@Before
	public void reiniciar() {
		Anfitrion.reiniciar();
	}

	@Test
	public void reproduceFotogramasYCambiaDeTipo() {
		TiempoActivity tiempo = Anfitrion.abrir().get();
		tiempo.getTabHost().setCurrentTab(ActivityTiempoAbstract.MAPAS_ID);
		MapasActivity mapas = (MapasActivity) tiempo.getLocalActivityManager().getActivity("mapas");
		ImageView mapa = (ImageView) mapas.findViewById(R.id.mapa);
		ImageButton control = (ImageButton) mapas.findViewById(R.id.control);
		assertEquals(2, control.getDrawable().getLevel());

		// Play: a frame a second comes from the map hosts and the frame index moves on
		control.performClick();
		assertEquals(1, control.getDrawable().getLevel());
		// Waits until the index has moved past at least two frames; the frame on screen is the one
		// before the index.
		Anfitrion.esperar(() -> ActivityMapasAbstract.getIndiceSeleccionado() >= 2);
		assertTrue(mapa.getDrawable() instanceof BitmapDrawable);
		// Built for place 0 and type 0, the state the tab starts in, to look up the shown frame's
		// hour and date.
		MapaMeteorologico fotogramas = new MapaMeteorologico(0, 0);
		int mostrado = ActivityMapasAbstract.getIndiceSeleccionado() - 1;
		assertEquals(fotogramas.getMapa(mostrado).getHora() + ":00", ((TextView) mapas.findViewById(R.id.hora)).getText().toString());
		String fecha = fotogramas.getMapa(mostrado).getFecha();
		assertEquals(fecha, ((TextView) mapas.findViewById(R.id.fecha)).getText().toString());

		// Pause, then a new type: title and legend change, the frames start again
		control.performClick();
		// After the second click pauses playback, control2 shows level 3.
		assertEquals(3, ((ImageButton) mapas.findViewById(R.id.control2)).getDrawable().getLevel());
		((Spinner) mapas.findViewById(R.id.tipo)).setSelection(2);
		// The selection is handled asynchronously. Once the type is 2, the title comes from
		// mapas_tipos[2], the legend is at level 2 and the index is back at 0.
		Anfitrion.esperar(() -> ActivityMapasAbstract.getTipoSeleccionado() == 2);
		assertEquals(mapas.getResources().getStringArray(R.array.mapas_tipos)[2], ((TextView) mapas.findViewById(R.id.titulo)).getText().toString());
		assertEquals(2, ((ImageView) mapas.findViewById(R.id.leyenda)).getDrawable().getLevel());
		assertEquals(0, ActivityMapasAbstract.getIndiceSeleccionado());

		// Dragging the seek bar to its end shows the last frame
		SeekBar progreso = (SeekBar) mapas.findViewById(R.id.progreso);
		Anfitrion.esperar(() -> progreso.getWidth() > 0);
		// Down at the middle, a move to twice the width, past the end, then up. The bar stops at
		// its maximum, so the last frame is shown.
		long t = SystemClock.uptimeMillis();
		float y = progreso.getHeight() / 2f;
		progreso.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, progreso.getWidth() / 2f, y, 0));
		progreso.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, progreso.getWidth() * 2f, y, 0));
		progreso.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, progreso.getWidth() * 2f, y, 0));
		// The reference uses TIPO_TEMPERATURA and the selected place; its last map gives the
		// expected date and hour.
		MapaMeteorologico temperatura = new MapaMeteorologico(ActivityMapasAbstract.getLugarSeleccionado(), MapaMeteorologico.TIPO_TEMPERATURA);
		Mapa ultimo = temperatura.getMapa(temperatura.cantidad() - 1);
		assertEquals(ultimo.getFecha(), ((TextView) mapas.findViewById(R.id.fecha)).getText().toString());
		assertEquals(ultimo.getHora() + ":00", ((TextView) mapas.findViewById(R.id.hora)).getText().toString());
	}
}
