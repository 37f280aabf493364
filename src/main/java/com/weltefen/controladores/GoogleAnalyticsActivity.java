/*
 * Base activity that ties analytics to the lifecycle. onCreate starts it with the tracking id and
 * on/off flag read from resources, after super.onCreate. onStart and onStop start and stop
 * EasyTracker on API level 7 (ECLAIR_MR1) and above. onResume records a page named by the
 * subclass, and onDestroy closes the session.
 */
package com.weltefen.controladores;

import android.os.Build;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.weltefen.utiles.Analytics;

public abstract class GoogleAnalyticsActivity extends BetterActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.inicializar(this.getApplication()
				,this.recursos.getString(R.string.ga_trackingId)
				,this.recursos.getBoolean(R.bool.ga_utilizar));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1){
			EasyTracker.getInstance().activityStart(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        Analytics.trackPagina(this.getAnalyticsName());
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1){
			// Queued hits are dispatched before the activity is reported as stopped.
			EasyTracker.getInstance().dispatch();
			EasyTracker.getInstance().activityStop(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Analytics.cerrarSesion();
	}
	
	/**
	 * Called on every resume; the returned name is what appears as the tracked page.
	 */
	protected abstract String getAnalyticsName();

}
