/*
 * Stand-in for the ad service's AdRequest (com.google.android.gms.ads). No ad service is reached
 * here: a request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
