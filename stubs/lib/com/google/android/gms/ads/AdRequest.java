// Stand-in for AdMob's AdRequest (Google Play services ads, not served by Maven Central): only the members this app
// calls. It carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
