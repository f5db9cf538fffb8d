package com.seltenix.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seltenix.Host;
import com.seltenix.app.SelteNixActivity;
import com.seltenix.lib.R;
import com.seltenix.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SelteNixPublisherTest {

	private static final String TAG = "SelteNixPublisher";

	@Test
	public void publisherCycleAsTheGameStartsIt() throws Exception {
		try (AdServer server = new AdServer()) {
			SelteNixActivity activity = Robolectric.buildActivity(SelteNixActivity.class).setup().get();
			ShadowActivity shadowActivity = shadowOf(activity);
			SelteNixPublisher.start();
			Dialog dialog = Host.dialog(SelteNixPublisher.class);
			WebView page = Host.page(SelteNixPublisher.class);

			// request -> respone -> apps/<pageid> loads -> waiting
			assertTrue(Host.run(30000, () -> Host.logged(TAG, "[enterNextState] : 3"), page));
			assertTrue(Host.logged(TAG, "[onPageFinished] http://pub0.publisher.example:8001/apps/1001 isReceivedError : false"));

			// a link followed inside the page finishes a load too: the machine stays WAITING
			page.loadUrl(activity.getString(R.string.seltenix_publisher_url0) + "apps/1002");
			Host.render(page);

			// the game calls display() twice from its own thread: one dialog, one display reported
			Thread game = new Thread(() -> {
				SelteNixPublisher.display();
				SelteNixPublisher.display();
			});
			game.start();
			game.join();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(dialog.isShowing());
			assertTrue(Host.run(30000, () -> server.displays.getOrDefault("1001", 0) == 1));

			// the next request and respone go on, then the machine pauses while the dialog shows
			ShadowLog.clear();
			assertTrue(Host.run(30000, () -> Host.logged(TAG, "sendRespone"), page));
			Host.run(1000, () -> false, page);
			assertEquals(1, (int) server.displays.get("1001"));
			assertFalse(Host.logged(TAG, "[startLoading] LoadingUrl : 1002"));

			dialog.findViewById(R.id.seltenix_publisher_open).performClick();
			assertEquals(AdServer.downloadUrl("1001"), shadowActivity.getNextStartedActivity().getDataString());
			assertTrue(Host.run(30000, () -> server.clicks.getOrDefault("1001", 0) == 1));

			// Close resumes the machine: the next page loads
			ShadowLog.clear();
			dialog.findViewById(R.id.seltenix_publisher_close).performClick();
			assertTrue(Host.run(30000, () -> Host.logged(TAG, "[enterNextState] : 3"), page));
			assertTrue(Host.logged(TAG, "[onPageFinished] http://pub0.publisher.example:8001/apps/1002"));

			// links inside the page: under a base URL they stay, others go to the browser
			WebViewClient client = shadowOf(page).getWebViewClient();
			assertFalse(client.shouldOverrideUrlLoading(page, activity.getString(R.string.seltenix_publisher_url2) + "apps/1001"));
			assertTrue(client.shouldOverrideUrlLoading(page, "http://news.example/today"));
			assertEquals("http://news.example/today", shadowActivity.getNextStartedActivity().getDataString());
			assertTrue(client.shouldOverrideUrlLoading(page, AdServer.downloadUrl("1002")));
			assertTrue(Host.run(30000, () -> server.clicks.getOrDefault("1002", 0) == 1));
		}
	}
}
