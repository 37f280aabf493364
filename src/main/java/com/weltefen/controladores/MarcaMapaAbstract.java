/*
 * Map overlay for one province's alerts. draw converts the province coordinates to microdegrees,
 * paints a marker coloured by risk with a count label below it, and stores the point it used.
 * onTap hit-tests against that stored point and opens a dialog with one block per alert, hiding
 * any section whose text is empty. Because punto starts null, taps are ignored until draw has
 * completed a non-shadow pass.
 */
package com.weltefen.controladores;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.weltefen.alertas.Alerta;
import com.weltefen.alertas.ProvinciaAlertas;

public abstract class MarcaMapaAbstract extends Overlay{

	/**
	 * Elementos del Layout donde se muestran los datos de cada alerta
	 * */
	private static final int layoutBloque = R.id.bloque;
	private static final int imagenNivel = R.id.nivel;
	
	private static final int textoFenomeno = R.id.fenomeno;
	private static final int textoFecha = R.id.fecha;
	
	private static final int layoutSeparadorFenomeno = R.id.separador_fenomeno;
	private static final int layoutBloqueFenomeno = R.id.bloque_fenomeno;
	
	private static final int textoAmbito = R.id.ambito;
	private static final int layoutSeparadorAmbito = R.id.separador_ambito;
	private static final int layoutBloqueAmbito = R.id.bloque_ambito;
	
	private static final int textoInicio = R.id.inicio;
	private static final int layoutSeparadorInicio = R.id.separador_inicio;
	private static final int layoutBloqueInicio = R.id.bloque_inicio;

	private static final int textoFin = R.id.fin;
	private static final int layoutSeparadorFin = R.id.separador_fin;
	private static final int layoutBloqueFin = R.id.bloque_fin;
	
	private static final int textoProbabilidad = R.id.probabilidad;
	private static final int layoutSeparadorProbabilidad = R.id.separador_probabilidad;
	private static final int layoutBloqueProbabilidad = R.id.bloque_probabilidad;
	
	private static final int textoComentarios = R.id.comentarios;
	private static final int layoutSeparadorComentarios = R.id.separador_comentarios;
	private static final int layoutBloqueComentarios = R.id.bloque_comentarios;
	
	/**
	 * Assigned only in the constructor through a private setter.
	 */
	private ProvinciaAlertas provincia;
	/**
	 * Null until the first non-shadow draw; onTap checks this before any hit test.
	 */
	private GeoPoint punto;
	
	public MarcaMapaAbstract(ProvinciaAlertas p){
		this.setProvincia(p);
		this.setPunto(null);
	}
	
	/**
	 * Only the non-shadow pass paints anything; on the shadow pass the method does nothing.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		ProvinciaAlertas p = this.getProvincia();

    	Projection projection = mapView.getProjection();
    	// Degrees scaled to integer microdegrees as GeoPoint expects, truncating the fraction: a
    	// latitude of 40.5 becomes 40500000.
    	final GeoPoint punto = new GeoPoint(Double.valueOf(p.getLatitud()*1E6).intValue(),Double.valueOf(p.getLongitud()*1E6).intValue());
    	if (shadow == false) {
    		this.setPunto(punto);
            Point puntoPantalla = new Point();
            projection.toPixels(punto, puntoPantalla);

			Bitmap bm;
			Paint pincel = new Paint();
   			// Risk 1, 2 and 3 each get their own bitmap and colour; any other value, including 0,
   			// falls through to the green riesgo_0 marker.
   			switch (p.getRiesgo()){
   			case 1:
   				bm = BitmapFactory.decodeResource(mapView.getResources(),R.drawable.riesgo_1);
   				pincel.setColor(Color.rgb(252, 223, 43));
   				break;
   			case 2:
   				bm = BitmapFactory.decodeResource(mapView.getResources(),R.drawable.riesgo_2);
   				pincel.setColor(Color.rgb(249, 116, 2));
   				break;
   			case 3:
   				bm = BitmapFactory.decodeResource(mapView.getResources(),R.drawable.riesgo_3);
   				pincel.setColor(Color.rgb(250, 2, 2));
   				break;
    			default :
    				bm = BitmapFactory.decodeResource(mapView.getResources(),R.drawable.riesgo_0);
    				pincel.setColor(Color.rgb(98, 212, 62));
    				break;
    			}
   			// Offsetting by half the bitmap size centres the marker on the projected point.
   			canvas.drawBitmap(bm, puntoPantalla.x - bm.getWidth()/2, puntoPantalla.y - bm.getHeight()/2, pincel);
   			// Half-width of the label box, parsed from a string resource, so a non-integer value
   			// throws NumberFormatException. With x = 30 the box spans 60 px, from 20 to 40 px
   			// below the point.
   			int x = Integer.parseInt(mapView.getResources().getString(R.string.alertas_marca_ancho));
   			canvas.drawRect(puntoPantalla.x-x,puntoPantalla.y+20, puntoPantalla.x + x, puntoPantalla.y+40, pincel);
   			pincel.setColor(Color.BLUE);
			// The text is drawn in blue at 5 px inside the box's left edge, with its baseline 35
			// px below the point.
			canvas.drawText(p.getContexto().getResources()
					.getQuantityString(R.plurals.cantidad_avisos, p.getCantidad(), p.getCantidad())
					,puntoPantalla.x-(x-5),puntoPantalla.y+35,pincel);
   		}
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		GeoPoint punto = this.getPunto();
		if (punto != null){
			Projection projection = mapView.getProjection();
			Point puntoTocado = new Point();
			projection.toPixels(p, puntoTocado);
	    	Point puntoPantalla = new Point();
			projection.toPixels(punto, puntoPantalla);
			// A tap counts if it lands within 40 px on both axes, an 80 by 80 px square: a tap at
			// (110, 95) against a marker at (100, 100) hits.
			if (Math.abs(puntoTocado.x - puntoPantalla.x)<40 && Math.abs(puntoTocado.y - puntoPantalla.y)<40){
		    	ProvinciaAlertas provincia = this.getProvincia();
		    	// A missing province leaves the tap unconsumed, so other overlays still get it.
		    	if (provincia == null)
		    		return false;

		    	int cantidad = provincia.getCantidad();
				Resources res = provincia.getContexto().getResources();
				// The plural form follows the alert count, and the count and province name fill
				// the title.
				String texto = res.getQuantityString(R.plurals.cantidad_alertas, cantidad, cantidad, provincia.getNombre());
				final Dialog dialog = new Dialog(provincia.getContexto());
				dialog.setContentView(this.getLayoutAlertas());
				dialog.setTitle(texto);
				
				LinearLayout fondo = (LinearLayout) dialog.findViewById(layoutBloque);
				// Walks indices up to the reported count, silently skipping any null alert, so the
				// dialog may show fewer blocks than the title states.
				for (int i = 0; i<cantidad ; i++){
					Alerta a = provincia.getAlerta(i);
					if (a != null){
						LayoutInflater inflater = (LayoutInflater) provincia.getContexto().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						LinearLayout bloque = (LinearLayout) inflater.inflate(this.getLayoutAlertaBloque(), null);
						
						ImageView imagen = (ImageView)bloque.findViewById(imagenNivel);
						imagen.setImageLevel(a.getRiesgo());
						
						// Each optional field follows one pattern: empty text hides both its
						// separator and its block. The text must not be null, since length() is
						// called on it.
						texto = a.getFenomeno();
						if (!(texto.length()>0)){
							LinearLayout temp = (LinearLayout)bloque.findViewById(layoutSeparadorFenomeno);
							temp.setVisibility(View.GONE);
							temp = (LinearLayout)bloque.findViewById(layoutBloqueFenomeno);
							temp.setVisibility(View.GONE);
						} else {
							TextView desc = (TextView)bloque.findViewById(textoFenomeno);
							desc.setText(texto);	
						}
						
						TextView desc = (TextView)bloque.findViewById(textoFecha);
						// Cuts the update string at fixed positions: characters 8–9 as day, 5–6 as
						// month, 0–3 as year and everything from 11 on as time. A shorter string
						// throws StringIndexOutOfBoundsException.
						desc.setText(String.format(res.getString(R.string.alertas_fecha)
								, a.getActualizacion().substring(8, 10)
								, a.getActualizacion().substring(5, 7)
								, a.getActualizacion().substring(0, 4)
								, a.getActualizacion().substring(11)
						));
						
						texto = a.getAmbito();
						if (!(texto.length()>0)){
							LinearLayout temp = (LinearLayout)bloque.findViewById(layoutSeparadorAmbito);
							temp.setVisibility(View.GONE);
							temp = (LinearLayout)bloque.findViewById(layoutBloqueAmbito);
							temp.setVisibility(View.GONE);
						}else {
							desc = (TextView)bloque.findViewById(textoAmbito);
							desc.setText(texto);
						}
						
						texto = a.getInicio();
						if (!(texto.length()>0)){
							LinearLayout temp = (LinearLayout)bloque.findViewById(layoutSeparadorInicio);
							temp.setVisibility(View.GONE);
							temp = (LinearLayout)bloque.findViewById(layoutBloqueInicio);
							temp.setVisibility(View.GONE);
						}else {
							desc = (TextView)bloque.findViewById(textoInicio);
							desc.setText(texto);
						}
						
						texto = a.getFin();
						if (!(texto.length()>0)){
							LinearLayout temp = (LinearLayout)bloque.findViewById(layoutSeparadorFin);
							temp.setVisibility(View.GONE);
							temp = (LinearLayout)bloque.findViewById(layoutBloqueFin);
							temp.setVisibility(View.GONE);
						}else {
							desc = (TextView)bloque.findViewById(textoFin);
							desc.setText(texto);
						}
						
						texto = a.getProbabilidad();
						if (!(texto.length()>0)){
							LinearLayout temp = (LinearLayout)bloque.findViewById(layoutSeparadorProbabilidad);
							temp.setVisibility(View.GONE);
							temp = (LinearLayout)bloque.findViewById(layoutBloqueProbabilidad);
							temp.setVisibility(View.GONE);
						}else {
							desc = (TextView)bloque.findViewById(textoProbabilidad);
							desc.setText(texto);
						}
						
						texto = a.getComentario();
						if (!(texto.length()>0)){
							LinearLayout temp = (LinearLayout)bloque.findViewById(layoutSeparadorComentarios);
							temp.setVisibility(View.GONE);
							temp = (LinearLayout)bloque.findViewById(layoutBloqueComentarios);
							temp.setVisibility(View.GONE);
						} else {
							desc = (TextView)bloque.findViewById(textoComentarios);
							desc.setText(texto);
						}

						// Blocks are appended in alert index order.
						fondo.addView(bloque);
					}
				}
				dialog.show();
				// Returning true consumes the tap; every other path returns false so the tap keeps
				// propagating.
				return true;
			}
		}
		return false;
	}
	

	public final ProvinciaAlertas getProvincia() {
		return this.provincia;
	}


	private void setProvincia(ProvinciaAlertas provincia) {
		this.provincia = provincia;
	}


	public final GeoPoint getPunto() {
		return punto;
	}


	private void setPunto(GeoPoint punto) {
		this.punto = punto;
	}
	
	/**
	 * Final, so every subclass uses the same dialog and block layouts.
	 */
	public final int getLayoutAlertas(){
		return R.layout.alerta_dialogo;
	}
	
	public final int getLayoutAlertaBloque(){
		return R.layout.alerta_bloque;
	}

}
