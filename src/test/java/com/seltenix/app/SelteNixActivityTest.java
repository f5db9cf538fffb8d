/*
 * Robolectric tests of SelteNixActivity. They check its start, with the GL view as the content's
 * first child and the push machine leaving state 0, and the back key's quit prompt. They also
 * check notification intents, whose url opens in the browser, and that the device id survives the
 * loss of its in-memory value because it is stored in preferences.
 */
package com.seltenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.seltenix.Host;
import com.seltenix.lib.R;
import com.seltenix.lib.SelteNixOpenUDID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SelteNixActivityTest {

	@Test
	public void startShowsTheGlViewAndRunsThePushMachine() {
		SelteNixActivity activity = Robolectric.buildActivity(SelteNixActivity.class).setup().get();

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof LuaGLSurfaceView);
		// Within 3 s of simulated time the push machine logs its first move, from state 0 to 1.
		assertTrue(Host.run(3000, () -> Host.logged("SelteNixAdPush", "StatsMachine PushState : 0 -> 1")));
	}

	@Test
	public void backAsksBeforeQuitting() {
		SelteNixActivity activity = Robolectric.buildActivity(SelteNixActivity.class).setup().get();

		// The back key is consumed and opens a "SelteNix" alert instead of finishing the activity.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("SelteNix", shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.seltenix_prompt), shadowOf(dialog).getMessage().toString());
		// The alert carries an icon as well as the title, the prompt text and two buttons.
		assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
		assertEquals(activity.getString(R.string.seltenix_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Cancel only dismisses the alert, and the activity keeps running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.seltenix_query), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Confirming both finishes the activity and kills its process.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void notificationOpensItsUrlInTheBrowserOnce() {
		// The url extra has no scheme, and the title and message fill the dialog.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("uuid", "n-1").putExtra("url", "example.com/sale")
			.putExtra("title", "Sale").putExtra("message", "Half price today");
		ActivityController<SelteNixActivity> controller = Robolectric.buildActivity(SelteNixActivity.class, intent).setup();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sale", shadowOf(dialog).getTitle().toString());
		assertEquals("Half price today", shadowOf(dialog).getMessage().toString());
		// The negative button is the one that opens the url.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/sale", browser.getDataString());

		// Pausing and resuming does not build a second dialog for the same notification.
		controller.pause().resume();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void notificationWithoutAMessageShowsNoDialog() {
		// Without a message extra the test expects no dialog at all.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("uuid", "n-2").putExtra("url", "http://example.com")
			.putExtra("title", "Sale");
		Robolectric.buildActivity(SelteNixActivity.class, intent).setup();

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void deviceIdIsKeptAcrossRestarts() {
		// each test starts a fresh process: no id in memory or stored yet
		ReflectionHelpers.setStaticField(SelteNixOpenUDID.class, "sOpenUDID", null);
		Robolectric.buildActivity(SelteNixActivity.class).setup();
		String id = SelteNixActivity.getOpenUDID();
		// Two calls in one process give the same id.
		assertEquals(id, SelteNixActivity.getOpenUDID());

		// a restart: the process's memory is gone, what the app stored stays
		ReflectionHelpers.setStaticField(SelteNixOpenUDID.class, "sOpenUDID", null);
		// After a fresh start with the field cleared, the id comes back from preferences
		// unchanged.
		Robolectric.buildActivity(SelteNixActivity.class).setup();
		assertEquals(id, SelteNixActivity.getOpenUDID());
		// The per-identifier id is a hash of the device id, so it differs from the device id
		// itself.
		assertNotEquals(id, SelteNixOpenUDID.getCorpUDID("com.example.other"));
	}
}
