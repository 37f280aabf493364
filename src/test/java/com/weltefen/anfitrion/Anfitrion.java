/*
 * Test host helpers shared by the start-up run and the tests. reiniciar must run first: it starts
 * the replacement server, lets tasks left by an earlier test finish, then resets every static
 * field the app keeps. terminarTareas and esperar drive the main looper so results from background
 * tasks are delivered. descargar stores a place and waits for its forecast, abrir opens the home
 * screen and waits for its tabs, and textos collects the visible text for printing.
 */
package com.weltefen.anfitrion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltefen.alertas.Alertas;
import com.weltefen.controladores.ActivityMapasAbstract;
import com.weltefen.controladores.ActivityTiempoAbstract;
import com.weltefen.controladores.R;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.prediccion.Prediccion;
import com.weltefen.prediccion.PrediccionDelegate;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Publicidad;
import com.weltefen.utiles.UbicacionGPS;
import com.weltefen.utiles.Unidades;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import servidor.ServidorTiempo;
import uk.co.dortelor.aplicacion.TiempoActivity;

/**
 * The host's part shared by the start and the tests: the weather server replacement, a start from
 * nothing of the app's static state, the launch of the home screen and waiting on the main looper.
 */
public final class Anfitrion {

	/**
	 * Static helpers only.
	 */
	private Anfitrion() {
	}

	/** Puts the app's static state back as a new process has it, and brings up the server. */
	public static void reiniciar() {
		// The server is up before the drain, so tasks still pending can reach it.
		ServidorTiempo.arrancar();
		// What the last test left running ends first, against the state it was started with
		terminarTareas();
		// Null lists with cargado false and cargando true, as at a cold start.
		Localidades.setFijas(null);
		Localidades.setNoFijas(null);
		Localidades.setCargado(false);
		Localidades.setCargando(true);
		Localidades.setHilos(new ArrayList<>());
		// A cap of five saved places, which LocalidadesTest relies on.
		Localidades.setMaxLocalidades(5);
		Alertas.setAlertas(null);
		Publicidad.setInstancia(null);
		Configuracion.setCargada(false);
		Configuracion.setOpinar(0);
		Configuracion.setMostrarGraficas(true);
		Configuracion.setMostrarSensacionTermica(false);
		Configuracion.VERSION_CODE_OLD = Configuracion.VERSION_CODE;
		Idioma.setCargado(false);
		Idioma.set("");
		Unidades.setUnidadTemperatura(0);
		Unidades.setUnidadVelocidad(0);
		UbicacionGPS.setGpsCargado(true);
		ActivityTiempoAbstract.setInicializado(false);
		ActivityTiempoAbstract.setYo(null);
		ActivityMapasAbstract.setLugarSeleccionado(0);
		ActivityMapasAbstract.setTipoSeleccionado(0);
		ActivityMapasAbstract.setIndiceSeleccionado(0);
		ActivityMapasAbstract.setMarcha(false);
	}

	/** Lets the app's background tasks started so far end and deliver their results. */
	public static void terminarTareas() {
		// The serial executor runs tasks in order, so this countdown runs only after every task
		// queued before it; the 30-second wait bounds a stuck task.
		CountDownLatch hecho = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(hecho::countDown);
		try {
			hecho.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Results those tasks posted back to the main thread are delivered here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as the device's would. */
	public static void esperar(BooleanSupplier condicion) {
		// 20 seconds by default.
		esperar(condicion, 20000);
	}

	/** The same, for up to the given milliseconds. */
	public static void esperar(BooleanSupplier condicion, long milisegundos) {
		// The deadline is wall-clock time, as background threads run in real time.
		long fin = System.currentTimeMillis() + milisegundos;
		while (!condicion.getAsBoolean()) {
			if (System.currentTimeMillis() > fin) {
				throw new AssertionError("timed out waiting on the app");
			}
			// Each pass advances the paused looper 20 ms and runs what is due, then sleeps 20 ms
			// so background threads can progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// A last idle delivers what was posted as the condition came true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Saves a place as the default one and downloads its forecast through the app's own
	 * Prediccion, as a picked search result does.
	 */
	public static Localidad descargar(int id, String nombre, String provincia, boolean fija) {
		Context contexto = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = DB.iniciar(contexto);
		Localidad localidad = new Localidad(db, id, nombre, provincia, "", 0, fija, true, 0, 0);
		localidad.guardar(db, 0);
		db.close();
		// An array, so the anonymous delegate can write to it.
		boolean[] recargada = {false};
		localidad.getPrediccion().setDelegate(new PrediccionDelegate() {
			public void comprobada(Prediccion prediccion, boolean conexion, boolean necesaria) {
			}

			public void recargada(Prediccion prediccion, boolean correcto) {
				// Only a correct reload ends the wait; a failed one leaves it false and esperar
				// fails after 20 seconds.
				recargada[0] = correcto;
			}
		});
		localidad.getPrediccion().recargar(contexto, contexto.getString(R.string.general_url_peticiones));
		esperar(() -> recargada[0]);
		return localidad;
	}

	/** Opens the launcher activity and waits for its tabs. */
	public static ActivityController<TiempoActivity> abrir() {
		// setup drives the activity through its start-up callbacks before it is made visible.
		ActivityController<TiempoActivity> controlador = Robolectric.buildActivity(TiempoActivity.class).setup().visible();
		TiempoActivity tiempo = controlador.get();
		// Five tabs mean the home screen has built all of them.
		esperar(() -> tiempo.getTabHost().getTabWidget().getChildCount() == 5);
		return controlador;
	}

	/** The texts shown under a view, in screen order. */
	public static List<String> textos(View vista) {
		List<String> salida = new ArrayList<>();
		// Hidden subtrees are skipped, empty texts are left out, and children are walked
		// depth-first in their order.
		if (vista.getVisibility() == View.VISIBLE) {
			if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
				salida.add(((TextView) vista).getText().toString());
			}
			if (vista instanceof ViewGroup) {
				ViewGroup grupo = (ViewGroup) vista;
				for (int i = 0; i < grupo.getChildCount(); i++) {
					salida.addAll(textos(grupo.getChildAt(i)));
				}
			}
		}
		return salida;
	}
}
