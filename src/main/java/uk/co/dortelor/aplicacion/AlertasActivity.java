/*
 * Connects the shared alerts screen to this app's classes. It supplies the activity itself as
 * context, OpcionesActivity as the options screen, and a MarcaMapa for each province.
 */
package uk.co.dortelor.aplicacion;

import android.content.Context;

import com.weltefen.alertas.ProvinciaAlertas;
import com.weltefen.controladores.ActivityAlertasAbstract;
import com.weltefen.controladores.MarcaMapaAbstract;

/**
 * Muestra las alertas por provincia
 * 
 */
public final class AlertasActivity extends ActivityAlertasAbstract {

    @Override
    protected Context getPackageContext() {
        return this;
    }

    @Override
    protected Class<?> getOpcionesActivity() {
        return OpcionesActivity.class;
    }

    @Override
    protected MarcaMapaAbstract getMarcaMapa(final ProvinciaAlertas provincia) {
        // Each call builds a new marker that wraps the given province's alerts.
        return new MarcaMapa(provincia);
    }

}
