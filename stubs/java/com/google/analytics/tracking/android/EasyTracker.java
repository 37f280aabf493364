/*
 * Stand-in for Google Analytics' EasyTracker, which is not served here: it sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
	private static final EasyTracker instancia = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	public static EasyTracker getInstance() {
		return instancia;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	/**
	 * This does nothing here, while the library's EasyTracker starts tracking the activity's
	 * screen view and session.
	 */
	public void activityStart(Activity actividad) {
	}

	public void activityStop(Activity actividad) {
	}

	public void dispatch() {
	}
}
