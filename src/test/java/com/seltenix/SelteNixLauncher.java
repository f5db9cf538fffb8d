package com.seltenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.webkit.WebView;

import com.google.lib.BannerAd;
import com.google.lib.InterstitialAd;
import com.seltenix.app.SelteNixActivity;
import com.seltenix.stub.AdServer;
import com.seltenix.tool.SelteNixAdPush;
import com.seltenix.tool.SelteNixPublisher;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): plays the host's part. It launches SelteNixActivity as Android would, beside
 * the stand-in ad server, makes the calls that the game's native code makes, sends the app to the
 * background and back, and prints the log over 40 s of simulated time. Not in the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class SelteNixLauncher {

	@Test
	public void launch() throws Exception {
		ShadowLog.stream = System.out;
		try (AdServer server = new AdServer()) {
			ActivityController<SelteNixActivity> controller = Robolectric.buildActivity(SelteNixActivity.class).setup();

			// what the game's native code calls
			SelteNixPublisher.start();
			BannerAd banner = new BannerAd();
			banner.setListener(1);
			banner.load();
			banner.show();
			InterstitialAd interstitial = new InterstitialAd();
			interstitial.setListener(2);
			interstitial.load();
			WebView[] pages = { Host.page(SelteNixAdPush.class), Host.page(SelteNixPublisher.class) };
			Host.run(20000, () -> Host.logged("SelteNixPublisher", "[enterNextState] : 3")
				&& Host.logged("SelteNixAdPush", "notifyDisplay"), pages);
			SelteNixPublisher.display();
			interstitial.play();
			Host.run(2000, () -> false, pages);

			// the player leaves the app and comes back: the waiting push ad shows
			RunningAppProcessInfo process = new RunningAppProcessInfo(controller.get().getPackageName(), android.os.Process.myPid(), null);
			process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
			shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
			controller.pause().stop().restart().resume();
			Host.run(18000, () -> false, pages);
		}
	}
}
