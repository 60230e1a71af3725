/*
 * Stand-in for the AdMob banner, an ad service that is not rebuilt here. It asks nothing of any
 * network and shows no ad.
 */
package com.google.ads;

public class AdSize {
	/** The standard 320x50 banner. */
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
