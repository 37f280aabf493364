/*
 * Connects the shared widget setup screen to this app: the activity itself as context,
 * PrincipalActivity as the main screen, and an immediate redraw of one widget by id.
 */
package uk.co.dortelor.aplicacion;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weltefen.controladores.ActivityWidgetConfiguracionAbstract;

/**
 * Actividad para la configuración del Widget
 *
 */
public final class WidgetConfiguracionActivity extends ActivityWidgetConfiguracionAbstract {

    @Override
    protected Context getPackageContext() {
        return this;
    }

    @Override
    protected Class<?> getPrincipalActivity() {
        return PrincipalActivity.class;
    }

    @Override
    protected void actualizarWidget(final int idWidget) {
        // Follows the same ActualizarWidget path as ServicioWidget and gets the AppWidgetManager
        // from this activity's context.
        new ActualizarWidget(this.getPackageContext(),
                AppWidgetManager.getInstance(this.getPackageContext()), idWidget)
                .actualizar();
    }

}
