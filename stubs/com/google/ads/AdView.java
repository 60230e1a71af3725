/*
 * Stand-in for the AdMob banner, an ad service that is not rebuilt here. It asks nothing of any
 * network and shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

/** A plain grey view of the banner's size, which the layout places, shows and hides. */
public class AdView extends View {
	private final AdSize size;

	/**
	 * adUnitId is dropped here, while the real AdView uses it to name the ads it requests.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.size = size;
		setBackgroundColor(Color.GRAY);
	}

	/** Nothing is fetched: the banner keeps its plain face. */
	public void loadAd(AdRequest request) {
	}

	/** Nothing was fetched, so there is nothing to release. */
	public void destroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (size.width * density), (int) (size.height * density));
	}
}
