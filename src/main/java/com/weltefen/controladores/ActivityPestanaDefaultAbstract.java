package com.weltefen.controladores;

import android.os.Bundle;

/**
 * Activity que carga una pestaña por defecto.
 */
public class ActivityPestanaDefaultAbstract extends BetterActivity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// cargar el layout de la pestaña
		setContentView(R.layout.pestana_default);
	}

}
