/*
 * Follows one push-ad cycle from the activity's start. It checks the page and link stored under
 * PageId and LinkUrl, that display shows the dialog and reports once, and that Open launches the
 * link and reports a click. It also checks that Close returns the machine to request and that
 * pausing the activity stops the state machine's ticks.
 */
package com.seltenix.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.seltenix.Host;
import com.seltenix.app.SelteNixActivity;
import com.seltenix.lib.R;
import com.seltenix.stub.AdServer;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SelteNixAdPushTest {

	@Test
	public void pushAdCycleFromTheActivitysStart() throws Exception {
		try (AdServer server = new AdServer()) {
			ActivityController<SelteNixActivity> controller = Robolectric.buildActivity(SelteNixActivity.class).setup();
			Dialog dialog = Host.dialog(SelteNixAdPush.class);

			// replace -> applied -> respone -> the page loads -> display -> waiting
			assertTrue(Host.pushWaiting());
			String pageId = Cocos2dxHelper.getStringForKey("PageId", null);
			String link = Cocos2dxHelper.getStringForKey("LinkUrl", null);
			// The link has the form host.adpush.example:8001/link/pageId, which ties it to the
			// stored page.
			assertTrue(link.endsWith(".adpush.example:8001/link/" + pageId));
			assertFalse(dialog.isShowing());

			SelteNixAdPush.display();
			// The dialog is showing before any looper run, because display is called here on the
			// main thread.
			assertTrue(dialog.isShowing());
			assertTrue(Host.run(30000, () -> server.displays.getOrDefault(pageId, 0) == 1));

			dialog.findViewById(R.id.seltenix_publisher_open).performClick();
			Intent browser = shadowOf(controller.get()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(link, browser.getDataString());
			assertTrue(Host.run(30000, () -> server.clicks.getOrDefault(pageId, 0) == 1));

			// Close goes back to request, and a later tick asks the server again
			dialog.findViewById(R.id.seltenix_publisher_close).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
			// Clearing the log lets the next check see only a fresh request.
			ShadowLog.clear();
			assertTrue(Host.run(3000, () -> Host.logged("SelteNixAdPush", "notifyRequest")));

			controller.pause();
			ShadowLog.clear();
			Host.run(10000, () -> false);
			// Ten paused seconds with no StatsMachine line show that ticks stop while the activity
			// is paused.
			assertFalse(Host.logged("SelteNixAdPush", "StatsMachine"));
		}
	}
}
