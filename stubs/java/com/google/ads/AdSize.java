/*
 * Stand-in for AdMob (com.google.ads), which is not served here: banner sizes.
 */
package com.google.ads;

public final class AdSize {
	/**
	 * This is always 50 dp high here, while AdMob's smart banner is 32, 50 or 90 dp high depending
	 * on the screen height.
	 */
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int alto;

	private AdSize(int alto) {
		this.alto = alto;
	}
}
