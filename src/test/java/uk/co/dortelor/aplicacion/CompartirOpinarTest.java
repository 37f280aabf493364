/*
 * Tests two flows of TiempoActivity. The share tab starts a chooser for the forecast of the last
 * place shown and then returns to the forecast tab. The rate prompt appears after many openings;
 * that test sets the openings counter in configuracion row 7 before the app starts, then follows
 * the positive button to the store link and the stored -1.
 */
package uk.co.dortelor.aplicacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.weltefen.anfitrion.Anfitrion;
import com.weltefen.controladores.ActivityTiempoAbstract;
import com.weltefen.controladores.R;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Share what the last screen shows, and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class CompartirOpinarTest {

	@Before
	public void reiniciar() {
		Anfitrion.reiniciar();
	}

	@Test
	public void compartirAbreElSelectorConLaPantallaAnterior() {
		// Saved without its page: the check at load fills it in
		Anfitrion.descargar(28079, "Madrid", "Madrid", false);
		TiempoActivity tiempo = Anfitrion.abrir().get();
		tiempo.getTabHost().setCurrentTab(ActivityTiempoAbstract.SHARE_ID);
		// Selecting SHARE_ID starts the chooser at once. Its inner intent carries a subject with
		// the place name and the page link.
		Intent selector = shadowOf((Activity) tiempo).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
		Intent compartir = selector.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(String.format(tiempo.getString(R.string.share_prediccion_subject), "Madrid"), compartir.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://127.0.0.1:47913/tiempo/madrid", compartir.getStringExtra(Intent.EXTRA_TEXT));
		// The share tab hands back to the screen shown before
		Anfitrion.esperar(() -> tiempo.getTabHost().getCurrentTab() == ActivityTiempoAbstract.PREDICCION_ID);
	}

	@Test
	public void trasMasDeTreintaAperturasPideOpinion() {
		SQLiteDatabase db = DB.iniciar(RuntimeEnvironment.getApplication());
		// Counter set to 30 before start; the start counts this opening, which takes it past
		// thirty.
		db.execSQL("UPDATE configuracion SET valor=? WHERE id=7", new Object[] {30});
		db.close();
		TiempoActivity tiempo = Anfitrion.abrir().get();
		long inicio = System.currentTimeMillis();
		// The prompt comes late: the wait allows up to 120 s, and the assertion needs more than 80
		// s to have passed.
		Anfitrion.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 120000);
		assertTrue(System.currentTimeMillis() - inicio > 80000);
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tiempo.getString(R.string.opina_puntuanos), shadowOf(dialogo).getTitle().toString());
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting sets the counter to -1 and opens the store URI. The row is then read back to
		// show it was saved, not just set in memory.
		Anfitrion.esperar(() -> Configuracion.getOpinar() == -1);
		Intent tienda = shadowOf((Activity) tiempo).getNextStartedActivity();
		assertEquals(Uri.parse(tiempo.getString(R.string.general_url_market)), tienda.getData());
		db = DB.iniciar(tiempo);
		Cursor c = db.rawQuery("SELECT valor FROM configuracion WHERE id=7", new String[] {});
		c.moveToFirst();
		assertEquals(-1, c.getInt(0));
		c.close();
		db.close();
	}
}
