/*
 * Stand-in for Google Mobile Ads' AdView. There is no ad network here: loadAd reports
 * onAdLoaded when an ad unit id is set and onAdFailedToLoad when it is not; a loaded banner shows
 * a plain placeholder of its size.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	private static final String TAG = "AdView";

	private AdSize mAdSize = AdSize.BANNER;
	private String mAdUnitId;
	private AdListener mAdListener = new AdListener() {};

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest request) {
		if (mAdUnitId == null || mAdUnitId.isEmpty()) {
			mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			return;
		}
		setBackgroundColor(Color.rgb(0xff, 0xc1, 0x07));
		mAdListener.onAdLoaded();
	}

	public void pause() {
		Log.v(TAG, "pause");
	}

	public void resume() {
		Log.v(TAG, "resume");
	}

	public void destroy() {
		Log.v(TAG, "destroy");
		setBackground(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (mAdSize.width * density), (int) (mAdSize.height * density));
	}
}
