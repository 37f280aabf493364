package uk.co.dortelor.aplicacion;

import com.weltefen.controladores.ActivityPestanaDefaultAbstract;

/**
 * Actividad para definir la implementación por defecto de una vista de pestaña
 * 
 */
public class PestanaDefault extends ActivityPestanaDefaultAbstract {

}
