/*
 * Holds what the share action sends as static fields: a subject, a body and an origin tag, each
 * empty until set. Screens such as the search screen overwrite them in onResume, so the values
 * follow whichever screen set them last. On resume, a posted runnable asks the tab host to show
 * its recorded selected tab again.
 */
package com.weltefen.controladores;

import android.os.Bundle;
import android.os.Handler;

import com.weltefen.utiles.Analytics;

public abstract class ActivityShareAbstract extends GoogleAnalyticsActivity {
	private static String shareCuerpo = "", shareAsunto = "", shareOrigen = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        
        // Reselects the tab shown before, once the tab host has told onTabChanged of this tab:
        // this activity resumes while the tab host is still selecting it.
        new Handler().post(new Runnable() {
        	public void run() {
        		ActivityTiempoAbstract.getYo().
        			mostrarPestana(ActivityTiempoAbstract.getYo().getSeleccionada());
        	}
        });
    }

	public static String getShareCuerpo() {
		return shareCuerpo;
	}

	public static void setShareCuerpo(String shareCuerpo) {
		ActivityShareAbstract.shareCuerpo = shareCuerpo;
	}

	public static String getShareAsunto() {
		return shareAsunto;
	}

	public static void setShareAsunto(String shareAsunto) {
		ActivityShareAbstract.shareAsunto = shareAsunto;
	}

	public static String getShareOrigen() {
		return shareOrigen;
	}

	public static void setShareOrigen(String shareOrigen) {
		ActivityShareAbstract.shareOrigen = shareOrigen;
	}
	
    @Override
    protected final String getAnalyticsName() {
    	return Analytics.PAGINA_SHARE;
    }
}
