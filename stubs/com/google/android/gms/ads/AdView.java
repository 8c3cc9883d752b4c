/*
 * Stand-in for Google Mobile Ads' AdView (see AdRequest.java): an empty banner slot in the layout.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Does nothing, where the library's view fetches an ad.
	 */
	public void loadAd(AdRequest request) {
	}
}
