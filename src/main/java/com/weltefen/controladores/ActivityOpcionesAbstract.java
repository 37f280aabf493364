/*
 * Builds the settings screen from resource arrays and preselects each control from the current
 * state held in Unidades, Configuracion and Idioma. Each change is written back through those same
 * classes. The back button ends the screen with RESULT_OK. Subclasses supply the activity class
 * and context used to reopen the screen after a language change.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Unidades;

/**
 * Settings screen. Units and display options are stored in memory on each change and saved in
 * onPause, before the home screen gets the result and reloads them. A language change is saved at
 * once and reopens the screen.
 */
public abstract class ActivityOpcionesAbstract extends GoogleAnalyticsActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

	private static final int botonVolver = R.id.volver;
	private static final int spinnerTemperatura = R.id.temperatura;
	private static final int spinnerVelocidad = R.id.velocidad;
	private static final int spinnerIdioma = R.id.idioma;
	private static final int checkboxGrafica = R.id.graficas;
	private static final int checkboxSensacionTermica = R.id.stermica;

	/**
	 * Language of the resources when the screen was created; compared with the picked language to
	 * decide whether to save and reopen.
	 */
	private String idioma_actual;
	private String url_compartir;
	private Resources recursos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recursos = getResources();
		idioma_actual = recursos.getConfiguration().locale.getLanguage();
		url_compartir = recursos.getString(R.string.general_url_share);
		setContentView(getLayoutBase());

		Spinner spinnerUnidadTemperatura = (Spinner) findViewById(spinnerTemperatura);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.temperatura_unidad,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerUnidadTemperatura.setAdapter(adapter);
		// The spinner position is the stored unit index, so the order of the unit arrays must
		// match the values Unidades uses.
		spinnerUnidadTemperatura.setSelection(Unidades.getUnidadTemperatura(),true);
		spinnerUnidadTemperatura.setOnItemSelectedListener(this);

		Spinner spinnerUnidadVelocidad = (Spinner) findViewById(spinnerVelocidad);
		adapter = ArrayAdapter.createFromResource(this, R.array.velocidad_unidad,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerUnidadVelocidad.setAdapter(adapter);
		spinnerUnidadVelocidad.setSelection(Unidades.getUnidadVelocidad(),true);
		spinnerUnidadVelocidad.setOnItemSelectedListener(this);

		String[] textos = recursos.getStringArray(R.array.idiomas);
		int cantidad = textos.length;
		ArrayAdapter<CharSequence> adapterIdiomas = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item);
		for (int i = 0; i < cantidad; i++) {
			adapterIdiomas.add(textos[i]);
		}
		adapterIdiomas.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		Spinner spinnerIdiomas = (Spinner) findViewById(spinnerIdioma);
		spinnerIdiomas.setAdapter(adapterIdiomas);
		// Selects the entry whose code in Idioma.codigoIdioma matches the current language,
		// ignoring case; position i of R.array.idiomas is taken as the same language as
		// codigoIdioma[i]. With no match the spinner keeps its first entry.
		cantidad = Idioma.codigoIdioma.length;
		for (int i = 0; i < cantidad; i++) {
			if (idioma_actual.equalsIgnoreCase(Idioma.codigoIdioma[i])) {
				spinnerIdiomas.setSelection(i);
			}
		}
		// Listeners are attached only after the initial selections are made.
		spinnerIdiomas.setOnItemSelectedListener(this);

		CheckBox checkboxGraficas = (CheckBox) findViewById(checkboxGrafica);
		checkboxGraficas.setChecked(Configuracion.isMostrarGraficas());
		checkboxGraficas.setOnCheckedChangeListener(this);
		CheckBox checkboxSensacion = (CheckBox) findViewById(checkboxSensacionTermica);
		checkboxSensacion.setChecked(Configuracion.isMostrarSensacionTermica());
		checkboxSensacion.setOnCheckedChangeListener(this);

		findViewById(botonVolver).setOnClickListener(this);

	}
	
	@Override
	protected void onResume() {
		ActivityShareAbstract.setShareAsunto(recursos.getString(R.string.share_tiempo));
		ActivityShareAbstract.setShareCuerpo(url_compartir);
		ActivityShareAbstract.setShareOrigen("setup");
		super.onResume(); // siempre despues de setear el origen
	}

	@Override
	protected void onPause() {
		// Both saves run before super.onPause on every pause, whether or not anything changed.
		Unidades.guardar(this);
		Configuracion.guardar(this);
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == botonVolver) {
			Intent intent = new Intent();
			// The intent carries no extras; the caller only receives the OK result code.
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
		if (parent.getId() == spinnerTemperatura) {
			Unidades.setUnidadTemperatura(pos);
		} else if (parent.getId() == spinnerVelocidad) {
			Unidades.setUnidadVelocidad(pos);
		} else if (parent.getId() == spinnerIdioma) {
			// Idioma.set takes the spinner position. Saving, the analytics variable and the reload
			// happen only when the resulting language differs from the one the screen opened with,
			// so reselecting the current language does nothing more.
			Idioma.set(pos,getBaseContext());
			if (!Idioma.get().equalsIgnoreCase(idioma_actual)) {
				Idioma.guardar(this);
				Analytics.trackCustomVar(Analytics.IDIOMA_TIPO, Analytics.IDIOMA_NOMBRE, Idioma.get().toUpperCase());
				
				refresh();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// sin implementar
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checkbox changes only update Configuracion in memory; onPause persists them.
		if (buttonView.getId() == checkboxGrafica) {
			Configuracion.setMostrarGraficas(isChecked);
		} else if (buttonView.getId() == checkboxSensacionTermica) {
			Configuracion.setMostrarSensacionTermica(isChecked);
		}
	}

	/**
	 * Finishes this instance and starts a new one of the subclass's settings activity, which reads
	 * its resources again in onCreate and recomputes idioma_actual.
	 */
	private void refresh() {
		finish();
		Intent intent = new Intent(getPackageContext(), getOpcionesActivity());
		startActivity(intent);
	}

	protected abstract Class<?> getOpcionesActivity();
	protected abstract Context getPackageContext(); 

	protected final int getLayoutBase(){
		return R.layout.opciones;
	}
	
	@Override
	protected final String getAnalyticsName() {
		return Analytics.PAGINA_SETUP;
	}
}
