/*
 * Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads), which is not on this
 * machine. It is an empty view that can be inflated from a layout; loadAd() keeps the request
 * and shows nothing (so, like a banner with no ad, it takes no height), and no ad server is
 * contacted.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	AdRequest mAdRequest;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
	}

	public void loadAd(AdRequest adRequest) {
		mAdRequest = adRequest;
	}
}
