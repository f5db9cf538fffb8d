/*
 * Checks SelteNixPublisher's recovery rules. While no server answers, its base url turns through
 * pub0, pub1, pub2 and back to pub0. A page that fails to load is retried under the next base url,
 * and a non-zero request result sends the request again.
 */
package com.seltenix.tool;

import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.seltenix.Host;
import com.seltenix.app.SelteNixActivity;
import com.seltenix.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SelteNixPublisherRulesTest {

	private static final String TAG = "SelteNixPublisher";

	@Test
	public void unreachableServerTurnsTheBaseUrl() {
		Robolectric.buildActivity(SelteNixActivity.class).setup();
		SelteNixPublisher.start();

		// Four steps make the turn wrap from pub2 back to pub0, and clearing the log after each
		// step makes pub0 count only when it is logged again.
		for (String next : new String[] { "pub0", "pub1", "pub2", "pub0" }) {
			assertTrue(next, Host.run(30000, () -> Host.logged(TAG, "Url : http://" + next + ".publisher.example:8001/")));
			ShadowLog.clear();
		}
	}

	@Test
	public void failedPageMovesToTheNextBaseUrlAndItsPageLoads() throws Exception {
		Robolectric.buildActivity(SelteNixActivity.class).setup();
		AdServer server = new AdServer();
		SelteNixPublisher.start();
		WebView page = Host.page(SelteNixPublisher.class);
		assertTrue(Host.run(30000, () -> Host.logged(TAG, "[startLoading] LoadingUrl : 1001")));

		// the page can't be had: the load moves on to the next base URL, where it can
		server.close();
		// With the server closed, this render raises onReceivedError; the next render, with the
		// server back, finishes the page under pub1.
		Host.render(page);
		server = new AdServer();
		Host.render(page);
		server.close();
		assertTrue(Host.logged(TAG, "[onPageFinished] http://pub1.publisher.example:8001/apps/1001 isReceivedError : false"));
		assertTrue(Host.logged(TAG, "[enterNextState] : 3"));
	}

	@Test
	public void nonZeroRequestResultAsksAgain() throws Exception {
		Robolectric.buildActivity(SelteNixActivity.class).setup();
		try (AdServer server = new AdServer()) {
			// With no pages held, the server answers the request with result 1.
			server.pages.clear();
			SelteNixPublisher.start();
			// Two sendRequest lines show that the first non-zero answer led to a second request.
			assertTrue(Host.run(30000, () -> ShadowLog.getLogsForTag(TAG).stream().filter(log -> log.msg.startsWith("sendRequest")).count() == 2));
		}
		assertTrue(Host.logged(TAG, "onSuccess response :{\"tag\":[\"request\"],\"result\":1}"));
	}
}
