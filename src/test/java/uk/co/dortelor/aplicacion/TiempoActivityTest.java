/*
 * Checks that the home screen opened with no stored place selects the search tab, with
 * PrincipalActivity as its current embedded activity.
 */
package uk.co.dortelor.aplicacion;

import static org.junit.Assert.assertEquals;

import com.weltefen.anfitrion.Anfitrion;
import com.weltefen.controladores.ActivityTiempoAbstract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Open the app. */
@RunWith(RobolectricTestRunner.class)
public class TiempoActivityTest {

	@Before
	public void reiniciar() {
		// No place is downloaded after the reset here.
		Anfitrion.reiniciar();
	}

	@Test
	public void sinLocalidadesAbreElBuscador() {
		TiempoActivity tiempo = Anfitrion.abrir().get();
		assertEquals(ActivityTiempoAbstract.BUSCADOR_ID, tiempo.getTabHost().getCurrentTab());
		assertEquals(PrincipalActivity.class, tiempo.getLocalActivityManager().getCurrentActivity().getClass());
	}
}
