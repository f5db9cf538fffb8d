/*
 * Robolectric tests for InterstitialAd. Once an ad loads, isLoaded answers true on another thread,
 * and play reports onAdOpened to native code and clears the loaded state. With nothing loaded,
 * play falls back to the push-ad dialog and sends no native callback.
 */
package com.google.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.seltenix.Host;
import com.seltenix.app.SelteNixActivity;
import com.seltenix.stub.AdServer;
import com.seltenix.tool.SelteNixAdPush;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

	@Test
	public void loadedAdPlaysAndOpensOnTheNativeSide() throws Exception {
		Robolectric.buildActivity(SelteNixActivity.class).setup();
		InterstitialAd ad = new InterstitialAd();
		// the game asks before the posted init has run, and from its own thread
		assertFalse(ad.isLoaded());
		ad.setListener(11);
		ad.load();
		idle();
		// isLoaded runs on a separate thread, as the game calls it, and get() waits for its
		// answer.
		FutureTask<Boolean> game = new FutureTask<>(ad::isLoaded);
		new Thread(game).start();
		assertTrue(game.get());
		assertTrue(Host.logged("seltenix", "onAdLoaded callback : 11"));

		ad.play();
		idle();
		assertTrue(Host.logged("seltenix", "onAdOpened callback : 11"));
		assertFalse(ad.isLoaded());
		assertFalse(Host.dialog(SelteNixAdPush.class).isShowing());
	}

	@Test
	public void playWithNothingLoadedShowsTheWaitingPushAd() throws Exception {
		AdServer server = new AdServer();
		Robolectric.buildActivity(SelteNixActivity.class).setup();
		Dialog push = Host.dialog(SelteNixAdPush.class);
		// The push machine must hold a page waiting for display before the server closes, so that
		// play has a dialog to show.
		boolean waiting = Host.pushWaiting();
		server.close();
		assertTrue(waiting);
		InterstitialAd ad = new InterstitialAd();
		ad.setListener(12);

		ad.play();
		idle();
		assertTrue(push.isShowing());
		// Nothing was loaded, so no event reaches handle 12.
		assertFalse(Host.logged("seltenix", "callback : 12"));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
