/*
 * Stand-in for the Google Analytics tracker, which is not served here: it sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instancia = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return instancia;
	}

	public void startNewSession(String codigo, int periodo, Context contexto) {
	}

	public void stopSession() {
	}

	public boolean dispatch() {
		return false;
	}

	public boolean setCustomVar(int indice, String nombre, String valor, int ambito) {
		return true;
	}

	/**
	 * This records nothing, unlike the library, which queues a page view for the next dispatch.
	 */
	public void trackPageView(String pagina) {
	}
}
