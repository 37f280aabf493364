package com.weltefen.controladores;

import android.app.TabActivity;

/**
 * Base de la actividad de pestañas.
 */
@SuppressWarnings("deprecation")
public abstract class BetterTabActivity extends TabActivity {

}
