/*
 * Starts the activity with push-ad keys already stored in the Cocos2dx preferences. It checks that
 * the stored page shows without a new request or url change, and that its display report is sent
 * again and again until the server accepts it, then counted exactly once.
 */
package com.seltenix.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import com.seltenix.Host;
import com.seltenix.app.SelteNixActivity;
import com.seltenix.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelteNixAdPushRestartTest {

	@Test
	public void storedPageShowsAtOnceAndItsDisplayIsResentUntilTaken() throws Exception {
		try (AdServer server = new AdServer()) {
			// what an earlier run stored, for a page that the server has since withdrawn
			String push = "http://beta.adpush.example:8001/push";
			RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("PushUrl", push).putString("LoadUrl", push + "/page/1003")
				.putString("LinkUrl", push + "/link/1003").putString("PageId", "1003").commit();
			Robolectric.buildActivity(SelteNixActivity.class).setup();
			Dialog dialog = Host.dialog(SelteNixAdPush.class);

			// The dialog shows within 10 s from the stored keys alone.
			assertTrue(Host.run(10000, dialog::isShowing, Host.page(SelteNixAdPush.class)));
			assertFalse(Host.logged("SelteNixAdPush", "notifyRequest"));
			assertFalse(Host.logged("SelteNixAdPush", "notifyChangeUrl"));

			// the server answers the display with a non-zero result until it holds the page again
			assertTrue(Host.run(30000, () -> Host.logged("SelteNixAdPush", "addupDisplay onSuccess")));
			server.pages.add("1003");
			// Once the server holds the page, the next resend counts as one display.
			assertTrue(Host.run(30000, () -> server.displays.getOrDefault("1003", 0) == 1));
			Host.run(6000, () -> false);
			// Six more seconds pass without a further count, so resending stops once a display is
			// accepted.
			assertEquals(1, (int) server.displays.get("1003"));
		}
	}
}
