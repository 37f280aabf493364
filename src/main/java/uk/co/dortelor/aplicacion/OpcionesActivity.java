/*
 * Connects the shared options screen to this app. The options class it reports is
 * OpcionesActivity, so it names its own class.
 */
package uk.co.dortelor.aplicacion;

import android.content.Context;

import com.weltefen.controladores.ActivityOpcionesAbstract;

/**
 * Actividad para gestionar las opciones
 * 
 */
public final class OpcionesActivity extends ActivityOpcionesAbstract {

    @Override
    protected Context getPackageContext() {
        return this;
    }

    @Override
    protected Class<?> getOpcionesActivity() {
        return OpcionesActivity.class;
    }

}
