/*
 * Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads), which is not on this
 * machine: an empty view that shows no ad, takes no height and contacts no ad server.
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
