/*
 * Stand-in for Google Analytics' tracker, which is not served here: it sends nothing.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	/**
	 * This records nothing, unlike the library's tracker, which sends a screen view hit.
	 */
	public void trackView(String vista) {
	}
}
