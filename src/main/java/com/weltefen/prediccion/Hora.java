package com.weltefen.prediccion;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Contiene los datos de un momento de un d&iacute;a para una localidad
 *
 */
public final class Hora {
	private String hora, direccionViento;
	/**
	 * Only sensacion has an explicit initializer, but every numeric field defaults to 0, so any
	 * field the XML never sets stays 0.
	 */
	private int temperatura, velocidadViento, iconoViento, humedadRelativa, cotaNieve, presion, simbolo, nubosidad, cape, niebla, sensacion = 0;
	/**
	 * The XML constructor overrides this with -1. A Hora read from the database takes whatever the
	 * rachas column holds.
	 */
	private int rachas = 0;
	private float lluvia;
	private boolean anticuada = false;
	private double temperatura_decimal = 0.0;
	
	/**
	 * Genera una instancia de Hora a partir de una fila de la tabla horas
	 * 
	 * @param resultados Puntero a una fila de la tabla horas de la base de datos de prognosis
	 */
	public Hora(Cursor resultados) {
		this.setHora(resultados.getString(resultados.getColumnIndex("shora")));
		this.setTemperatura(resultados.getInt(resultados.getColumnIndex("temperatura")));
		this.setTemperaturaDecimal(resultados.getDouble(resultados.getColumnIndex("temperatura_decimal")));
		this.setVelocidadViento(resultados.getInt(resultados.getColumnIndex("velocidad_viento")));
		this.setRachas(resultados.getInt(resultados.getColumnIndex("rachas")));
		this.setDireccionViento(resultados.getString(resultados.getColumnIndex("direccion_viento")));
		this.setSimboloViento(resultados.getInt(resultados.getColumnIndex("simbolo_viento")));
		this.setHumedad(resultados.getInt(resultados.getColumnIndex("humedad")));
		this.setCotaNieve(resultados.getInt(resultados.getColumnIndex("cota_nieve")));
		this.setLluvia(resultados.getFloat(resultados.getColumnIndex("lluvia")));
		this.setPresion(resultados.getInt(resultados.getColumnIndex("presion")));
		this.setSimbolo(resultados.getInt(resultados.getColumnIndex("simbolo")));
		this.setNubosidad(resultados.getInt(resultados.getColumnIndex("nubosidad")));
		this.setCape(resultados.getInt(resultados.getColumnIndex("cape")));
		this.setNiebla(resultados.getInt(resultados.getColumnIndex("niebla")));
		this.setSensacion(resultados.getInt(resultados.getColumnIndex("sensacion")));
		// Rows loaded from the table are never stale on load. Stale status is not stored by
		// guardar, so it only exists in memory.
		this.setAnticuada(false);
        
    }
	
	/**
	 * Genera una instancia de Hora a partir de un nodo de un XML de predicci&oacute;n
	 * 
	 * @param hora Nodo del XML de predicci&oacute;n con el contenido de la informaci&oacute;n acerca de una hora
	 */
    public Hora(Node hora) {
    	NamedNodeMap elemento;
		Node nodo, subhora;
    	String valor;
    	
    	// The node must carry a value attribute. If it does not, getNamedItem returns null and
    	// this line throws.
    	this.setHora(hora.getAttributes().getNamedItem("value").getNodeValue());
		// -1 marks gusts as absent when there is no Rachas child, which keeps that case apart from
		// a real gust of 0 km/h.
		this.setRachas(-1);
		if (hora.hasChildNodes()) {
			subhora = hora.getFirstChild();
			while (subhora != null) {
				elemento = subhora.getAttributes();
				// Text and whitespace children have no attribute map, so they are skipped here.
				if (elemento != null) {
					nodo = elemento.getNamedItem("value");
					// Children without a value attribute are ignored, so their fields keep their
					// defaults.
					if (nodo != null) {
						valor = nodo.getNodeValue();
						
						// Names are matched exactly and case-sensitively ("niebla" is lowercase).
						// Unknown child names are ignored, and a value that fails to parse throws
						// out of the constructor.
						if (subhora.getNodeName().compareTo("Temp") == 0) {
							this.setTemperatura(Integer.parseInt(valor));
							// The optional dec attribute gives the decimal temperature. Without
							// it, the integer is copied, so temperatura_decimal always agrees with
							// Temp when Temp is present.
							nodo = elemento.getNamedItem("dec");
							if (nodo != null)
								this.setTemperaturaDecimal(Double.parseDouble(nodo.getNodeValue()));
							else 
								this.setTemperaturaDecimal(this.getTemperatura());
						}
						else if (subhora.getNodeName().compareTo("WindSpeed") == 0)
							this.setVelocidadViento(Integer.parseInt(valor));
						else if (subhora.getNodeName().compareTo("Rachas") == 0) 
							this.setRachas(Integer.parseInt(valor));
						else if (subhora.getNodeName().compareTo("WindDir") == 0)
							this.setDireccionViento(valor);
						else if (subhora.getNodeName().compareTo("WindIcon") == 0)
							this.setSimboloViento(Integer.parseInt(valor));
						else if (subhora.getNodeName().compareTo("RelatHumidity") == 0)
							this.setHumedad(Integer.parseInt(valor));
						else if (subhora.getNodeName().compareTo("SnowLevel") == 0)
							this.setCotaNieve(Integer.parseInt(valor));
						else if (subhora.getNodeName().compareTo("Rain") == 0)
							this.setLluvia(Float.parseFloat(valor));
						else if (subhora.getNodeName().compareTo("Pressure") == 0)
							this.setPresion(Integer.parseInt(valor));
						else if (subhora.getNodeName().compareTo("Symbol") == 0)
							this.setSimbolo(Integer.parseInt(valor));
						else if (subhora.getNodeName().compareTo("Nubosidad") == 0)
							this.setNubosidad(Integer.parseInt(valor));
						else if (subhora.getNodeName().compareTo("CAPE") == 0)
							this.setCape(Integer.parseInt(valor));
						else if (subhora.getNodeName().compareTo("niebla") == 0)
							this.setNiebla(Integer.parseInt(valor));
						else if (subhora.getNodeName().compareTo("STerm") == 0)
							this.setSensacion(Integer.parseInt(valor));
					}
				}
				// An IndexOutOfBoundsException from getNextSibling is treated as the end of the
				// children, which ends the loop.
				try {
					subhora = subhora.getNextSibling();
				} catch (IndexOutOfBoundsException e) {
					subhora = null;
				}
			}
		}
	}

	/**
	 * Devuelve el texto de la hora
	 * 
	 * @return Texto de la hora en formato <hh>:<mm>Z (este &uacute;ltimo es constante)
	 */
	public final String getHora() {
		return this.hora;
	}
	
	/**
	 * Devuelve la hora en formato 24 horas
	 * 
	 * @return Hora en formato 24 horas
	 */
	public final int getHoraNormalizada() {
		int retorno;
		
		// Reads the two leading characters as the hour, so "07:00Z" gives 7. The text must start
		// with two digits: "7:00Z" would try to parse "7:" and throw NumberFormatException.
		retorno = Integer.parseInt(this.hora.substring(0, 2));
		
		return retorno;
	}
	
	/**
	 * Establece el texto de la hora al proporcinado en el par&aacute;metro
	 * 
	 * @param hora Texto de la hora en formato "xx:yyZ"
	 */
	private void setHora(String hora) {
		this.hora = hora;
	}
	
	/**
	 * Devuelve la temperatura en grados Celsius
	 * 
	 * @return Temperatura en grados Celsius
	 */
	public final int getTemperatura() {
		return this.temperatura;
	}
	
	/**
	 * Establece la temperatura en la hora a la indicada
	 * 
	 * @param temperatura Temperatura en grados Celsius
	 */
	private void setTemperatura(int temperatura) {
		this.temperatura = temperatura;
	}
	
	/**
	 * La velocidad del viento en la hora en kil&oacute;metros por hora
	 * 
	 * @return Velocidad del viento en kil&oacute;metros por hora
	 */
	public final int getVelocidadViento() {
		return this.velocidadViento;
	}
	
	/**
	 * Establece la velocidad del viento en la hora a la indicada
	 * 
	 * @param velocidadViento Velocidad del viento en km/h
	 */
	private void setVelocidadViento(int velocidadViento) {
		this.velocidadViento = velocidadViento;
	}

	/**
	 * La direcci&oacute;n del viento en la hora
	 * 
	 * @return Direcci&oacute;n del viento
	 */
	public final String getDireccionViento() {
		return this.direccionViento;
	}
	
	/**
	 * Establece la direcci&oacute;n del viento en la hora a la indicada
	 * 
	 * @param direccionViento Nombre de la direcci&oacute;n
	 */
	private void setDireccionViento(String direccionViento) {
		this.direccionViento = direccionViento;
	}
	
	/**
	 * El s&iacute;mbolo de viento en la hora
	 * 
	 * @return El s&iacute;mbolo de viento
	 */
	public final int getSimboloViento() {
		return this.iconoViento;
	}
	
	/**
	 * Establece el s&iacute;mbolo de viento en la hora a la indicada
	 * 
	 * @param iconoViento N&uacute;mero con el s&iacute;mbolo de viento en la hora
	 */
	private void setSimboloViento(int iconoViento) {
		this.iconoViento = iconoViento;
	}
	
	/**
	 * La humedad relativa en la hora
	 * 
	 * @return Humedad relativa como valor entero
	 */
	public final int getHumedad() {
		return this.humedadRelativa;
	}
	
	/**
	 * Establece la humedad relativa en la hora a la indicada
	 * 
	 * @param humedadRelativa Humedad relativa en la hora
	 */
	private void setHumedad(int humedadRelativa) {
		this.humedadRelativa = humedadRelativa;
	}
	
	/**
	 * La cota de nieve en la hora actual
	 * 
	 * @return Cota de nieve en metros
	 */
	public final int getCotaNieve() {
		return this.cotaNieve;
	}
	
	/**
	 * Establece la cota de nieve en la hora a la indicada
	 * 
	 * @param cotaNieve Cota de nieve en la hora en metros
	 */
	private void setCotaNieve(int cotaNieve) {
		this.cotaNieve = cotaNieve;
	}

	/**
	 * Cantidad de agua precipitable en la hora actual
	 * 
	 * @return Cantidad de agua en mil&iacute;metros de lluvia
	 */
	public final float getLluvia() {
		return this.lluvia;
	}
	
	/**
	 * Establece la cantidad de agua precipitable en la hora a la indicada en mil&iacute;metros de agua
	 * 
	 * @param lluvia Cantidad de agua precipitable en la hora actual
	 */
	private void setLluvia(float lluvia) {
		this.lluvia = lluvia;
	}

	/**
	 * Presi&oacute;n barom&eacute;trica en la hora
	 * 
	 * @return Presi&oacute;n barom&eacute;trica en milibares
	 */
	public final int getPresion() {
		return this.presion;
	}
	
	/**
	 * Establece la presi&oacute;n barom&eacute;trica de la hora a la indicada
	 * 
	 * @param presion Presi&oacute;n barom&eacute;trica actual en milibares
	 */
	private void setPresion(int presion) {
		this.presion = presion;
	}
	
	/**
	 * S&iacute;mbolo meteorol&oacute;gico de la hora
	 * 
	 * @return N&uacute;mero con el s&iacute;mbolo meteorol&oacute;gico
	 */
	public final int getSimbolo() {
		return this.simbolo;
	}
	
	/**
	 * Establece el s&iacute;mbolo de tiempo meteorol&oacute;gico a la hora
	 * 
	 * @param simbolo N&uacute;mero con el s&iacute;mbolo meteorol&oacute;gico
	 */
	public void setSimbolo(int simbolo) {
		this.simbolo = simbolo;
	}
	
	/**
	 * Nubosidad en la hora actual
	 * 
	 * @return Nubosidad en porcentaje
	 */
	public final int getNubosidad() {
		return this.nubosidad;
	}
	
	/**
	 * A&ntilde;ade nubosidad a la hora
	 * 
	 * @param nubosidad Valor de nubosidad de 0 (cero) a 100 (cien)
	 */
	private void setNubosidad(int nubosidad) {
		this.nubosidad = nubosidad;
	}

	/**
	 * Cantidad de energ&iacute;a potencial de convecci&oacute;n
	 * 
	 * @return La cantidad de CAPE en la hora
	 */
	public final int getCape() {
		return this.cape;
	}
	
	/**
	 * Establece la energ&iacute;a potencial de convecci&oacute;n en la hora indicada
	 * 
	 * @param cape Valor de cantidad de CAPE en la hora
	 */
	private void setCape(int cape) {
		this.cape = cape;
	}
	
	/**
	 * Devuelve la hora actual
	 * 
	 * @return La hora actual en formato 24 horas
	 */
	public final static int horaActual() {
		int retorno;
		
		Calendar calendario;
		
		// Uses the device's default time zone, returning 0 to 23.
		calendario = Calendar.getInstance();
		
		retorno = calendario.get(Calendar.HOUR_OF_DAY);
		
		return retorno;
	}
	
	/**
	 * Devuelve el valor de la sensaci&oacute;n t&eacute;rmica en la hora indicada
	 * 
	 * @return El valor de la sensaci&oacute;n t&eacute;rmica
	 */
	public final int getSensacion() {
		return this.sensacion;
	}
	
	/**
	 * Establece el valor de sensaci&oacute;n t&eacute;rmica en la hora indicada
	 * 
	 * @param sensacion El valor de la sensaci&oacute;n t&eacute;rmica
	 */
	private void setSensacion(int sensacion) {
		this.sensacion = sensacion;
	}

	/**
	 * El valor de densidad de niebla
	 * 
	 * @return El valor de densidad de niebla
	 */
	public final int getNiebla() {
		return this.niebla;
	}
	
	/**
	 * Establece el valor de densidad de niebla de la hora
	 * 
	 * @param niebla El valor de densidad de niebla
	 */
	private void setNiebla(int niebla) {
		this.niebla = niebla;
	}

	/**
	 * Guarda la instancia en la tabla de horas de la base de datos
	 * 
	 * @param id El identificador de localidad
	 * @param dia El identificador de d&iacute;a
	 * @param db El puntero a la base de datos de Prognosis
	 */
	public final void guardar(int id, int dia, SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		
		cv.put("localidad", id);
		cv.put("dia", dia);
		// The integer hora column uses the same two-character rule as getHoraNormalizada, so
		// "15:00Z" is stored as 15. shora keeps the full text, and that is the column the cursor
		// constructor reads back.
		cv.put("hora", Integer.parseInt(this.getHora().substring(0, 2)));
		cv.put("shora", this.getHora());
		cv.put("temperatura", this.getTemperatura());
		cv.put("temperatura_decimal", this.getTemperaturaDecimal());
		cv.put("velocidad_viento", this.getVelocidadViento());
		cv.put("rachas", this.getRachas());
		cv.put("direccion_viento", this.getDireccionViento());
		cv.put("simbolo_viento", this.getSimboloViento());
		cv.put("humedad", this.getHumedad());
		cv.put("cota_nieve", this.getCotaNieve());
		cv.put("lluvia", this.getLluvia());
		cv.put("presion", this.getPresion());
		// The symbol is stored modulo 20, so 23 is saved as 3 and 40 as 0. A Hora reloaded from
		// the table can therefore report a different symbol than the one parsed from XML.
		cv.put("simbolo", this.getSimbolo() % 20);
		cv.put("nubosidad", this.getNubosidad());
		cv.put("cape", this.getCape());
		cv.put("niebla", this.getNiebla());
		cv.put("sensacion", this.getSensacion());

		// replace inserts the row, or replaces any existing row that conflicts on the table's
		// unique constraints.
		db.replace("horas", null, cv);
	}

	/**
	 * Retorna TRUE si se generaron los datos por la hora a partir de una hora anterior
	 * 
	 * @return TRUE si la hora no ha sido proporcionada por el servidor de predicción
	 */
	public final boolean isAnticuada() {
		return this.anticuada;
	}

	/**
	 * Establece el estado de informaci&oacute;n anticuada en la hora
	 * 
	 * @param anticuada TRUE si la hora es anticuada
	 */
	public final void setAnticuada(boolean anticuada) {
		this.anticuada = anticuada;
	}

	/**
	 * Devuelve la temperatura con precisi&oacute;n decimal
	 * 
	 * @return Temperatura con precisi&oacute;n decimal
	 */
	public final double getTemperaturaDecimal() {
		return this.temperatura_decimal;
	}

	/**
	 * Establece la temperatura de la hora con precisi&oacute;n decimal
	 * 
	 * @param temperatura_decimal Temperatura con precisi&oacute;n decimal en grados Celsius
	 */
	private void setTemperaturaDecimal(double temperatura_decimal) {
		this.temperatura_decimal = temperatura_decimal;
	}

	/**
	 * Devuelve el valor de rachas en la hora
	 * 
	 * @return El valor de rachas en kilómetros por hora
	 */
	public final int getRachas() {
		return this.rachas;
	}

	/**
	 * Establece el valor de rachas de viento en la hora
	 * 
	 * @param rachas El valor de rachas de viento
	 */
	private void setRachas(int rachas) {
		this.rachas = rachas;
	}

}
