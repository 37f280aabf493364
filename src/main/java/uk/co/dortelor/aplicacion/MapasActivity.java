/*
 * Connects the shared maps screen to this app's pieces: the activity itself as context and
 * OpcionesActivity as the options screen.
 */
package uk.co.dortelor.aplicacion;

import android.content.Context;

import com.weltefen.controladores.ActivityMapasAbstract;

/**
 * Actividad que muestra los mapas meteorológicos
 * 
 */
public final class MapasActivity extends ActivityMapasAbstract {

    @Override
    protected Context getPackageContext() {
        return this;
    }

    @Override
    protected Class<?> getOpcionesActivity() {
        return OpcionesActivity.class;
    }

}
