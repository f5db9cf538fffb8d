/*
 * Wraps a banner AdView so its callers never touch views directly. Every public method posts its
 * work to a Handler on the activity's main looper, so view work runs on the UI thread in call
 * order. The constructor posts creation of a full-window AbsoluteLayout holding a hidden AdView,
 * with this object as its listener. Later load, show, hide, setPosition, resume, pause and destroy
 * calls queue behind that init. Ad events reach native code through the AdListener base.
 */
package com.google.lib;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class BannerAd extends AdListener {

	private final static String TAG = "BannerAd";

	/**
	 * Read once at class load from manifest metadata. An ad unit serves one format, so InterstitialAd
	 * reads its own key.
	 */
	private final static String sAdUnitId = Cocos2dxHelper.getMetaValue("com.google.ads.AdUnitId");

	private AdRequest mAdRequest;

	private AdView mAdView;

	private AbsoluteLayout mContainer;

	private Handler mHandler;

	public BannerAd() {
		// Built before the version check; every load call reuses this one request.
		mAdRequest = new AdRequest.Builder().build();

		int sdkVersion = Cocos2dxHelper.getAndroidSDKVersion();
		// On API level 8 or lower the constructor stops here, leaving mActivity, mHandler and the
		// views unset.
		if(sdkVersion <= 8) {
			Log.e(TAG, "sdkVersion is " + sdkVersion);
			return;
		}

		mActivity = new WeakReference<Cocos2dxActivity>(Cocos2dxHelper.getActivity());
		final Cocos2dxActivity theActivity = mActivity.get();
		if(theActivity == null) return;

		// Posts run in order on the UI thread, so a load or show called right after construction
		// still runs after the view init below.
		mHandler = new Handler(theActivity.getMainLooper());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "init");
				// Create the container.
				mContainer = new AbsoluteLayout(theActivity);
				// The container covers the whole window above existing content, which lets
				// setPosition place the banner by absolute pixel offsets.
				theActivity.addContentView(mContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				mAdView = new AdView(theActivity);
				mAdView.setAdSize(AdSize.BANNER);
				mAdView.setAdUnitId(sAdUnitId);
				// Starts hidden and stays GONE after loading until show is called.
				mAdView.setVisibility(View.GONE);
				mAdView.setAdListener(BannerAd.this);
				mContainer.addView(mAdView);
			}
		});
	}

	public void load() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "loadAd");
				mAdView.loadAd(mAdRequest);
			}
		});
	}

	public void show() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "show");
				mAdView.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hide() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "hide");
				mAdView.setVisibility(View.GONE);
			}
		});
	}

	public void setPosition(final int left, final int top) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "setPosition(" + left + "," + top + ")");
				// addView without params gave the view AbsoluteLayout's default params, so the
				// cast holds. For example, setPosition(0, 50) puts the banner's top-left corner 50
				// pixels below the container's top.
				AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)mAdView.getLayoutParams();
				params.x = left;
				params.y = top;
				mAdView.setLayoutParams(params);
			}
		});
	}

	public void resume() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "resume");
				mAdView.resume();
			}
		});
	}

	public void pause() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "pause");
				mAdView.pause();
			}
		});
	}

	public void destroy() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "destroy");
				mAdView.destroy();
			}
		});

	}
}
