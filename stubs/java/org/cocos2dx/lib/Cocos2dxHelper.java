/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper: the running activity, the SDK version, the
 * application's meta-data, and key/value strings kept in SharedPreferences so they survive a
 * restart.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Every method but getAndroidSDKVersion reads the activity that Cocos2dxActivity.onCreate stored,
 * so it must be created first; before that, getActivity gives null.
 */
public class Cocos2dxHelper {

	private static final String PREFS_NAME = "Cocos2dxPrefsFile";

	public static Cocos2dxActivity getActivity() {
		return (Cocos2dxActivity) Cocos2dxActivity.getContext();
	}

	public static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getMetaValue(String name) {
		Context context = getActivity();
		try {
			Bundle metaData = context.getPackageManager()
				.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return metaData == null ? null : metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getStringForKey(String key, String defaultValue) {
		return preferences().getString(key, defaultValue);
	}

	public static void setStringForKey(String key, String value) {
		preferences().edit().putString(key, value).apply();
	}

	private static SharedPreferences preferences() {
		return getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
