/*
 * Cocos2d-x game activity that wires push messaging and SelteNixAdPush into the lifecycle.
 * onCreate initialises SelteNixAdPush. onResume forwards to JPush and SelteNixAdPush, shows a
 * dialog for a push message carried in the launch intent, and calls SelteNixAdPush.display when
 * the app returns from the background. It detects that return through isActive, which onStop
 * clears via isAppOnForeground. The back key asks for confirmation before finishing and killing
 * the process. getOpenUDID returns SelteNixOpenUDID's value for this package.
 */
package com.seltenix.app;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import cn.jpush.android.api.JPushInterface;

import com.seltenix.lib.R;
import com.seltenix.lib.SelteNixAppInfo;
import com.seltenix.lib.SelteNixOpenUDID;
import com.seltenix.tool.SelteNixAdPush;
import com.seltenix.tool.SelteNixWebView;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class SelteNixActivity extends org.cocos2dx.lib.Cocos2dxActivity {

	private static final String TAG = org.cocos2dx.lib.Cocos2dxActivity.class.getSimpleName();

	protected SelteNixAppInfo mAppInfo = new SelteNixAppInfo(this);

	static {
		// Loads the native library when the class initialises, before any instance or onCreate
		// exists.
		System.loadLibrary("seltenix");
	}

	/**
	 * uuids of push intents already handled; the list only grows, and a recreated activity starts
	 * with an empty one.
	 */
	private List<String> mUuidArray = new ArrayList<String>();
	
	/**
	 * onResume calls SelteNixAdPush.display only when this flips from false to true. That happens
	 * at launch and on return from background, not when a dialog or another activity in the same
	 * process covered this one.
	 */
	private boolean isActive = false;

	/**
	 * 初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SelteNixAdPush.init();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!isAppOnForeground()) {
			isActive = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		JPushInterface.onResume(this);
		SelteNixAdPush.onResume();

		// getIntent returns the same intent on every resume; the uuid check keeps its dialog from
		// reappearing.
		processNotification();
		
		if(!isActive) {
			isActive = true;
			SelteNixAdPush.display();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		SelteNixAdPush.onPause();
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateGLSurfaceView() {
		return new LuaGLSurfaceView(this);
	}

	/**
	 * back键
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first down event of a back press opens the dialog; repeats and other keys go to
		// super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setIcon(mAppInfo.getAppIcon());
		    builder.setTitle(mAppInfo.getAppName());
		    builder.setMessage(getString(R.string.seltenix_prompt));
		    builder.setNegativeButton(getString(R.string.seltenix_cancel), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        }
		    });
		    builder.setPositiveButton(getString(R.string.seltenix_query), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	SelteNixActivity.this.finish();
					// Killing the process right after finish ends native code with it, without
					// waiting for the remaining lifecycle callbacks.
					android.os.Process.killProcess(android.os.Process.myPid());
		        }
		    });
		    builder.show();
		    return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	private void processNotification() {
		/**
		 * 通知处理
		 */
		Intent intent = getIntent();
		
		// 去重
		String uuid = intent.getStringExtra("uuid");
		// A null uuid is recorded too. So after the first intent without a uuid, every later one
		// without a uuid returns here, before the extras are read.
		if(-1 != mUuidArray.indexOf(uuid)) {
			Log.v("Error", "uuid : " + uuid + "is processed.");
			return;
		}
		mUuidArray.add(uuid);
		
		final String url = intent.getStringExtra("url");
		final String title = intent.getStringExtra("title");
		final String message = intent.getStringExtra("message");
		Log.v("PushMessage", "url : " + url + ", title : " + title + ", message : " + message);

		// All three extras are required; an intent without them, such as a plain launch, shows
		// nothing.
		if (url == null || title == null || message == null) {
			return;
		} else {
			new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("No, Thankyou", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).setNegativeButton("Go", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!url.startsWith("http://") && !url.startsWith("https://")) {
							SelteNixWebView.openLocalBrowser("http://" + url);
						} else {
							SelteNixWebView.openLocalBrowser(url);
						}
					}
				}).create().show();
		}
	}

	/**
	 * 应用是否在前台
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		// Foreground means a process named exactly after the package with IMPORTANCE_FOREGROUND; a
		// null process list counts as background.
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	public static String getOpenUDID() {
		// Syncs SelteNixOpenUDID with the static Cocos2d-x context on every call, before reading
		// the value stored for this package name.
		SelteNixOpenUDID.syncContext(SelteNixActivity.getContext(), SelteNixActivity.getContext().getPackageName());
		return SelteNixOpenUDID.getCorpUDID(SelteNixActivity.getContext().getPackageName());
	}
}
