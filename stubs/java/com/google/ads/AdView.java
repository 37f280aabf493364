/*
 * Stand-in for AdMob (com.google.ads), which is not served here: a plain empty banner of the
 * banner's height that loads nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {

	public AdView(Activity actividad, AdSize tamano, String id) {
		super(actividad);
		setMinimumHeight((int) (tamano.alto * actividad.getResources().getDisplayMetrics().density));
		setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * This requests nothing and shows no ad, unlike AdMob's AdView, which fetches one for the
	 * request.
	 */
	public void loadAd(AdRequest peticion) {
	}

	public void destroy() {
	}
}
