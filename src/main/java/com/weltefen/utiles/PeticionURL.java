/*
 * Fetches resources over HTTP with URLConnection and turns the response into a DOM node, a bitmap
 * or a drawable. The peticionGET overloads funnel into the three-argument one, which supplies
 * defaults and returns the open stream or null. The interpreting helpers read that stream and
 * close it in a finally block, so their callers never hold it. The network and parse exceptions
 * caught here are printed or dropped and become a null result.
 */
package com.weltefen.utiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class PeticionURL {
	
	/**
	 * Null when the request or the XML parse fails. The stream is closed once read.
	 */
	public final static Node peticionXMLInterpretada(final String URL) {
		InputStream mensaje=peticionGET(URL);
		if(mensaje==null) return null;
		try {
			return interpretarXML(mensaje);
		} finally {
			cerrar(mensaje);
		}
	}
	
	public final static Bitmap peticionBitmapInterpretada(final String URL) {
		InputStream mensaje=peticionGET(URL);
		if(mensaje==null) return null;
		try {
			return interpretarImagen(mensaje);
		} finally {
			cerrar(mensaje);
		}
	}
	
	/**
	 * The URL is passed as the source name Android attaches to the drawable.
	 */
	public final static Drawable peticionDrawable(final String URL) {
		final InputStream FLUJO=peticionGET(URL);
		if(FLUJO==null) return null;
		try {
			return Drawable.createFromStream(FLUJO,URL);
		} finally {
			cerrar(FLUJO);
		}
	}
	
	/**
	 * Closes a stream that has been read; a failure to close is only printed.
	 */
	private final static void cerrar(final InputStream flujo) {
		try {
			flujo.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uncached, with the default connect timeout.
	 */
	public final static InputStream peticionGET(final String URL) {
		return peticionGET(URL,false);
	}
	
	public final static InputStream peticionGET(final String URL, final boolean caches) {
		return peticionGET(URL,caches,-1);
	}
	
	/**
	 * A negative timeout selects 20000 ms, so peticionGET(url) connects with a 20 s limit; only
	 * the connect timeout is set, not the read timeout. On success the caller owns the returned
	 * stream and must close it.
	 */
	public final static InputStream peticionGET(final String URL, final boolean caches, final int timeout) {
		InputStream mensaje=null;
		try {
			URL url_connect = new URL(URL);
			final URLConnection con = url_connect.openConnection();
			if(caches) con.setUseCaches(true);
			if(timeout<0) {
				con.setConnectTimeout(20000);
			} else {
				con.setConnectTimeout(timeout);
			}
			// getInputStream performs the request; any exception caught below leaves mensaje null.
			mensaje = con.getInputStream();
		} catch (ClientProtocolException e) { 
            e.printStackTrace(); 
        } catch (IOException e) { 
            e.printStackTrace(); 
        } catch (ParseException e) { 
            e.printStackTrace(); 
        } catch (Exception e) {
        	e.printStackTrace();
        }
		return mensaje;
	}

    /**
     * Uses its own connection with caching on and a 5000 ms connect timeout. The result stays null
     * if the stream cannot be decoded.
     */
    public final static Bitmap peticionBitmap(final String URL) {
        Bitmap imagen = null;
        try {
            URL url_connect = new URL(URL);
            final URLConnection con = url_connect.openConnection();
            con.setUseCaches(true);
            con.setConnectTimeout(5000);
            final InputStream FLUJO = con.getInputStream();
            if(FLUJO!=null) {
                try {
                    imagen = BitmapFactory.decodeStream(FLUJO);
                } finally {
                    cerrar(FLUJO);
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imagen;
    }
	
	public final static Node interpretarXML(final InputStream XML) {
		Node xml;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// sin DOCTYPE no se procesan entidades externas
			try {
				// A parser that does not know this feature throws ParserConfigurationException;
				// that is ignored and parsing goes on without it.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch(ParserConfigurationException exception) { }
			try {
				// getFirstChild of the Document is its first top-level node, which is the root
				// element unless a comment or processing instruction comes before it.
				xml = factory.newDocumentBuilder().parse(XML).getFirstChild();
			} catch(DOMException exception) {
				xml = null;
			} catch(ArrayIndexOutOfBoundsException exception) {
				xml = null;
			}
		} catch(ParserConfigurationException exception) {
			xml = null;
		} catch (SAXException exception) {
			xml = null;
		} catch (IOException exception) {
			xml = null;
		}
		return xml;
	}
	
	/**
	 * BitmapFactory returns null when the data is not a decodable image; the stream is left open
	 * for the caller to close.
	 */
	public final static Bitmap interpretarImagen(final InputStream IMAGEN) {
		return BitmapFactory.decodeStream(IMAGEN);
	}
	
}
