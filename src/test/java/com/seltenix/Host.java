package com.seltenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seltenix.lib.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part for the tests and the launcher: it runs the main looper through simulated
 * time while the HTTP requests the code sends are answered on other threads, and it plays a
 * WebView's renderer for the pages the code loads (under Robolectric a WebView loads nothing).
 */
public final class Host {

	private static final Duration STEP = Duration.ofMillis(100);

	/** Runs up to millis of simulated time, rendering loads in pages, until done; says if done. */
	public static boolean run(long millis, BooleanSupplier done, WebView... pages) {
		for (long t = 0; t <= millis; t += STEP.toMillis()) {
			shadowOf(Looper.getMainLooper()).idleFor(STEP);
			for (WebView page : pages) {
				render(page);
			}
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return false;
	}

	/** Runs the push-ad machine, once the activity has started, until a page waits to be displayed. */
	public static boolean pushWaiting() {
		return run(30000, () -> logged("SelteNixAdPush", "notifyDisplay"), page(com.seltenix.tool.SelteNixAdPush.class));
	}

	/** As a WebView would: onPageStarted, onReceivedError when the page can't be had, onPageFinished. */
	public static void render(WebView view) {
		ShadowWebView shadow = shadowOf(view);
		String url = shadow.getLastLoadedUrl();
		if (url == null) {
			return;
		}
		ReflectionHelpers.setField(shadow, "lastUrl", null);
		WebViewClient client = shadow.getWebViewClient();
		client.onPageStarted(view, url, null);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.getResponseCode();
			connection.disconnect();
		} catch (IOException e) {
			client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
		}
		client.onPageFinished(view, url);
	}

	/** The dialog that SelteNixAdPush or SelteNixPublisher keeps in its sDialog. */
	public static Dialog dialog(Class<?> owner) {
		return ReflectionHelpers.getStaticField(owner, "sDialog");
	}

	public static WebView page(Class<?> owner) {
		return dialog(owner).findViewById(R.id.seltenix_publisher_webview);
	}

	public static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
	}
}
