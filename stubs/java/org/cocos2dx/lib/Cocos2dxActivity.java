/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not in this repository).
 * It keeps the running activity for getContext() and Cocos2dxHelper, shows the view that
 * onCreateGLSurfaceView() gives, and runs "GL thread" work on the main looper, as there is no GL
 * thread here.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

public abstract class Cocos2dxActivity extends Activity {

	private static Cocos2dxActivity sContext;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		setContentView(onCreateGLSurfaceView());
	}

	public abstract Cocos2dxGLSurfaceView onCreateGLSurfaceView();

	public void runOnGLThread(Runnable runnable) {
		new Handler(getMainLooper()).post(runnable);
	}
}
