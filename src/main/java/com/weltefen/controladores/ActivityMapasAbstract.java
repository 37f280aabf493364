/*
 * Shows an animated series of weather map frames for a chosen location and map type, with a seek
 * bar, date and hour labels and two play/pause buttons. A Timer fires once a second and posts
 * animar to the UI thread through the Handler. While the play flag is set, animar asks the current
 * Mapa to download, and descargaMapa shows the bitmap and advances the frame index. The selected
 * location, type, frame index and play flag are static, so every instance shares them and they
 * outlive the activity. Spinner changes rebuild mapa_actual and restart at frame zero; dragging
 * the seek bar pauses playback and loads the chosen frame directly.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltefen.mapas.Mapa;
import com.weltefen.mapas.MapaMeteorologico;
import com.weltefen.utiles.Analytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ActivityMapasAbstract extends GoogleAnalyticsActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, Mapa.MapaDescargado {
	/**
	 * Static selection state shared by all instances; onCreate reads a location of 0 as "nothing
	 * chosen yet".
	 */
	private static int lugarSeleccionado=0;
	private static int tipoSeleccionado=0;
	private static int indiceSeleccionado=0;
	private static boolean marcha=false;
	
	private static final int textoFecha = R.id.fecha;
	private static final int textoHora = R.id.hora;
	private static final int imagenMapa = R.id.mapa;
	private static final int imagenLeyenda = R.id.leyenda;
	private static final int spinnerLocalizacion = R.id.localizacion;
	private static final int spinnerTipo = R.id.tipo;
	private static final int botonControl1 = R.id.control;
	private static final int botonControl2 = R.id.control2;
	private static final int progresoLoading = R.id.loading;
	private static final int seekbarProgreso = R.id.progreso;
	private static final int textoTitulo = R.id.titulo;
	private static final int botonSetup = R.id.setup;
	
	private String url_mapas_share;
	/**
	 * Maps each position of the location spinner to its index in the resource arrays, holding only
	 * entries whose flag in general_mapas_activos is 1.
	 */
	private ArrayList<Integer> indices;
	private MapaMeteorologico mapa_actual;
	/**
	 * The activity is built on the main thread, so runnables posted to this Handler run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private Resources recursos;
	private TimerTask scanTask;
	/**
	 * One Timer per instance; onDestroy cancels it, and it cannot be scheduled again after that.
	 */
	private Timer temporizador = new Timer();
	/**
	 * Bitmap now on screen, kept so it can be recycled when the next frame replaces it.
	 */
	private Bitmap imagen_actual;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recursos = getResources();
		url_mapas_share = recursos.getString(R.string.general_url_mapas_share);
		setContentView(getLayoutBase());
		imagen_actual = null;
		
		String[] textos = recursos.getStringArray(R.array.mapas_localizaciones);
		indices = new ArrayList<Integer>();
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item);
		int[] mapasActivos = recursos.getIntArray(R.array.general_mapas_activos);
		// Example: flags {0,1,1} give spinner entries textos[1] and textos[2] and indices [1,2].
		for (int i = 0,cantidad=mapasActivos.length; i < cantidad; i++) {
			if (mapasActivos[i] == 1) {
				adapter.add(textos[i]);
				indices.add(i);
			}
		}
		// A stored location of 0 is treated as unset and replaced by the first active one; with
		// flags {0,1,1} it becomes 1. indices.get(0) throws if no location is active.
		if (getLugarSeleccionado()==0) setLugarSeleccionado(indices.get(0));
		mapa_actual = new MapaMeteorologico(getLugarSeleccionado(),getTipoSeleccionado());

		TextView titulo = (TextView) findViewById(textoFecha);
		String fecha = mapa_actual.getMapa(getIndiceSeleccionado()).getFecha();
		// The date is split as two characters, a separator, two characters, a separator and the
		// rest; a string shorter than six characters makes substring throw.
		titulo.setText(String.format(recursos.getString(R.string.fecha_default),fecha.substring(0, 2),fecha.substring(3, 5),fecha.substring(6)));
		
		ImageView imagen = (ImageView) findViewById(imagenMapa);
		Drawable fondo = imagen.getBackground();
		// The background drawable's level selects the image for a location; here it is set from
		// the first active location.
		fondo.setLevel(indices.get(0));
		imagen.setBackgroundDrawable(fondo);
		
		// Initialize adapters and assign listeners
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinnerLugar = (Spinner) findViewById(spinnerLocalizacion);
		spinnerLugar.setAdapter(adapter);
		spinnerLugar.setOnItemSelectedListener(this);

		Spinner spinnerTipoMapa = (Spinner) findViewById(spinnerTipo);
		adapter = ArrayAdapter.createFromResource(this,R.array.mapas_tipos, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTipoMapa.setAdapter(adapter);
		spinnerTipoMapa.setOnItemSelectedListener(this);

		ImageButton botonPrimerControl = (ImageButton) findViewById(botonControl1);
		botonPrimerControl.setOnClickListener(this);
		ImageButton botonSegundoControl = (ImageButton) findViewById(botonControl2);
		botonSegundoControl.setImageLevel(4);
		botonSegundoControl.setOnClickListener(this);

		SeekBar progreso = (SeekBar) findViewById(seekbarProgreso);
		// Max is the last frame index, so progress maps one to one onto frames: with 6 frames the
		// bar runs from 0 to 5.
		progreso.setMax(mapa_actual.cantidad() - 1);
		progreso.setOnSeekBarChangeListener(this);
		
		textos = recursos.getStringArray(R.array.mapas_tipos);
		TextView tituloTipo = (TextView) findViewById(textoTitulo);
		tituloTipo.setText(textos[getTipoSeleccionado()]);
		
		// Starts paused; the timer still ticks, but animar does nothing until a play button is
		// pressed.
		cambiarControl(false);
		ejecutarAnimacion();
	}
	
	@Override
	protected void onResume() {
		ActivityShareAbstract.setShareAsunto(recursos.getString(R.string.share_mapas));
		ActivityShareAbstract.setShareCuerpo(url_mapas_share);
		ActivityShareAbstract.setShareOrigen("mapas");
		super.onResume(); // siempre despues de setear el origen
	}
	
	@Override
	public void onDestroy() {
		// Cancelling stops further ticks, and cancelling the timer ends its thread.
		if (scanTask != null) {
			scanTask.cancel();
		}
		temporizador.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_prediccion_detalle, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item with a nonzero id is consumed here, even if it is not the setup item; only id 0
		// reaches the superclass.
		if(item.getItemId()!=0){
			if (item.getItemId() == botonSetup ) {
				mostrarSetup();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void mostrarSetup(){
		ActivityTiempoAbstract.getYo().mostrarSetup();
	}
	
	/**
	 * Shows the labels for the current frame, clears the map to a transparent drawable and starts
	 * the one-second timer; called only from onCreate.
	 */
	private void ejecutarAnimacion() {
		Mapa mapaSeleccionado = mapa_actual.getMapa(getIndiceSeleccionado());
		SeekBar progreso = (SeekBar) findViewById(seekbarProgreso);
		progreso.setProgress(getIndiceSeleccionado());
		TextView vistaFecha = (TextView) findViewById(textoFecha);
		String fecha = mapaSeleccionado.getFecha();
		vistaFecha.setText(String.format(recursos.getString(R.string.fecha_default),fecha.substring(0, 2),fecha.substring(3, 5),fecha.substring(6)));
		TextView vistaHora = (TextView) findViewById(textoHora);
		vistaHora.setText(mapaSeleccionado.getHora() + ":00");
		ImageView imagen = (ImageView) findViewById(imagenMapa);
		imagen.setImageResource(R.drawable.mapa_transparente);
		// tarea que lanza la animacion en el hilo de la interfaz
		scanTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						animar();
					}
				});
			}
		};
		// empieza ahora y se repite cada segundo
		temporizador.schedule(scanTask, 0L, 1000L);
	}
	
	public void animar(){
		animar(false);
	}
	
	/**
	 * Shows the loading indicator and starts the download of the current frame. ignorarMarcha lets
	 * the seek bar load a frame while playback is paused.
	 */
	public void animar(boolean ignorarMarcha) {
		if (isMarcha() || ignorarMarcha) {
			ProgressBar progreso = (ProgressBar) findViewById(progresoLoading);
			progreso.setVisibility(View.VISIBLE);
			mapa_actual.getMapa(getIndiceSeleccionado()).descargar(this);
		}
	}
	
	/**
	 * Callback from Mapa.descargar. A result is applied only when its date and hour equal those of
	 * the frame now selected, so results for a frame the user has moved away from are dropped
	 * without advancing the index.
	 */
	public void descargaMapa(boolean correcto, Bitmap img, Mapa mapa){
		int actual = getIndiceSeleccionado();
		Mapa mapaSeleccionado = mapa_actual.getMapa(actual);
		if(mapaSeleccionado.getFecha().equalsIgnoreCase(mapa.getFecha()) && mapaSeleccionado.getHora().equalsIgnoreCase(mapa.getHora())){
			
			SeekBar progreso = (SeekBar) findViewById(seekbarProgreso);
			progreso.setProgress(actual);
			TextView vistaFecha = (TextView) findViewById(textoFecha);
			String fecha = mapaSeleccionado.getFecha();
			vistaFecha.setText(String.format(recursos.getString(R.string.fecha_default),fecha.substring(0, 2),fecha.substring(3, 5),fecha.substring(6)));
			TextView vistaHora = (TextView) findViewById(textoHora);
			vistaHora.setText(mapaSeleccionado.getHora() + ":00");
			// On failure the image stays as it was but the index still advances, so playback skips
			// that frame.
			if(correcto){
				ImageView imagen = (ImageView) findViewById(imagenMapa);
				imagen.setImageBitmap(img);
				// The old bitmap is recycled only after the view has switched to the new one, so
				// the view never draws a recycled bitmap.
				if(imagen_actual != null){
					imagen_actual.recycle();
				}
				imagen_actual = img;
			}
			// Wraps to the first frame: with 6 frames, index 5 becomes 0.
			setIndiceSeleccionado((actual + 1) % mapa_actual.cantidad()); //sigue con el proximo
			ProgressBar progreso2 = (ProgressBar) findViewById(progresoLoading);
			progreso2.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Location positions go through indices, while type positions are used directly. Picking
		// the value already stored returns early, so the frame index and the animation are not
		// reset.
		if (parent.getId() == spinnerLocalizacion) {// LUGAR
			int lugar = indices.get(pos);
			if (getLugarSeleccionado() == lugar)
				return;
			setLugarSeleccionado(lugar);
			mapa_actual = new MapaMeteorologico(getLugarSeleccionado(),getTipoSeleccionado());
			ImageView imagen = (ImageView) findViewById(imagenMapa);
			Drawable fondo = imagen.getBackground();
			fondo.setLevel(lugar);
			imagen.setBackgroundDrawable(fondo);
		} else if (parent.getId() == spinnerTipo) {// TIPO
			if (getTipoSeleccionado() == pos) {
				return;
			}
			setTipoSeleccionado(pos);
			mapa_actual = new MapaMeteorologico(getLugarSeleccionado(),getTipoSeleccionado());
			ImageView imagen = (ImageView) findViewById(imagenLeyenda);
			imagen.setImageLevel(pos);
			String[] textos = recursos.getStringArray(R.array.mapas_tipos);
			TextView titulo = (TextView) findViewById(textoTitulo);
			titulo.setText(textos[pos]);
		}
		// Any real change restarts at frame 0; the animar call below downloads only if playback is
		// running.
		setIndiceSeleccionado(0);
		SeekBar progreso = (SeekBar) findViewById(seekbarProgreso);
		// The last position is the last frame
		progreso.setMax(mapa_actual.cantidad() - 1);
		progreso.setProgress(0);
		animar();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// sin implementar
	}
	
	/**
	 * Sets the shared play flag and the button images: levels 1 and 4 while playing, 2 and 3 while
	 * paused.
	 */
	public void cambiarControl(boolean estado) {
		ImageButton boton = (ImageButton) findViewById(botonControl1);
		ImageButton boton2 = (ImageButton) findViewById(botonControl2);
		setMarcha(estado);

		if (isMarcha()) {
			boton.setImageLevel(1);
			boton2.setImageLevel(4);
		} else {
			boton.setImageLevel(2);
			boton2.setImageLevel(3);
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		// Both buttons toggle the same flag.
		if (id == botonControl1 || id == botonControl2) {
			cambiarControl(!isMarcha());
		}
	}
	
	/**
	 * Only user drags act here; the setProgress calls elsewhere pass fromUser false and so do not
	 * re-enter. The frame is downloaded even while paused, and when it arrives descargaMapa moves
	 * the index one past it.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		if (fromUser) {
			setIndiceSeleccionado(progress);
			animar(true);
			int actual = getIndiceSeleccionado();
			Mapa mapaSeleccionado = mapa_actual.getMapa(actual);
			SeekBar progreso = (SeekBar) findViewById(seekbarProgreso);
			progreso.setProgress(actual);
			TextView vistaFecha = (TextView) findViewById(textoFecha);
			String fecha = mapaSeleccionado.getFecha();
			vistaFecha.setText(String.format(recursos.getString(R.string.fecha_default),fecha.substring(0, 2),fecha.substring(3, 5),fecha.substring(6)));
			TextView vistaHora = (TextView) findViewById(textoHora);
			vistaHora.setText(mapaSeleccionado.getHora() + ":00");
		}
	}
	
	/**
	 * Deletes each file listed in the mapas folder on external storage, then that folder, then its
	 * parent. File.delete fails on a directory that still has entries, so the parent stays if it
	 * holds anything else. listFiles returns null on an I/O error, and that case deletes no files.
	 */
	public static void eliminarMapas() {
		File carpeta = new File(Environment.getExternalStorageDirectory().toString() + "/tiempo");
		if (carpeta.exists()) {
			File directorio = new File(Environment.getExternalStorageDirectory().toString() + "/tiempo/mapas");
			if (directorio.exists()) {
				File[] archivos = directorio.listFiles();
				if (archivos != null) {
					for (int i = 0; i < archivos.length; i++) {
						archivos[i].delete();
					}
				}
				directorio.delete();
			}
			carpeta.delete();
		}
	}

	/**
	 * Touching the seek bar pauses playback, so the timer does not move the frame during the drag.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		cambiarControl(false);
	}
	
	/**
	 * The flag was cleared when the drag began, so this normally leaves playback paused and only
	 * reapplies the button images.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		cambiarControl(isMarcha());
	}
	
	protected abstract Class<?> getOpcionesActivity();
	protected abstract Context getPackageContext(); 

	protected final int getLayoutBase(){
		return R.layout.mapas;
	}

	@Override
	protected final String getAnalyticsName() {
		return Analytics.PAGINA_MAPAS;
	}
	
	//Get y Set genericos	
	public static final int getLugarSeleccionado() {
		return lugarSeleccionado;
	}
	public static void setLugarSeleccionado(int lugarSeleccionado) {
		ActivityMapasAbstract.lugarSeleccionado = lugarSeleccionado;
	}
	public static final int getTipoSeleccionado() {
		return tipoSeleccionado;
	}
	public static void setTipoSeleccionado(int tipoSeleccionado) {
		ActivityMapasAbstract.tipoSeleccionado = tipoSeleccionado;
	}
	public static final int getIndiceSeleccionado() {
		return indiceSeleccionado;
	}
	public static void setIndiceSeleccionado(int indiceSeleccionado) {
		ActivityMapasAbstract.indiceSeleccionado = indiceSeleccionado;
	}
	public static final boolean isMarcha() {
		return marcha;
	}
	public static void setMarcha(boolean marcha) {
		ActivityMapasAbstract.marcha = marcha;
	}
}
