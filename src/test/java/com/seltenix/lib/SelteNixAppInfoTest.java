/*
 * Checks SelteNixAppInfo against the running app: its manifest version, name and INTERNET
 * permission, and a signature set on its package. It also checks that each per-package getter
 * returns null for a package that is not installed.
 */
package com.seltenix.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelteNixAppInfoTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void describesThisApp() {
		// as an installer would, the package is signed
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
			new Signature[] { new Signature("0a1b2c") };
		SelteNixAppInfo info = new SelteNixAppInfo(context);

		assertNotNull(info.getAppIcon());
		assertEquals("1.0", info.getAppVersion());
		assertEquals("SelteNix", info.getAppName());
		assertArrayEquals(new String[] { Manifest.permission.INTERNET }, info.getAppPremission());
		assertEquals("0a1b2c", info.getAppSignature());
	}

	@Test
	public void givesNullForAPackageThatIsNotInstalled() {
		SelteNixAppInfo info = new SelteNixAppInfo(context);
		// No package by this name is installed, so every getter must fall back to null.
		String missing = "com.example.missing";

		assertNull(info.getAppIcon(missing));
		assertNull(info.getAppVersion(missing));
		assertNull(info.getAppName(missing));
		assertNull(info.getAppPremission(missing));
		assertNull(info.getAppSignature(missing));
	}
}
