/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which runs nowhere here: a plain
 * activity that may hold a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * This declares no abstract isRouteDisplayed, which the Maps library's MapActivity makes every
 * subclass implement.
 */
public abstract class MapActivity extends Activity {
}
