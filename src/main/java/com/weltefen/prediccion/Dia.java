/*
 * Holds one day of a forecast for a locality: day-level values (symbol, temperatures, wind, rain,
 * pressure, humidity, snow level), optional sun and moon data, and the list of Hora objects for
 * that day. A Dia is built either from a row of the "dias" table, loading its hours with a second
 * query on "horas", or from an XML day node whose "hour" children become Hora objects. Both
 * constructors then add 20 to the symbol of each hour outside a daylight window derived from
 * sunrise and sunset. guardar writes the day back under the same column names the cursor
 * constructor reads and then saves each hour, while limpiarDia flags past hours that the
 * recalculating getters skip.
 */
package com.weltefen.prediccion;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Every field except indice is set only through private setters during construction; indice is set
 * by callers and is neither used nor stored by guardar.
 */
public final class Dia {
	/* Parte General */
	private int simbolo, indice, temp_max, temp_min, simbolo_viento, def_atmosfera, velocidad_viento, presion, humedad, cape, rachas,
		cota_nieve, zona_horaria, dia_semana, fecha_normalizada;
	/**
	 * Day-level rain as read from the row or the "Rain" node; getLluvia(true) ignores it and sums
	 * the hours instead.
	 */
	private float lluvia;
	/**
	 * sdia, smes and sano keep the zero-padded text pieces of the date; nombreFecha holds the
	 * dd/MM/yyyy form when the input was eight digits, otherwise the input exactly as given.
	 */
	private String sano, smes, sdia, nombreFecha;
	/**
	 * Hours in load order; the database path sorts them by hora, and buscarHora and
	 * buscarHoraAnterior stop at the first match, so they assume ascending order.
	 */
	private ArrayList<Hora> horas;
	/* Parte Extra */
	private String sol_salida, sol_puesta, sol_centro, luna_salida, luna_puesta;
	/**
	 * Only set from an "info" node or an info_extra column equal to 1; while false, the daylight
	 * window falls back to 7..21.
	 */
	private boolean info_extra;
	private double luna_iluminada;
	private int luna_simbolo;

	/* Metodos */
	/* Generales */
	public final String getFecha() {
		return getFecha(false);
	}
	public final String getFecha(boolean corta) {
		String res;
		if (!corta) {
			res = nombreFecha;
		} else {
			// Takes the first two characters, which in the dd/MM/yyyy form are the day digits.
			res = nombreFecha.substring(0, 2);
		}
		return res;
	}
	public final int getDia() {
		return Integer.parseInt(getSDia());
	}
	public final String getDia(boolean ceros) {
		String res = getSDia();
		if (!ceros) {
			// Parsing and printing again drops a leading zero, so "05" becomes "5";
			// getMes(boolean) does the same for the month.
			res = Integer.toString(Integer.parseInt(res));
		}
		return res;
	}
	public final int getMes() {
		return Integer.parseInt(getSMes());
	}
	public final String getMes(boolean ceros) {
		String res = getSMes();
		if (!ceros) {
			res = Integer.toString(Integer.parseInt(res));
		}
		return res;
	}
	public final int getAno() {
		return Integer.parseInt(getSAno());
	}
	public final int getDiaSemana() {
		return dia_semana;
	}
	public final int getSimbolo() {
		return simbolo;
	}
	/**
	 * Permite recalcular el simbolo a partir de las
	 * horas no anticuadas, pasando al simbolo nocturno
	 * si ya ha anochecido.
	 * @param recalcular
	 * @return simbolo
	 */
	public final int getSimbolo(boolean recalcular) {
		int res;
		if (recalcular) {
			// Starts at 1, which is what comes back when every hour is anticuada.
			res = 1;
			int horas = getCantidadHoras();
			for (int i = 0; i < horas; i++) {
				Hora h = getHora(i);
				if (!h.isAnticuada()) {
					// The modulo removes the night offset of 20 that the constructors added to
					// hours outside daylight, so day and night hours compare on the same base
					// symbol and the largest one wins.
					res = Math.max(res, h.getSimbolo() % 20);
				}
			}
			// Cutoff hour is 21 without extra info; otherwise it is the sunset hour, one earlier
			// when its minutes are under 30 (sunset "20:15" gives 19), or 0 when sunset is
			// "--:--". The substrings assume the "HH:MM" layout.
			int hFinal = 21;
			if (hasInfoExtra()) {
				String hora = getSolPuesta();
				if (!hora.equalsIgnoreCase("--:--")) {
					hFinal = Integer.parseInt(getSolPuesta().substring(0, 2));
					if (Integer.parseInt(hora.substring(3)) < 30) {
						hFinal--;
					}
				} else {
					hFinal = 0;
				}
			}
			// Only strictly after the cutoff is the night offset added back: with cutoff 19, a
			// value of 20 from Hora.horaActual() gives base + 20, while 19 keeps the day symbol.
			if (Hora.horaActual() > hFinal) {
				res += 20;
			}
		} else {
			res = getSimbolo();
		}
		return res;
	}
	public final int getTemperaturaMinima() {
		return temp_min;
	}
	public final int getTemperaturaMaxima() {
		return temp_max;
	}
	public final int getDefAtmosfera() {
		return def_atmosfera;
	}
	public final int getSimboloViento() {
		return simbolo_viento;
	}
	/**
	 * Permite recalcular el simbolo del viento tomando
	 * el de la hora no anticuada con mayor velocidad.
	 * @param recalcular
	 * @return simbolo_viento
	 */
	public final int getSimboloViento(boolean recalcular) {
		int res;
		if (!recalcular) {
			res = getSimboloViento();
		} else {
			// 33 is returned when no useful hour has a speed above 0.
			res = 33;
			int vel = 0;
			int horas = getCantidadHoras();
			for (int i = 0; i < horas; i++) {
				Hora h = getHora(i);
				if (!h.isAnticuada()) {
					int vel2 = h.getVelocidadViento();
					// The strict comparison keeps the earliest hour among those tied at the top
					// speed.
					if (vel2 > vel) {
						vel = vel2;
						res = h.getSimboloViento();
					}
				}
			}
		}
		return res;
	}
	public final int getVelocidadViento() {
		return velocidad_viento;
	}
	/**
	 * Permite recalcular los km/h tomando la mayor
	 * velocidad entre las horas no anticuadas.
	 * @param recalcular
	 * @return velocidad_viento
	 */
	public final int getVelocidadViento(boolean recalcular) {
		int res;
		if (!recalcular) {
			res = getVelocidadViento();
		} else {
			res = 0;
			int horas = getCantidadHoras();
			for (int i = 0; i < horas; i++) {
				Hora h = getHora(i);
				if (!h.isAnticuada()) {
					res = Math.max(res, h.getVelocidadViento());
				}
			}
		}
		return res;
	}
	public final float getLluvia() {
		return lluvia;
	}
	/**
	 * Si se pide por horas, devuelve la suma de las
	 * lluvias de todas las horas no anticuadas; si no,
	 * los l/m^2 del día.
	 * @param por_horas
	 * @return lluvia (l/m^2)
	 */
	public final float getLluvia(boolean por_horas) {
		float res;
		if (!por_horas) {
			res = getLluvia();
		} else {
			// Hours flagged by limpiarDia are left out, so the sum covers only hours after the
			// current one.
			res = 0;
			int horas = getCantidadHoras();
			for (int i = 0; i < horas; i++) {
				Hora h = getHora(i);
				if (!h.isAnticuada()) {
					res += h.getLluvia();
				}
			}
		}
		return res;
	}
	public final int getPresion() {
		return presion;
	}
	public final int getHumedad() {
		return humedad;
	}
	public final int getCape() {
		return cape;
	}
	public final int getCotaNieve() {
		return cota_nieve;
	}
	
	/**
	 * Returns the first hour whose normalized hour is strictly greater than h, or null when none
	 * is; with ascending hours this is the next hour after h.
	 */
	public final Hora buscarHora(int h) {
		Hora res = null;
		int cant = horas.size();
		for (int i = 0; i < cant; i++) {
			Hora actual = horas.get(i);
			if (actual.getHoraNormalizada() > h) {
				res = actual;
				break;
			}
		}
		return res;
	}
	/**
	 * Reads the hour from the first two characters of getHora() rather than from
	 * getHoraNormalizada, and returns the hour just before the first one later than h. It gives
	 * null when even the first hour is later, and the last hour when none is. With an empty list,
	 * get(cant - 1) is reached and throws.
	 */
	public final Hora buscarHoraAnterior(int h) {
		int cant = horas.size();
		for (int i = 0; i < cant; i++) {
			Hora actual = horas.get(i);
			int hora_interna = Integer.parseInt(actual.getHora().substring(0, 2));
			if (hora_interna > h) {
				Hora res = null;
				if (i > 0) {
					res = horas.get(i - 1);
				}
				return res;
			}
		}
		return horas.get(cant - 1);
	}
	public final Hora getHora(int h) {
		int num;
		// An out-of-range index falls back to the first hour, so null is never returned, but an
		// empty list still throws.
		if (h < 0 || h >= horas.size()) {
			num = 0;
		} else {
			num = h;
		}
		return horas.get(num);
	}
	public final Hora getHoraSiguiente(int h) {
		int num = h + 1;
		Hora hora;
		if (num >= horas.size()) {
			hora = null; // No hay siguiente
		} else {
			// Reached only for h below -1, which clamps to the first hour.
			if (num < 0) {
				num = 0;
			}
			hora = horas.get(num);
		}
		return hora;
	}
	public final int getCantidadHoras() {
		return horas.size();
	}
	public final int getCantidadHorasUtiles() {
		int res = 0;
		int max = getCantidadHoras();
		for (int i = 0; i < max; i++) {
			if (!getHora(i).isAnticuada()) {
				res++;
			}
		}
		return res;
	}
	public final int getFechaNormalizada() {
		return fecha_normalizada;
	}
	// Buscador de la mayor temperatura entre todas las horas
	public final double temperaturaMayor() {
		// -300 comes back unchanged when every hour is anticuada or there are none, so it stands
		// for no data.
		double mayor = -300;
		int horas = getCantidadHoras();
		for (int i = 0; i < horas; i++) {
			Hora h = getHora(i);
			if (!h.isAnticuada()) {
				mayor = Math.max(mayor, h.getTemperaturaDecimal());
			}
		}
		return mayor;
	}
	// Buscador de la menor temperatura entre todas las horas
	public final double temperaturaMenor() {
		// 1000 comes back unchanged when no useful hour exists, mirroring the -300 of
		// temperaturaMayor.
		double menor = 1000;
		int horas = getCantidadHoras();
		for (int i = 0; i < horas; i++) {
			Hora h = getHora(i);
			if (!h.isAnticuada()) {
				menor = Math.min(menor, h.getTemperaturaDecimal());
			}
		}
		return menor;
	}
	// Buscador de la mayor velocidad del viento entre todas las horas
	public final int vientoMaximo() {
		int mayor = 0;
		int horas = getCantidadHoras();
		for (int i = 0; i < horas; i++) {
			Hora h = getHora(i);
			if (!h.isAnticuada()) {
				mayor = Math.max(mayor, h.getVelocidadViento());
			}
		}
		return mayor;
	}
	// Buscador de la mayor cantidad de lluvia entre todas las horas
	public final float lluviaMaxima() {
		// 0 is returned both for a dry day and for a day with no useful hours.
		float mayor = 0;
		int horas = getCantidadHoras();
		for (int i = 0; i < horas; i++) {
			Hora h = getHora(i);
			if (!h.isAnticuada()) {
				mayor = Math.max(mayor, h.getLluvia());
			}
		}
		return mayor;
	}
	
	/* Sets */
	private void crearFechaNormalizada() {
		int res;
		String fecha = getFecha();
		if (fecha.length() == 8) {
			res = Integer.parseInt(fecha);
		} else {
			fecha = fecha.substring(6) + fecha.substring(3, 5) + fecha.substring(0, 2);
			res = Integer.parseInt(fecha);
		}
		setFechaNormalizada(res);
	}
	private void setFechaNormalizada(int fecha_normalizada) {
		this.fecha_normalizada = fecha_normalizada;
	}
	private void setFecha(String nombreFecha) {
		// Eight characters means yyyyMMdd input, which is split and rebuilt as dd/MM/yyyy; any
		// other input is taken as dd/MM/yyyy and cut at fixed positions, so another layout yields
		// wrong pieces or an exception.
		if (nombreFecha.length() == 8) {
			setSDia(nombreFecha.substring(6));
			setSMes(nombreFecha.substring(4,6));
			setSAno(nombreFecha.substring(0,4));
			nombreFecha = getSDia() + "/" + getSMes() + "/" + getSAno();
		} else {
			setSDia(nombreFecha.substring(0, 2));
			setSMes(nombreFecha.substring(3, 5));
			setSAno(nombreFecha.substring(6));
		}
		this.nombreFecha = nombreFecha;
	}
	private void setDiaSemana(int dia_semana) {
		this.dia_semana = dia_semana;
	}
	private void setSimbolo(int simbolo) {
		this.simbolo = simbolo;
	}
	private void setTemperaturaMinima(int temp_min) {
		this.temp_min = temp_min;
	}
	private void setTemperaturaMaxima(int temp_max) {
		this.temp_max = temp_max;
	}
	private void setDefAtmosfera(int def_atmosfera) {
		this.def_atmosfera = def_atmosfera;
	}
	private void setSimboloViento(int simbolo_viento) {
		this.simbolo_viento = simbolo_viento;
	}
	private void setVelocidadViento(int velocidad_viento) {
		this.velocidad_viento = velocidad_viento;
	}
	private void setLluvia(float lluvia) {
		this.lluvia = lluvia;
	}
	private void setPresion(int presion) {
		this.presion = presion;
	}
	private void setHumedad(int humedad) {
		this.humedad = humedad;
	}
	private void setCape(int cape) {
		this.cape = cape;
	}
	private void setCotaNieve(int cota_nieve) {
		this.cota_nieve = cota_nieve;
	}
	
	/* Constructores */
	public Dia(Cursor rs, SQLiteDatabase dbCon) {
		// The cursor must already be positioned on a row; getColumnIndex returns -1 for a column
		// that is absent, and the getters then fail.
		setFecha(rs.getString(rs.getColumnIndex("fecha")));
		setFechaNormalizada(rs.getInt(rs.getColumnIndex("nfecha")));
		setDiaSemana(rs.getInt(rs.getColumnIndex("dia_semana")));
		setSimbolo(rs.getInt(rs.getColumnIndex("simbolo")));
		setTemperaturaMinima(rs.getInt(rs.getColumnIndex("minima")));
		setTemperaturaMaxima(rs.getInt(rs.getColumnIndex("maxima")));
		setDefAtmosfera(rs.getInt(rs.getColumnIndex("def_atmosfera")));
		setSimboloViento(rs.getInt(rs.getColumnIndex("simbolo_viento")));
		setVelocidadViento(rs.getInt(rs.getColumnIndex("velocidad_viento")));
		setRachas(rs.getInt(rs.getColumnIndex("rachas")));
		setLluvia(rs.getFloat(rs.getColumnIndex("lluvia")));
		setPresion(rs.getInt(rs.getColumnIndex("presion")));
		setHumedad(rs.getInt(rs.getColumnIndex("humedad")));
		setCape(rs.getInt(rs.getColumnIndex("cape")));
		setCotaNieve(rs.getInt(rs.getColumnIndex("cota_nieve")));
		setInfoExtra(rs.getInt(rs.getColumnIndex("info_extra")) == 1);
		setZonaHoraria(rs.getInt(rs.getColumnIndex("dhlocal")));
		setSolSalida(rs.getString(rs.getColumnIndex("sol_in")));
		setSolPuesta(rs.getString(rs.getColumnIndex("sol_out")));
		setSolCentro(rs.getString(rs.getColumnIndex("sol_mid")));
		setLunaSalida(rs.getString(rs.getColumnIndex("luna_in")));
		setLunaPuesta(rs.getString(rs.getColumnIndex("luna_out")));
		setLunaIluminada(rs.getDouble(rs.getColumnIndex("luna_iluminada")));
		setLunaSimbolo(rs.getInt(rs.getColumnIndex("luna_simbolo")));
		
		// Daylight window is the sunrise hour, plus one when its minutes exceed 30, through the
		// sunset hour, minus one when under 30: sunrise "07:45" and sunset "19:10" give 8..18.
		// "--:--" for either gives 0, so with no sunset every hour after 0 counts as night.
		int firstHora = 7;
		int lastHora = 21;
		if (hasInfoExtra()) {
			String hora = getSolSalida();
			if (!hora.equalsIgnoreCase("--:--")) {
				firstHora = Integer.parseInt(hora.substring(0, 2));
				if (Integer.parseInt(hora.substring(3)) > 30) {
					firstHora++;
				}
			} else {
				firstHora = 0;
			}
			hora = getSolPuesta();
			if (!hora.equalsIgnoreCase("--:--")) {
				lastHora = Integer.parseInt(hora.substring(0, 2));
				if (Integer.parseInt(hora.substring(3)) < 30) {
					lastHora--;
				}
			} else {
				lastHora = 0;
			}
		}
		horas = new ArrayList<Hora>();
		// Hours are fetched by the localidad and nfecha of this same row, passed as bind
		// arguments.
		Cursor rs2 = dbCon.rawQuery("SELECT * FROM horas WHERE localidad=? AND dia=? ORDER BY dia ASC,hora ASC", new String[] {rs.getString(rs.getColumnIndex("localidad")), rs.getString(rs.getColumnIndex("nfecha"))});
		if (rs2.moveToFirst()) {
			do {
				Hora h = new Hora(rs2);
				int hora = h.getHoraNormalizada();
				if (hora < firstHora || hora > lastHora) {
					// Adds the night offset of 20 that getSimbolo(true) strips again with % 20.
					h.setSimbolo(h.getSimbolo() + 20);
				}
				horas.add(h);
			} while (rs2.moveToNext());
		}
		// Only the hour cursor is closed here; the day cursor stays with the caller.
		rs2.close();
	}
	public Dia(Node dia) {
		horas = new ArrayList<Hora>();
		NamedNodeMap nodeMap;
		nodeMap = dia.getAttributes();
		/* Valores obligatorios desde el principio */
		setFecha(nodeMap.getNamedItem("value").getNodeValue());
		crearFechaNormalizada();
		setDiaSemana(Integer.parseInt(nodeMap.getNamedItem("num").getNodeValue()));
		// -1 stays as rachas when no "Rachas" child appears.
		setRachas(-1);
		/* Valores Ex-Obligatorios pero que pueden no llegar nunca */
		setInfoExtra(false);
		setZonaHoraria(0);
		// These defaults remain when no "info" child exists; info_extra stays false, so the
		// daylight window uses 7..21 rather than these strings.
		setSolSalida("00:00");
		setSolPuesta("00:00");
		setSolCentro("00:00");
		setLunaSalida("00:00");
		setLunaPuesta("00:00");
		setLunaIluminada(0);
		setLunaSimbolo(0);
		for (Node node = dia.getFirstChild(); node != null; ) {
			if (node.getNodeName().compareTo("hour") == 0) {
				horas.add(new Hora(node));
			} else {
				// getAttributes is null for text and other non-element nodes, so whitespace
				// between elements is skipped here.
				nodeMap = node.getAttributes();
				if (nodeMap != null) {
					if (node.getNodeName().compareTo("DefAtmosfera") == 0) {
						Node value = nodeMap.getNamedItem("id");
						if (value != null) setDefAtmosfera(Integer.parseInt(value.getNodeValue()));
					} else if (node.getNodeName().compareTo("info") == 0) {
						setInfoExtra(true);
						// Every attribute of "info" is required; a missing one throws when
						// getNodeValue is called on null.
						setZonaHoraria(Integer.parseInt(nodeMap.getNamedItem("dhlocal").getNodeValue()));
						setSolSalida(nodeMap.getNamedItem("solin").getNodeValue());
						setSolPuesta(nodeMap.getNamedItem("solout").getNodeValue());
						setSolCentro(nodeMap.getNamedItem("solmid").getNodeValue());
						setLunaSalida(nodeMap.getNamedItem("lunain").getNodeValue());
						setLunaPuesta(nodeMap.getNamedItem("lunaout").getNodeValue());
						setLunaIluminada(Double.parseDouble(nodeMap.getNamedItem("iluminada").getNodeValue()));
						setLunaSimbolo(Integer.parseInt(nodeMap.getNamedItem("iconluna").getNodeValue()));
					} else {
						// Other elements carry their number in "value"; elements without it or
						// with an unknown name are ignored, and names match case-sensitively.
						Node value = nodeMap.getNamedItem("value");
						if (value != null) {
							String val = value.getNodeValue();
							if (node.getNodeName().compareTo("Symbol") == 0) {
								setSimbolo(Integer.parseInt(val));
							} else if (node.getNodeName().compareTo("TempMin") == 0) {
								setTemperaturaMinima(Integer.parseInt(val));
							} else if (node.getNodeName().compareTo("TempMax") == 0) {
								setTemperaturaMaxima(Integer.parseInt(val));
							} else if (node.getNodeName().compareTo("SymbolWind") == 0) {
								setSimboloViento(Integer.parseInt(val));
							} else if (node.getNodeName().compareTo("VelocidadViento") == 0) {
								setVelocidadViento(Integer.parseInt(val));
							} else if (node.getNodeName().compareTo("Rachas") == 0) {
								setRachas(Integer.parseInt(val));
							} else if (node.getNodeName().compareTo("Rain") == 0) {
								setLluvia(Float.parseFloat(val));
							} else if (node.getNodeName().compareTo("Presion") == 0) {
								setPresion(Integer.parseInt(val));
							} else if (node.getNodeName().compareTo("Humedad") == 0) {
								setHumedad(Integer.parseInt(val));
							} else if (node.getNodeName().compareTo("Cape") == 0) {
								setCape(Integer.parseInt(val));
							} else if (node.getNodeName().compareTo("CotaNieve") == 0) {
								setCotaNieve(Integer.parseInt(val));
							}
						}
					}
				}
			}
			
			// An IndexOutOfBoundsException from getNextSibling ends the walk as if no sibling
			// remained.
			try {
				node = node.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				node = null;
			}
		}
		
		// Same daylight window as the cursor constructor, computed only after every child is read
		// because the "info" node may follow the hours.
		int firstHora = 7, lastHora = 21;
		if (hasInfoExtra()) {
			String hora = getSolSalida();
			if (!hora.equalsIgnoreCase("--:--")) {
				firstHora = Integer.parseInt(hora.substring(0, 2));
				if (Integer.parseInt(hora.substring(3)) > 30) {
					firstHora++;
				}
			} else {
				firstHora = 0;
			}
			hora = getSolPuesta();
			if (!hora.equalsIgnoreCase("--:--")) {
				lastHora = Integer.parseInt(hora.substring(0, 2));
				if (Integer.parseInt(hora.substring(3)) < 30) {
					lastHora--;
				}
			} else {
				lastHora = 0;
			}
		}
		int horas = getCantidadHoras();
		for (int i = 0; i < horas; i++) {
			Hora h = getHora(i);
			int hora = h.getHoraNormalizada();
			if (hora < firstHora || hora > lastHora) {
				h.setSimbolo(h.getSimbolo() + 20);
			}
		}
	}
	/**
	 * Builds today's date as a yyyyMMdd integer from the device calendar, comparable with
	 * getFechaNormalizada.
	 */
	public final static int diaActual() {
		Calendar c = Calendar.getInstance();
        String res = Integer.toString(c.get(Calendar.YEAR)); // Año
        // Calendar.MONTH is zero-based, so any index before OCTOBER (9) is still a single digit
        // after adding 1 and gets a leading zero: index 2 becomes "03".
        if (c.get(Calendar.MONTH) < Calendar.OCTOBER) {
        	res = res + "0";
        }
        res = res + Integer.toString(c.get(Calendar.MONTH) + 1); // Mes
        if (c.get(Calendar.DAY_OF_MONTH) < 10) {
        	res = res + "0";
        }
        res = res + Integer.toString(c.get(Calendar.DAY_OF_MONTH)); // Día
        return Integer.parseInt(res);
	}
	
	/**
	 * Saves under the locality's id.
	 */
	public final void guardar(Localidad loc, SQLiteDatabase dbCon) {
		guardar(loc.getId(), dbCon);
	}
	private void guardar(int localidad, SQLiteDatabase dbCon) {
		int fecha = getFechaNormalizada();
		ContentValues cv = new ContentValues();
		cv.put("localidad", localidad);
		cv.put("fecha", getFecha());
		cv.put("nfecha", fecha);
		cv.put("dia_semana", getDiaSemana());
		cv.put("simbolo", getSimbolo());
		cv.put("minima", getTemperaturaMinima());
		cv.put("maxima", getTemperaturaMaxima());
		cv.put("def_atmosfera", getDefAtmosfera());
		cv.put("simbolo_viento", getSimboloViento());
		cv.put("velocidad_viento", getVelocidadViento());
		cv.put("rachas", getRachas());
		cv.put("lluvia", getLluvia());
		cv.put("presion", getPresion());
		cv.put("humedad", getHumedad());
		cv.put("cape", getCape());
		cv.put("cota_nieve", getCotaNieve());
		cv.put("info_extra", (hasInfoExtra() ? 1 : 0));
		cv.put("dhlocal", getZonaHoraria());
		cv.put("sol_in", getSolSalida());
		cv.put("sol_out", getSolPuesta());
		cv.put("sol_mid", getSolCentro());
		cv.put("luna_in", getLunaSalida());
		cv.put("luna_out", getLunaPuesta());
		cv.put("luna_iluminada", getLunaIluminada());
		cv.put("luna_simbolo", getLunaSimbolo());
		// replace inserts the row or, on a constraint conflict, replaces the existing one; each
		// hour is then saved with the same localidad and nfecha the cursor constructor queries by.
		dbCon.replace("dias", null, cv);
		int horas = getCantidadHoras();
		for (int i = 0; i < horas; i++) {
			Hora hora = getHora(i);
			hora.guardar(localidad, fecha, dbCon);
		}
	}
	/**
	 * Recomputes the anticuada flag of each hour: an hour at or before the value of
	 * Hora.horaActual() is flagged and a later one is cleared, so a later call moves the boundary
	 * forward. The recalculating getters and getCantidadHorasUtiles depend on these flags.
	 */
	public final void limpiarDia() {
		int hora_actual = Hora.horaActual();
		int horas = this.horas.size();
		for (int i = 0; i < horas; i++) {
			Hora hora = getHora(i);
			hora.setAnticuada(hora.getHoraNormalizada() <= hora_actual);
		}
	}
	public final boolean hasInfoExtra() {
		return info_extra;
	}
	private void setInfoExtra(boolean extra) {
		info_extra = extra;
	}
	public final int getZonaHoraria() {
		return zona_horaria;
	}
	private void setZonaHoraria(int dhlocal) {
		zona_horaria = dhlocal;
	}
	public final String getSolSalida() {
		return sol_salida;
	}
	private void setSolSalida(String sol_salida) {
		this.sol_salida = sol_salida;
	}
	public final String getSolPuesta() {
		return sol_puesta;
	}
	private void setSolPuesta(String sol_puesta) {
		this.sol_puesta = sol_puesta;
	}
	public final String getSolCentro() {
		return sol_centro;
	}
	private void setSolCentro(String sol_centro) {
		this.sol_centro = sol_centro;
	}
	public final String getLunaSalida() {
		return luna_salida;
	}
	private void setLunaSalida(String luna_salida) {
		this.luna_salida = luna_salida;
	}
	public final String getLunaPuesta() {
		return luna_puesta;
	}
	private void setLunaPuesta(String luna_puesta) {
		this.luna_puesta = luna_puesta;
	}
	public final double getLunaIluminada() {
		return luna_iluminada;
	}
	private void setLunaIluminada(double luna_iluminada) {
		this.luna_iluminada = luna_iluminada;
	}
	public final int getLunaSimbolo() {
		return luna_simbolo;
	}
	private void setLunaSimbolo(int luna_simbolo) {
		this.luna_simbolo = luna_simbolo;
	}
	public final int getIndice() {
		return this.indice;
	}
	/**
	 * No other method of this class reads indice.
	 */
	public final void setIndice(int indice) {
		this.indice = indice;
	}
	public final String getSDia() {
		return sdia;
	}
	private void setSDia(String dia) {
		this.sdia = dia;
	}
	public final String getSMes() {
		return smes;
	}
	private void setSMes(String mes) {
		this.smes = mes;
	}
	public final String getSAno() {
		return sano;
	}
	private void setSAno(String ano) {
		this.sano = ano;
	}
	public final int getRachas() {
		return rachas;
	}
	private void setRachas(int rachas) {
		this.rachas = rachas;
	}
}
