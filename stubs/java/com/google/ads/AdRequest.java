/*
 * Stand-in for AdMob (com.google.ads), which is not served here: a request that asks for nothing.
 */
package com.google.ads;

public class AdRequest {

	/**
	 * The device id is ignored here, while AdMob's AdRequest records it so that device gets test
	 * ads.
	 */
	public AdRequest addTestDevice(String dispositivo) {
		return this;
	}
}
