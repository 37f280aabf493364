package uk.co.dortelor.aplicacion;

import com.weltefen.controladores.ActivityWidgetAbstract;

/**
 * Widget que muestra el tiempo en una pequeña sección del escritorio
 * 
 */
public final class Widget extends ActivityWidgetAbstract {

    @Override
    protected Class<?> getServicio() {
        // Links the widget to ServicioWidget, which in turn builds ActualizarWidget for each
        // update.
        return ServicioWidget.class;
    }

}
