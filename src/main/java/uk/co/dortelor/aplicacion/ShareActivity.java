package uk.co.dortelor.aplicacion;

import com.weltefen.controladores.ActivityShareAbstract;

/**
 * Actividad para compartir el tiempo
 * 
 */
public final class ShareActivity extends ActivityShareAbstract {

}
