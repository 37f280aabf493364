/*
 * Builds the list of forecast maps for one region and layer, covering today and the next fifteen
 * days, with maps spaced further apart the further ahead the day is. The constructor works out
 * each date and hour and creates a Mapa for it. Callers then walk the list by index through
 * cantidad and getMapa. The static tables turn the LOC_ and TIPO_ constants into the codes Mapa
 * puts in its address, so each constant is also an index into its array.
 */
package com.weltefen.mapas;

import java.util.ArrayList;
import java.util.Calendar;

public final class MapaMeteorologico {
	
	public static final int LOC_PENINSULA = 0;
	public static final int LOC_FRANCIA = 1;
	public static final int LOC_ALEMANIA = 2;
	public static final int LOC_INGLATERRA = 3;
	public static final int LOC_ITALIA = 4;
	public static final int LOC_PORTUGAL = 5;
	public static final int LOC_EUROPA = 6;
	public static final int LOC_CANARIAS = 7;
	
	private static final String[] localizaciones = {"penin", "france", "aleman", "ukn", "italia", "portugal" ,"europ" ,"canar"};
	
	public static final int TIPO_LLUVIA = 0;
	public static final int TIPO_VIENTO = 1;
	public static final int TIPO_TEMPERATURA = 2;
	public static final int TIPO_NUBOSIDAD = 3;
	public static final int TIPO_LLUVIA_NUBOSIDAD = 4;
	public static final int TIPO_LLUVIA_PRESION = 5;
	public static final int TIPO_PRESION_VIENTO = 6;
	
	private static final String[] tipos = {"precip", "viento", "temp2m", "nubes", "prcnub", "prsprc" ,"prsvie"};
	
    private ArrayList<Mapa> mapas;
    private int localizacion;
    private int tipo;
	
	public MapaMeteorologico(int localizacion, int tipo) {
		// hours between maps for each day ahead
		int horasEntreMapas[] = new int[17];
		horasEntreMapas[0] = 3;
		horasEntreMapas[1] = 3;
		horasEntreMapas[2] = 3;
		horasEntreMapas[3] = 6;
		horasEntreMapas[4] = 6;
		horasEntreMapas[5] = 6;
		horasEntreMapas[6] = 6;
		horasEntreMapas[7] = 12;
		horasEntreMapas[8] = 12;
		horasEntreMapas[9] = 12;
		horasEntreMapas[10] = 12;
		horasEntreMapas[11] = 12;
		horasEntreMapas[12] = 12;
		horasEntreMapas[13] = 12;
		horasEntreMapas[14] = 12;
		horasEntreMapas[15] = 12;
		horasEntreMapas[16] = 24;
		setLocalizacion(localizacion);
		setTipo(tipo);
		mapas = new ArrayList<Mapa>();
		mapas.ensureCapacity(58);
		for (int i=0; i<16; i++) {
			int n = 24/horasEntreMapas[i];
			// Today's date plus i days, taken from the current clock, so the contents of the list
			// depend on when it is built.
			Calendar hoy = Calendar.getInstance();
			hoy.add(Calendar.DAY_OF_YEAR, i);
			String anio = Integer.toString(hoy.get(Calendar.YEAR));
			String mes = Integer.toString(hoy.get(Calendar.MONTH)+1);
			String dia = Integer.toString(hoy.get(Calendar.DAY_OF_MONTH));
			while (anio.length()<4)
				anio = "0"+anio;
			if (mes.length()<2)
				mes = "0"+mes;
			if (dia.length()<2)
				dia = "0"+dia;
			// Zero padding keeps fecha as dd/mm/yyyy, the fixed positions that Mapa's substrings
			// depend on.
			String fecha = dia+"/"+mes+"/"+anio;
			for (int j=0; j<n; j++) {
				// At 14:30 with 3-hour spacing, today keeps 15, 18 and 21; an hour equal to the
				// current one is dropped because the test is strict.
				int h = j*horasEntreMapas[i];
				// today only keeps the hours still to come
				if (i>0 || h>hoy.get(Calendar.HOUR_OF_DAY)) {
					String hora = Integer.toString(h);
					if (hora.length()<2)
						hora = "0"+hora;
					// The day is passed 1-based, and the loop index j is passed as h, which Mapa
					// uses to choose its server.
					Mapa actual = new Mapa(getLocalizacion(), getTipo(), fecha, hora, i+1, j);
					mapas.add(actual);
				}
			}
		}	
	}
	
    public final int cantidad(){
    	return mapas.size();
    }
	
	/**
	 * Any index outside the list falls back to the first map; the list is never empty, because
	 * every day after today always adds maps.
	 */
	public final Mapa getMapa(int nMapa) {
    	if (nMapa<0)
    		nMapa = 0;
    	if (nMapa>=mapas.size())
    		nMapa = 0;
    	return mapas.get(nMapa);
	}
	
	public static final String getLocalizaciones(int nLoc) {
		return localizaciones[nLoc];
	}
	
    public static final String getTipo(int nTipo) {
    	return tipos[nTipo];
    }
    
    public final int getLocalizacion() {
    	return localizacion;
    }
    private void setLocalizacion(int nLoc) {
    	localizacion = nLoc;
    }
    
    public final int getTipo() {
    	return tipo;
    }
    private void setTipo(int nTipo) {
    	tipo = nTipo;
    }
}
