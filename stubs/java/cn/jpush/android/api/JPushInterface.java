/*
 * Stand-in for JPush's JPushInterface (no registry serves JPush): there is no push service here,
 * so the activity's resume and pause reach nothing.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
