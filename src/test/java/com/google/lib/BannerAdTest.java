/*
 * Robolectric tests for BannerAd as the game drives it. They cover loading, showing, moving and
 * hiding its AdView inside the activity's content, and forwarding each ad event to native code
 * under the handle given to setListener. idle() runs pending main-looper work before each check.
 */
package com.google.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.google.android.gms.ads.AdView;
import com.seltenix.Host;
import com.seltenix.app.SelteNixActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

	@Test
	public void bannerLoadsShowsMovesAndHides() {
		SelteNixActivity activity = Robolectric.buildActivity(SelteNixActivity.class).setup().get();
		BannerAd banner = new BannerAd();
		banner.setListener(7);
		banner.load();
		idle();
		assertTrue(Host.logged("seltenix", "onAdLoaded callback : 7"));

		ViewGroup content = activity.findViewById(android.R.id.content);
		// The banner sits in an AbsoluteLayout that is the content's second child, after the GL
		// view.
		AdView adView = (AdView) ((AbsoluteLayout) content.getChildAt(1)).getChildAt(0);
		// Once loaded but not yet shown, the view stays GONE.
		assertEquals(View.GONE, adView.getVisibility());
		banner.show();
		banner.setPosition(40, 300);
		idle();
		assertEquals(View.VISIBLE, adView.getVisibility());
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) adView.getLayoutParams();
		// setPosition(40, 300) arrives in the layout params' x and y unscaled.
		assertEquals(40, params.x);
		assertEquals(300, params.y);
		banner.hide();
		idle();
		assertEquals(View.GONE, adView.getVisibility());

		banner.pause();
		banner.resume();
		banner.destroy();
		idle();
		// There are three AdView log lines, one each for pause, resume and destroy.
		assertEquals(3, ShadowLog.getLogsForTag("AdView").size());
	}

	@Test
	public void everyEventReachesNativeCodeWithItsHandleButNoneWithHandleZero() {
		Robolectric.buildActivity(SelteNixActivity.class).setup();
		BannerAd banner = new BannerAd();
		idle();
		fireAll(banner);
		banner.setListener(9);
		fireAll(banner);

		// The first round, with no handle set, logs nothing, so all five lines come from handle 9.
		assertEquals(5, ShadowLog.getLogsForTag("seltenix").size());
		assertTrue(Host.logged("seltenix", "onAdFailedToLoad callback : 9 errorCode : 3"));
		assertFalse(Host.logged("seltenix", "callback : 0"));
	}

	/**
	 * Calls each of the five AdListener events directly, then runs what they queued on the main
	 * looper.
	 */
	private static void fireAll(AdListener listener) {
		listener.onAdLoaded();
		listener.onAdFailedToLoad(3);
		listener.onAdOpened();
		listener.onAdClosed();
		listener.onAdLeftApplication();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
