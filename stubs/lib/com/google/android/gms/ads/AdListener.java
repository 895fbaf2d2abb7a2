// Stand-in for AdMob's AdListener (Google Play services ads, not served by Maven Central): only the members this app
// calls. The InterstitialAd stand-in never calls it.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
