/*
 * Gives the shared forecast screen this activity as its context. No other member is overridden.
 */
package uk.co.dortelor.aplicacion;

import android.content.Context;

import com.weltefen.controladores.ActivityPrediccionAbstract;

/**
 * Actividad que muestra la predicción meteorológica
 * 
 */
public final class PrediccionActivity extends ActivityPrediccionAbstract {

    @Override
    protected Context getPackageContext() {
        return this;
    }

}
