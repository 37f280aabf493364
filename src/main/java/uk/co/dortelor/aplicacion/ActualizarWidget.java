package uk.co.dortelor.aplicacion;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weltefen.controladores.ActualizarWidgetAbstract;

/**
 * Actualiza el Widget (muestra el tiempo, carga el color de fondo y el
 * tamaño del texto y define los intent)
 * 
 */
public final class ActualizarWidget extends ActualizarWidgetAbstract {

    /**
     * Muestra el tiempo, carga el color de fondo y el tamaño del texto y
     * define los intent del Widget
     * 
     * @param contexto
     *            para realizar acciones
     * @param manager
     *            para gestionar el Widget
     * @param idWidget
     *            identificador del Widget
     */
    protected ActualizarWidget(final Context contexto,
            final AppWidgetManager manager, final int idWidget) {
        super(contexto, manager, idWidget);
    }

    @Override
    protected Class<?> getTiempoActivity() {
        // The shared base class gets the activity class from here, so the widget refers to this
        // application's TiempoActivity rather than one from another package.
        return TiempoActivity.class;
    }
}
