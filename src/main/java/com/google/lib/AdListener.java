/*
 * Forwards Google Mobile Ads lifecycle events to native code. Each callback first checks that
 * setListener has registered a nonzero native handle and that the activity is still reachable. It
 * then posts a task to the Cocos2d-x GL thread, which passes the handle to the matching static
 * native method, along with the error code for load failures. mActivity is shared with subclasses,
 * which must assign it before any event arrives.
 */
package com.google.lib;

import android.util.Log;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AdListener extends com.google.android.gms.ads.AdListener {

	private final static String TAG = "AdListener";

	/**
	 * Weak, so a listener held by the ad SDK does not keep the activity alive; once it is cleared,
	 * callbacks return without notifying native code.
	 */
	protected WeakReference<Cocos2dxActivity> mActivity;

	/**
	 * Opaque handle passed back unchanged to every native method; 0 means none is registered, and
	 * events are then dropped.
	 */
	private int mNativeCallback;

	public AdListener() {
		mNativeCallback = 0;
	}

	public void setListener(int callback) {
		Log.v(TAG, "setListener callback : " + callback);
		mNativeCallback = callback;
	}
	
	@Override
    public void onAdLoaded() {
		if(mNativeCallback == 0) return;
		Cocos2dxActivity theActivity = mActivity.get();
		if(theActivity == null) return; 
		// The task reads mNativeCallback when it runs on the GL thread, not when it is posted, so
		// a setListener call in between redirects this event.
		theActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "onAdLoaded");
				nativeOnAdLoaded(mNativeCallback);
			}
        });
    }

	@Override
    public void onAdFailedToLoad(final int errorCode) {
		if(mNativeCallback == 0) return;
		Cocos2dxActivity theActivity = mActivity.get();
		if(theActivity == null) return;
		theActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "onAdFailedToLoad errorCode : " + errorCode);
				nativeOnAdFailedToLoad(mNativeCallback, errorCode);
			}
        });
    }

	@Override
	public void onAdOpened() {
		if(mNativeCallback == 0) return;
		Cocos2dxActivity theActivity = mActivity.get();
		if(theActivity == null) return;
		theActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "onAdOpened");
				nativeOnAdOpened(mNativeCallback);
			}
        });
	}

    @Override
    public void onAdClosed() {
    	if(mNativeCallback == 0) return;
    	Cocos2dxActivity theActivity = mActivity.get();
		if(theActivity == null) return;
		theActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "onAdClosed");
				nativeOnAdClosed(mNativeCallback);
			}
        });
    }

    @Override
    public void onAdLeftApplication() {
    	if(mNativeCallback == 0) return;
    	Cocos2dxActivity theActivity = mActivity.get();
		if(theActivity == null) return;
		theActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "onAdLeftApplication");
				nativeOnAdLeftApplication(mNativeCallback);
			}
        });
    }

    //callback
    private static native void nativeOnAdLoaded(int callback);
    private static native void nativeOnAdFailedToLoad(int callback, int errorCode);
    private static native void nativeOnAdOpened(int callback);
    private static native void nativeOnAdClosed(int callback);
    private static native void nativeOnAdLeftApplication(int callback);
}
