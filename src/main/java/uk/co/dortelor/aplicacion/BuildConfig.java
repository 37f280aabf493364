package uk.co.dortelor.aplicacion;

/**
 * Clase generada automáticamente para definir las propiedades de construcción
 */
public final class BuildConfig {

    /**
     * Valor de depuración, que será true para el modo debug y false en el modo
     * release
     */
    public static final boolean DEBUG = true;

}
