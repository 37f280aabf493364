/*
 * Stand-in for the app's weather server, which can't be had here. It listens on this machine only
 * and answers every request of the app: general_url_peticiones (tipo 1 to 6), general_url_alertas
 * and, as the HTTP proxy of the JVM, the map images of Mapa's two hosts. Each reply is computed
 * from the request, the data files beside it (localidades.txt, alertas.txt, publicidad.xml) and
 * today's date. Forecasts are a stand-in: no weather model, but values that follow the place, the
 * day and the hour. Replies carry no text between elements, as the app's parsers need.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class ServidorTiempo {

	/** The port that the app's settings and the JVM's http.proxyPort name. */
	public static final int PUERTO = 47913;

	private static final String[] LUGARES_MAPA = {"penin", "france", "aleman", "ukn", "italia", "portugal", "europ", "canar"};
	private static final String[] TIPOS_MAPA = {"precip", "viento", "temp2m", "nubes", "prcnub", "prsprc", "prsvie"};
	private static final Pattern MAPA = Pattern.compile("/(\\d{4})(\\d{2})(\\d{2})(\\d{2})_([a-z]+)_([a-z0-9]+)\\.png$");

	private static HttpServer servidor;
	private static List<String[]> localidades;
	private static List<String[]> textosAlertas;
	private static String publicidad;

	private ServidorTiempo() {
	}

	public static void main(String[] args) {
		arrancar();
		System.out.println("Weather server replacement on http://127.0.0.1:" + PUERTO);
	}

	/** Starts the server once; a server already on the port (another class loader's) is kept. */
	public static synchronized void arrancar() {
		if (servidor != null) return;
		try {
			localidades = leer("localidades.txt");
			textosAlertas = leer("alertas.txt");
			publicidad = leer("publicidad.xml").get(0)[0];
			HttpServer nuevo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PUERTO), 16);
			nuevo.createContext("/", ServidorTiempo::atender);
			nuevo.start();
			servidor = nuevo;
		} catch (BindException e) {
			// Already listening in this JVM.
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized void parar() {
		if (servidor != null) {
			servidor.stop(0);
			servidor = null;
		}
	}

	private static List<String[]> leer(String nombre) throws IOException {
		List<String[]> filas = new ArrayList<>();
		try (InputStream in = ServidorTiempo.class.getResourceAsStream("/servidor/" + nombre);
				BufferedReader lector = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String linea; (linea = lector.readLine()) != null;) {
				if (!linea.isEmpty() && !linea.startsWith("#")) filas.add(linea.split("\\|", -1));
			}
		}
		return filas;
	}

	private static void atender(HttpExchange intercambio) throws IOException {
		String ruta = intercambio.getRequestURI().getPath();
		Map<String, String> q = parametros(intercambio.getRequestURI().getRawQuery());
		byte[] cuerpo = null;
		String tipo = "text/xml; charset=utf-8";
		Matcher mapa = MAPA.matcher(ruta);
		if (ruta.endsWith("/peticiones")) {
			String xml = peticion(q);
			if (xml != null) cuerpo = xml.getBytes(StandardCharsets.UTF_8);
		} else if (ruta.endsWith("/alertas")) {
			cuerpo = alertas(entero(q.get("p"), 1)).getBytes(StandardCharsets.UTF_8);
		} else if (mapa.find()) {
			cuerpo = mapa(mapa);
			tipo = "image/png";
		}
		if (cuerpo == null) {
			intercambio.sendResponseHeaders(404, -1);
		} else {
			intercambio.getResponseHeaders().set("Content-Type", tipo);
			intercambio.sendResponseHeaders(200, cuerpo.length);
			try (OutputStream out = intercambio.getResponseBody()) {
				out.write(cuerpo);
			}
		}
		intercambio.close();
	}

	private static Map<String, String> parametros(String consulta) {
		Map<String, String> q = new HashMap<>();
		if (consulta != null) {
			for (String par : consulta.split("&")) {
				int igual = par.indexOf('=');
				if (igual > 0) q.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static int entero(String valor, int defecto) {
		try {
			return Integer.parseInt(valor);
		} catch (NumberFormatException | NullPointerException e) {
			return defecto;
		}
	}

	private static String peticion(Map<String, String> q) {
		switch (entero(q.get("tipo"), 0)) {
		case 1: {
			String[] l = localidad(entero(q.get("id"), 0));
			return "<respuesta>" + (l == null ? "" : resultado(l)) + "</respuesta>";
		}
		case 2:
			return prediccion(localidad(entero(q.get("id"), 0)));
		case 3: {
			String texto = normalizar(q.getOrDefault("texto", ""));
			List<String[]> encontradas = new ArrayList<>();
			for (String[] l : localidades) {
				if (l[3].equals(q.get("p")) && !texto.isEmpty() && normalizar(l[1]).contains(texto)) encontradas.add(l);
			}
			encontradas.sort(Comparator.comparing((String[] l) -> normalizar(l[1])));
			return resultados(encontradas);
		}
		case 4: {
			double latitud = Double.parseDouble(q.get("lat"));
			double longitud = Double.parseDouble(q.get("lon"));
			List<String[]> cercanas = new ArrayList<>();
			for (String[] l : localidades) {
				if (l[3].equals(q.get("p"))) cercanas.add(l);
			}
			cercanas.sort(Comparator.comparingDouble((String[] l) -> distancia(l, latitud, longitud)));
			return resultados(cercanas.subList(0, Math.min(5, cercanas.size())));
		}
		case 5: {
			if (localidad(entero(q.get("id"), 0)) == null) return "<respuesta/>";
			return "<respuesta><prediccion fecha=\"" + fecha(0, "%1$tY%1$tm%1$td") + "\" salida=\"" + salida() + "\"/></respuesta>";
		}
		case 6:
			return publicidad;
		default:
			return null;
		}
	}

	private static String[] localidad(int id) {
		for (String[] l : localidades) {
			if (Integer.parseInt(l[0]) == id) return l;
		}
		return null;
	}

	private static String resultado(String[] l) {
		return "<localidad id=\"" + l[0] + "\" nombre=\"" + xml(l[1]) + "\" provincia=\"" + xml(l[2]) + "\" url=\"http://127.0.0.1:"
				+ PUERTO + "/tiempo/" + l[6] + "\" longitud=\"" + l[4] + "\" latitud=\"" + l[5] + "\"/>";
	}

	private static String resultados(List<String[]> lista) {
		StringBuilder s = new StringBuilder("<respuesta><total elementos=\"" + lista.size() + "\"/><lista>");
		for (String[] l : lista) s.append(resultado(l));
		return s.append("</lista></respuesta>").toString();
	}

	private static double distancia(String[] l, double latitud, double longitud) {
		double dLat = Double.parseDouble(l[5]) - latitud;
		double dLon = (Double.parseDouble(l[4]) - longitud) * Math.cos(Math.toRadians(latitud));
		return dLat * dLat + dLon * dLon;
	}

	private static String normalizar(String texto) {
		return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
	}

	private static String xml(String texto) {
		return texto.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	private static Calendar dia(int desplazamiento) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, desplazamiento);
		return c;
	}

	private static String fecha(int desplazamiento, String formato) {
		return String.format(formato, dia(desplazamiento));
	}

	/** The model run of the day: a new one every six hours (UTC). */
	private static int salida() {
		return Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) / 6 * 6;
	}

	/** A repeatable value in [0, 1) for the given keys. */
	private static double azar(long... claves) {
		long h = 0x9E3779B97F4A7C15L;
		for (long c : claves) {
			h ^= c + 0x632BE59BD9B4E019L + (h << 6) + (h >>> 2);
			h *= 0xBF58476D1CE4E5B9L;
			h ^= h >>> 31;
		}
		return (h >>> 11) / (double) (1L << 53);
	}

	private static String prediccion(String[] l) {
		if (l == null) return "<respuesta/>";
		int id = Integer.parseInt(l[0]);
		double latitud = Double.parseDouble(l[5]);
		StringBuilder s = new StringBuilder("<respuesta><localidad Salida=\"" + salida() + "\">");
		for (int k = 0; k < 7; k++) {
			Calendar c = dia(k);
			int fecha = Integer.parseInt(String.format("%1$tY%1$tm%1$td", c));
			int anual = c.get(Calendar.DAY_OF_YEAR);
			double media = 22 - 0.7 * (latitud - 28) - 8 * Math.cos(2 * Math.PI * (anual - 15) / 365) + 4 * (azar(id, fecha, 1) - 0.5);
			int simboloDia = 1 + (int) (azar(id, fecha, 2) * 12);
			double largo = 12 - 3 * Math.cos(2 * Math.PI * (anual + 10) / 365);
			int paso = k < 3 ? 1 : k < 5 ? 3 : 12;
			StringBuilder horas = new StringBuilder();
			int minima = 100, maxima = -100, vientoMax = 0, iconoMax = 0, presion = 0, humedad = 0, cape = 0, cota = 9000, n = 0;
			double lluvia = 0;
			for (int h = 0; h < 24; h += paso, n++) {
				double temperatura = media + 5 * Math.sin(2 * Math.PI * (h - 9) / 24) + 2 * (azar(id, fecha, h, 3) - 0.5);
				int simbolo = Math.max(1, Math.min(12, simboloDia + (int) (azar(id, fecha, h, 4) * 3) - 1));
				double llueve = (simbolo >= 6 && simbolo != 11) ? Math.round(azar(id, fecha, h, 5) * 40) / 10.0 : 0;
				int viento = (int) (azar(id, fecha, 6) * 25 + azar(id, fecha, h, 7) * 10);
				int icono = viento < 3 ? 0 : 1 + (int) (azar(id, fecha, 8) * 8);
				int hum = 45 + (int) (azar(id, fecha, h, 9) * 50);
				int pres = 1005 + (int) (azar(id, fecha, 10) * 25);
				int nieve = 500 + 100 * (int) (azar(id, fecha, 11) * 20);
				int capeHora = (int) (azar(id, fecha, h, 12) * (simbolo == 9 ? 900 : 100));
				int redondeada = (int) Math.round(temperatura);
				minima = Math.min(minima, redondeada);
				maxima = Math.max(maxima, redondeada);
				if (viento > vientoMax) { vientoMax = viento; iconoMax = icono; }
				lluvia += llueve;
				presion += pres;
				humedad += hum;
				cape = Math.max(cape, capeHora);
				cota = Math.min(cota, nieve);
				horas.append(String.format(Locale.ROOT, "<hour value=\"%02d:00Z\"><Temp value=\"%d\" dec=\"%.1f\"/><WindSpeed value=\"%d\"/>"
						+ "<Rachas value=\"%d\"/><WindDir value=\"%s\"/><WindIcon value=\"%d\"/><RelatHumidity value=\"%d\"/>"
						+ "<SnowLevel value=\"%d\"/><Rain value=\"%.1f\"/><Pressure value=\"%d\"/><Symbol value=\"%d\"/>"
						+ "<Nubosidad value=\"%d\"/><CAPE value=\"%d\"/><niebla value=\"%d\"/><STerm value=\"%d\"/></hour>",
						h, redondeada, temperatura, viento, viento + 12, icono == 0 ? "C" : new String[] {"N", "NE", "E", "SE", "S", "SO", "O", "NO"}[icono - 1],
						icono, hum, nieve, llueve, pres, simbolo, Math.min(100, simbolo * 9), capeHora, simbolo == 11 ? 1 : 0,
						(int) Math.round(temperatura - viento / 8.0)));
			}
			s.append(String.format(Locale.ROOT, "<Day value=\"%1$td/%1$tm/%1$tY\" num=\"%2$d\"><Symbol value=\"%3$d\"/><TempMin value=\"%4$d\"/>"
					+ "<TempMax value=\"%5$d\"/><SymbolWind value=\"%6$d\"/><VelocidadViento value=\"%7$d\"/><Rachas value=\"%8$d\"/>"
					+ "<Rain value=\"%9$.1f\"/><Presion value=\"%10$d\"/><Humedad value=\"%11$d\"/><Cape value=\"%12$d\"/>"
					+ "<CotaNieve value=\"%13$d\"/><DefAtmosfera id=\"0\"/><info dhlocal=\"1\" solin=\"%14$s\" solout=\"%15$s\" solmid=\"13:45\""
					+ " lunain=\"19:10\" lunaout=\"08:40\" iluminada=\"%16$.2f\" iconluna=\"%17$d\"/>",
					c, (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, simboloDia, minima, maxima, iconoMax, vientoMax, vientoMax + 12, lluvia,
					presion / n, humedad / n, cape, cota, reloj(13.75 - largo / 2), reloj(13.75 + largo / 2), azar(fecha, 13),
					(int) (azar(fecha, 13) * 8)));
			s.append(horas).append("</Day>");
		}
		return s.append("</localidad></respuesta>").toString();
	}

	private static String reloj(double horas) {
		int minutos = (int) Math.round(horas * 60);
		return String.format("%02d:%02d", minutos / 60, minutos % 60);
	}

	/** Three days of alerts of the country's provinces, picked from each province's texts. */
	private static String alertas(int pais) {
		Map<String, String[]> provincias = new LinkedHashMap<>();
		for (String[] l : localidades) {
			if (Integer.parseInt(l[3]) == pais) provincias.putIfAbsent(l[2], l);
		}
		String actualizacion = fecha(0, "%1$tY-%1$tm-%1$td") + " 07:30";
		StringBuilder s = new StringBuilder("<alertas>");
		for (int k = 0; k < 3; k++) {
			int fecha = Integer.parseInt(fecha(k, "%1$tY%1$tm%1$td"));
			String diaTexto = fecha(k, "%1$td/%1$tm/%1$tY");
			StringBuilder dia = new StringBuilder();
			int total = 0, id = 0;
			for (Map.Entry<String, String[]> provincia : provincias.entrySet()) {
				id++;
				StringBuilder avisos = new StringBuilder();
				int cantidad = 0, riesgo = 0;
				for (String[] texto : textosAlertas) {
					if (!texto[0].equals(provincia.getKey()) || azar(fecha, id, texto[1].hashCode(), 14) < 0.4) continue;
					int nivel = 1 + (int) (azar(fecha, id, texto[1].hashCode(), 15) * 3);
					int inicio = 6 + (int) (azar(fecha, id, 16) * 10);
					avisos.append("<alerta fenomeno=\"" + xml(texto[1]) + "\" riesgo=\"" + nivel + "\" ambito=\"" + xml(texto[2])
							+ "\" comienzo=\"" + diaTexto + " " + inicio + ":00\" fin=\"" + diaTexto + " " + (inicio + 8) + ":00\" probabilidad=\""
							+ (40 + 10 * nivel) + "%-" + (60 + 10 * nivel) + "%\" comentario=\"" + xml(texto[3]) + "\" actualizacion=\""
							+ actualizacion + "\"/>");
					cantidad++;
					riesgo = Math.max(riesgo, nivel);
				}
				if (cantidad > 0) {
					String[] capital = provincia.getValue();
					dia.append("<provincia id=\"" + id + "\" nombre=\"" + xml(provincia.getKey()) + "\" cantidad=\"" + cantidad
							+ "\" longitud=\"" + capital[4] + "\" latitud=\"" + capital[5] + "\" riesgo=\"" + riesgo + "\">" + avisos + "</provincia>");
					total += cantidad;
				}
			}
			s.append("<dia cantidad=\"" + total + "\">").append(dia).append("</dia>");
		}
		return s.append("</alertas>").toString();
	}

	/** A plain 160x120 frame: colour by area, a band by map type, a disc that moves with the hour. */
	private static byte[] mapa(Matcher m) {
		int lugar = Arrays.asList(LUGARES_MAPA).indexOf(m.group(5));
		int tipo = Arrays.asList(TIPOS_MAPA).indexOf(m.group(6));
		if (lugar < 0 || tipo < 0) return null;
		int hora = Integer.parseInt(m.group(4));
		int ancho = 160, alto = 120;
		int[] pixeles = new int[ancho * alto];
		int cx = 10 + (int) ((hora + 24 * azar(Long.parseLong(m.group(1) + m.group(2) + m.group(3)))) * 140 / 48), cy = 70;
		for (int y = 0; y < alto; y++) {
			for (int x = 0; x < ancho; x++) {
				int color = 0x204060 + lugar * 0x1A1008;
				if (y < 24) color = 0x303030 + tipo * 0x1C1410;
				if ((x - cx) * (x - cx) + (y - cy) * (y - cy) < 144) color = 0xF0F0F0;
				pixeles[y * ancho + x] = color;
			}
		}
		return png(ancho, alto, pixeles);
	}

	private static byte[] png(int ancho, int alto, int[] pixeles) {
		try {
			ByteArrayOutputStream datos = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(datos)) {
				for (int y = 0; y < alto; y++) {
					z.write(0);
					for (int x = 0; x < ancho; x++) {
						int p = pixeles[y * ancho + x];
						z.write(p >> 16);
						z.write(p >> 8);
						z.write(p);
					}
				}
			}
			ByteArrayOutputStream salida = new ByteArrayOutputStream();
			salida.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
			byte[] cabecera = {0, 0, (byte) (ancho >> 8), (byte) ancho, 0, 0, (byte) (alto >> 8), (byte) alto, 8, 2, 0, 0, 0};
			trozo(salida, "IHDR", cabecera);
			trozo(salida, "IDAT", datos.toByteArray());
			trozo(salida, "IEND", new byte[0]);
			return salida.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void trozo(ByteArrayOutputStream salida, String tipo, byte[] datos) throws IOException {
		byte[] nombre = tipo.getBytes(StandardCharsets.US_ASCII);
		int n = datos.length;
		salida.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		salida.write(nombre);
		salida.write(datos);
		CRC32 crc = new CRC32();
		crc.update(nombre);
		crc.update(datos);
		long c = crc.getValue();
		salida.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
	}
}
