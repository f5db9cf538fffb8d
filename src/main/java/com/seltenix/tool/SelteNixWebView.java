/*
 * Opens a url in whatever app handles a view intent, starting it from the cocos2d-x activity's
 * context.
 */
package com.seltenix.tool;

import android.content.Intent;
import android.net.Uri;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SelteNixWebView {

	/**
	 * Opens the url in the device's browser.
	 */
	public static void openLocalBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Cocos2dxActivity.getContext().startActivity(intent);
	}
}
