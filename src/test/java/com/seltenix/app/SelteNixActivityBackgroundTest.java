/*
 * Checks that the waiting push-ad dialog shows on resume only when the app's process was reported
 * in the background. Before each pause, stop, restart and resume cycle, the test sets the
 * importance that the ActivityManager reports for the process.
 */
package com.seltenix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.content.Context;

import com.seltenix.Host;
import com.seltenix.stub.AdServer;
import com.seltenix.tool.SelteNixAdPush;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SelteNixActivityBackgroundTest {

	@Test
	public void returnFromTheBackgroundShowsTheWaitingPushAd() throws Exception {
		try (AdServer server = new AdServer()) {
			ActivityController<SelteNixActivity> controller = Robolectric.buildActivity(SelteNixActivity.class).setup();
			Dialog dialog = Host.dialog(SelteNixAdPush.class);
			// Waits until the push machine holds a page ready to display.
			assertTrue(Host.pushWaiting());

			// covered by another activity of the app: still in the foreground
			inForeground(controller.get(), true);
			controller.pause().stop().restart().resume();
			// With foreground importance, the resume leaves the dialog hidden.
			assertFalse(dialog.isShowing());

			inForeground(controller.get(), false);
			controller.pause().stop().restart().resume();
			// With cached importance, the same cycle counts as a return from the background and
			// shows the dialog.
			assertTrue(dialog.isShowing());
		}
	}

	/**
	 * Replaces the running-process list with this app's single process, at foreground or cached
	 * importance.
	 */
	private static void inForeground(Context context, boolean foreground) {
		RunningAppProcessInfo process = new RunningAppProcessInfo(context.getPackageName(), android.os.Process.myPid(), null);
		process.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
	}
}
