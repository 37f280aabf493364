/*
 * Gives each screen role that the shared weather activity asks for a concrete class in this app:
 * default tab, forecast, itself, search, alerts, maps, options and sharing.
 */
package uk.co.dortelor.aplicacion;

import android.content.Context;

import com.weltefen.controladores.ActivityTiempoAbstract;

/**
 * Actividad principal que muestra el tiempo de la localidad seleccionada
 * 
 */
public final class TiempoActivity extends ActivityTiempoAbstract {

    @Override
    protected Context getPackageContext() {
        // The activity itself serves as the context.
        return this;
    }

    @Override
    protected Class<?> getPestanaDefaultActivity() {
        return PestanaDefault.class;
    }

    @Override
    protected Class<?> getPrediccionActivity() {
        return PrediccionActivity.class;
    }

    @Override
    protected Class<?> getTiempoActivity() {
        return TiempoActivity.class;
    }

    @Override
    protected Class<?> getBuscadorActivity() {
        // PrincipalActivity fills the search role; no class here is named after search.
        return PrincipalActivity.class;
    }

    @Override
    protected Class<?> getAlertasActivity() {
        return AlertasActivity.class;
    }

    @Override
    protected Class<?> getMapasActivity() {
        return MapasActivity.class;
    }

    @Override
    protected Class<?> getOpcionesActivity() {
        return OpcionesActivity.class;
    }

    @Override
    protected Class<?> getShareActivity() {
        // ShareActivity adds nothing to its base class.
        return ShareActivity.class;
    }

}
