/*
 * Keeps one random device id per install, read from or first written to private preferences by
 * syncContext, and hashes it with each caller's identifier in getCorpUDID; syncContext must run
 * first, since both read the static sOpenUDID.
 */
package com.seltenix.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * A device id made once and kept in SharedPreferences, and for each corp identifier a stable id
 * of its own derived from it.
 */
public class SelteNixOpenUDID {

	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";

	private static String sOpenUDID;

	public static void syncContext(Context context, String corpIdentifier) {
		if (sOpenUDID != null) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		sOpenUDID = preferences.getString(PREF_KEY, null);
		if (sOpenUDID == null) {
			// This gives 32 hex digits: a UUID string has 36 characters, less its 4 dashes.
			sOpenUDID = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(PREF_KEY, sOpenUDID).commit();
		}
	}

	public static String getCorpUDID(String corpIdentifier) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest((corpIdentifier + "." + sOpenUDID).getBytes(StandardCharsets.UTF_8));
			// Signum 1 keeps the MD5 value positive, and %032X pads it back to 32 uppercase hex
			// digits when its leading bytes are zero.
			return String.format("%032X", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
