/*
 * Stand-in for Google Mobile Ads' InterstitialAd. There is no ad network here: loadAd reports
 * onAdLoaded when an ad unit id is set and onAdFailedToLoad when it is not; isLoaded() is true
 * from a load until show(), which reports onAdOpened.
 */
package com.google.android.gms.ads;

import android.content.Context;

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
		return mLoaded;
	}

	public void show() {
		if (mLoaded) {
			mLoaded = false;
			mAdListener.onAdOpened();
		}
	}
}
