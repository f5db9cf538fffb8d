/*
 * Stand-in for Google Mobile Ads' InterstitialAd. There is no ad network here: loadAd reports
 * onAdLoaded when an ad unit id is set and onAdFailedToLoad when it is not; isLoaded() is true
 * from a load until show(), which reports onAdOpened. As the ad SDK does, isLoaded() refuses to
 * answer off the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Looper;

public class InterstitialAd {

	private String mAdUnitId;
	private AdListener mAdListener = new AdListener() {};
	private boolean mLoaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest request) {
		mLoaded = mAdUnitId != null && !mAdUnitId.isEmpty();
		if (mLoaded) {
			mAdListener.onAdLoaded();
		} else {
			mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
		}
	}

	public boolean isLoaded() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("isLoaded must be called on the main UI thread.");
		}
		return mLoaded;
	}

	public void show() {
		if (mLoaded) {
			mLoaded = false;
			mAdListener.onAdOpened();
		}
	}
}
