/*
 * Runs the app once under Robolectric with native graphics, so the screen can be drawn to a
 * bitmap. After resetting the host and opening the home screen, an optional gps property of the
 * form lat,lon is parsed, the search tab's activity is found by its tag, GPS is enabled on its
 * LocationManager, the GPS item is chosen, and the fix comes after. Four seconds of looper time
 * then let start-up and any lookup run before the output.
 */
package com.weltefen.anfitrion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import com.weltefen.controladores.R;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.dortelor.aplicacion.TiempoActivity;

/**
 * The start: runs the app as its host does. It brings up the weather server replacement, opens the
 * launcher activity, lets its start-up run, prints the tab shown and the texts on screen, and writes
 * a screenshot to target/pantalla.png. With -Dgps=lat,lon the GPS item of the search tab's menu is chosen and the host's
 * LocationManager gives that fix, as a device would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		Anfitrion.reiniciar();
		// Empty by default, which skips the GPS step.
		String gps = System.getProperty("gps", "");
		TiempoActivity tiempo = Anfitrion.abrir().get();
		if (!gps.isEmpty()) {
			Location fijo = new Location(LocationManager.GPS_PROVIDER);
			// A value such as "51.5,-0.1" gives latitude 51.5 and longitude -0.1; a value without
			// a comma throws.
			fijo.setLatitude(Double.parseDouble(gps.split(",")[0]));
			fijo.setLongitude(Double.parseDouble(gps.split(",")[1]));
			Activity buscador = tiempo.getLocalActivityManager().getActivity("buscador");
			LocationManager localizacion = (LocationManager) buscador.getSystemService(Context.LOCATION_SERVICE);
			// The provider is on before the item is chosen, so the activity finds GPS on.
			shadowOf(localizacion).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			buscador.onOptionsItemSelected(new RoboMenuItem(R.id.gps));
			// The fix comes after the item, so a request made by that choice can receive it.
			shadowOf(localizacion).simulateLocation(fijo);
		}
		// The condition is only time, so esperar keeps running the looper for 4000 ms.
		long fin = System.currentTimeMillis() + 4000;
		Anfitrion.esperar(() -> System.currentTimeMillis() > fin);

		System.out.println("Tab shown: " + tiempo.getTabHost().getCurrentTabTag());
		System.out.println("Texts on screen: " + Anfitrion.textos(tiempo.getWindow().getDecorView()));
		View pantalla = tiempo.getWindow().getDecorView();
		// Sized from the decor view after layout, with 8 bits per channel.
		Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
		pantalla.draw(new Canvas(imagen));
		File archivo = new File("target/pantalla.png");
		try (FileOutputStream salida = new FileOutputStream(archivo)) {
			// PNG is lossless, so the quality argument has no effect.
			imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
		}
		System.out.println("Screenshot: " + archivo.getAbsolutePath());
	}
}
