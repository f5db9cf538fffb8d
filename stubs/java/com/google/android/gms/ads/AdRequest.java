/*
 * Stand-in for Google Mobile Ads' AdRequest: there is no ad network here, so a request carries
 * nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	/** The error code reported when an ad is asked for without an ad unit id. */
	public static final int ERROR_CODE_INVALID_REQUEST = 1;

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
