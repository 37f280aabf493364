package uk.co.dortelor.aplicacion;

import android.content.Context;

import com.weltefen.controladores.ActivityPrincipalAbstract;

/**
 * Actividad que muestra el buscador que permite buscar el tiempo por
 * provincia, localidad o latitud y longitud.
 * 
 */
public final class PrincipalActivity extends ActivityPrincipalAbstract {

    @Override
    protected Context getPackageContext() {
        return this;
    }

    /**
     * The search screen links to OpcionesActivity, the same options activity that the other
     * screens use.
     */
    @Override
    protected Class<?> getOpcionesActivity() {
        return OpcionesActivity.class;
    }

}
