package com.weltefen.controladores;

import android.os.Bundle;

/**
 * Share texts are static, so the screen that was shown last decides what gets shared.
 */
public abstract class ActivityShareAbstract extends GoogleAnalyticsActivity {
	private static String shareCuerpo = "", shareAsunto = "", shareOrigen = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        
        // Reselects the current tab so the tab host stays in sync after this activity resumes.
        ActivityTiempoAbstract.getYo().
        	mostrarPestana(ActivityTiempoAbstract.getYo().getSeleccionada());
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
    	return "/share";
    }
}
