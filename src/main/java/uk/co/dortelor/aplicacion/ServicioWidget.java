/*
 * Connects the shared widget service to this app. It names Widget as the widget class and
 * refreshes a single widget by its id.
 */
package uk.co.dortelor.aplicacion;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weltefen.controladores.ServicioWidgetAbstract;

/**
 * Servicio para actualizar el Widget
 * 
 */
public final class ServicioWidget extends ServicioWidgetAbstract {

    @Override
    protected Class<?> getWidget() {
        return Widget.class;
    }

    @Override
    public void actualizarWidget(final Context context,
            final AppWidgetManager manager, final int widgetId) {
        // Each call builds a new ActualizarWidget for the given widget and calls actualizar on it
        // straight away.
        new ActualizarWidget(context, manager, widgetId).actualizar();
    }

}
