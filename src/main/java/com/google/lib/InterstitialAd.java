package com.google.lib;

import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.seltenix.tool.SelteNixAdPush;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Full-screen ad created on the main thread, following the same post-to-main pattern as BannerAd.
 */
public class InterstitialAd extends AdListener {
	
	private final static String TAG = "InterstitialAd";

	private final static String sAdUnitId = Cocos2dxHelper.getMetaValue("com.google.ads.InterstitialAdUnitId");

	private AdRequest mAdRequest;

	private com.google.android.gms.ads.InterstitialAd mInterstitialAd;

	private Handler mHandler;

	/**
	 * Set by the ad's events on the main thread, so isLoaded() can be answered on any thread.
	 */
	private volatile boolean mLoaded;

	public InterstitialAd() {
		super();
		mAdRequest = new AdRequest.Builder().build();

		int sdkVersion = Cocos2dxHelper.getAndroidSDKVersion();
		if(sdkVersion <= 8) {
			Log.e(TAG, "sdkVersion is " + sdkVersion);
			return;
		}

		mActivity = new WeakReference<Cocos2dxActivity>(Cocos2dxHelper.getActivity());
		final Cocos2dxActivity theActivity = mActivity.get();
		if(theActivity == null) return;

		mHandler = new Handler(theActivity.getMainLooper());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "init");
				mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(theActivity);
				mInterstitialAd.setAdUnitId(sAdUnitId);
				mInterstitialAd.setAdListener(InterstitialAd.this);
			}
		});
	}

	public void load() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "load");
				mInterstitialAd.loadAd(mAdRequest);
			}
		});
	}

	/**
	 * When no ad is ready, a push ad is shown instead, so play() always displays something.
	 */
	public void play() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "play");
				// Readiness is checked when the runnable runs, not when play() is called.
				if(true == mInterstitialAd.isLoaded()) {
					Log.v(TAG, "show");
					mInterstitialAd.show();
				}else {
					// push
					SelteNixAdPush.display();
				}
			}
		});
	}
	
	@Override
	public void onAdLoaded() {
		mLoaded = true;
		super.onAdLoaded();
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		mLoaded = false;
		super.onAdFailedToLoad(errorCode);
	}

	@Override
	public void onAdOpened() {
		mLoaded = false;
		super.onAdOpened();
	}

	/**
	 * Native code calls this from its own thread, and before the posted init may have run; the ad
	 * itself may only be asked on the main thread, so this answers from its events.
	 */
	public boolean isLoaded() {
		return mLoaded;
	}
}
