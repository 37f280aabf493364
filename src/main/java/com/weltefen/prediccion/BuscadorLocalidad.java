/*
 * Searches for places by name on a remote service and hands the matches to a subclass.
 * Constructing an instance starts the request on a background thread. Later, procesoTerminado is
 * called on the UI thread with display names and parsed results at matching indexes, or with both
 * arrays null when no usable reply arrives.
 */
package com.weltefen.prediccion;

import android.os.AsyncTask;

import com.weltefen.utiles.PeticionURL;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class BuscadorLocalidad {
	
	public BuscadorLocalidad(String urlBase, String nombre, int p) throws UnsupportedEncodingException {
		HiloBuscador buscador = new HiloBuscador();
		// The name is URL-encoded as UTF-8; only p varies among the other query values.
		buscador.execute(new String[]{urlBase+"?tipo=3&texto="+URLEncoder.encode(nombre, "UTF-8")+"&p="+Integer.toString(p)+"&v=3"});
	}
	public abstract void procesoTerminado(CharSequence[] nombres, ResultadoBuscador[] resultados);
	
	
	
	private final class HiloBuscador extends AsyncTask<String,Void,Node> {
	     protected Node doInBackground(String... url) {
	         return PeticionURL.peticionXMLInterpretada(url[0]);
	     }
	     
	     
	     protected void onPostExecute(Node result) {
	    	 CharSequence[] nombres = null;
	    	 ResultadoBuscador[] resultados = null;
	    	 if (result!=null){
	    		 // The first child of the reply's root declares the match count, and the matches
	    		 // themselves are the children of the next sibling.
	    		 Node elementos = result.getFirstChild();
	    		 if (elementos!=null) {
	    			 Node atributos = elementos.getAttributes().getNamedItem("elementos");
	    			 if (atributos!=null) {
	    				 int numeroDevueltos = Integer.parseInt(atributos.getNodeValue());
	    				 elementos = elementos.getNextSibling();
	    				 int disponibles = (elementos!=null) ? elementos.getChildNodes().getLength() : 0;
	    				 // The declared count is clamped to the children actually present, so a
	    				 // count of 5 with 3 children gives arrays of 3; a non-numeric count makes
	    				 // parseInt throw.
	    				 if (numeroDevueltos<0 || numeroDevueltos>disponibles)
	    					 numeroDevueltos = disponibles;
	    				 nombres = new CharSequence[numeroDevueltos];
	    				 resultados = new ResultadoBuscador[numeroDevueltos];
	    				 int i=0;
	    				 if (elementos!=null && elementos.hasChildNodes()) {
	    					 Node actual = elementos.getFirstChild();
	    					 while (actual!=null && i<numeroDevueltos) {
	    						 NamedNodeMap atr = actual.getAttributes();
	    						 // Each match must carry nombre and provincia attributes, and is
	    						 // shown as "name (province)".
	    						 nombres[i] = atr.getNamedItem("nombre").getNodeValue()+" ("+
	    						 	atr.getNamedItem("provincia").getNodeValue()+")";
	    						 resultados[i] = new ResultadoBuscador(actual);
	    						 try {
	    							actual = actual.getNextSibling(); 
	    						 } catch (IndexOutOfBoundsException e) {
	    							actual = null; 
	    						 }
	    						 i++;
	    					 }
	    				 }
	    			 }
	    		 }
	    	 }
	    	 
	    	 procesoTerminado(nombres, resultados);
	    	 
	    	 super.onPostExecute(result);
	     }
	 }
}
