package uk.co.dortelor.aplicacion;

import com.weltefen.alertas.ProvinciaAlertas;
import com.weltefen.controladores.MarcaMapaAbstract;

/**
 * Marca información de las alertas en el mapa
 * 
 */
public final class MarcaMapa extends MarcaMapaAbstract {

    /**
     * Marca información de la alerta en el mapa
     * 
     * @param provincia
     *            información de las alertas para la provincia seleccionada
     */
    public MarcaMapa(final ProvinciaAlertas provincia) {
        // Adds no behaviour. All handling of the province stays in MarcaMapaAbstract.
        super(provincia);
    }

}
