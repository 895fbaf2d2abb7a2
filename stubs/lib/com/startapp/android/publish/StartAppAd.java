// Stand-in for the StartApp SDK's StartAppAd (not served by Maven Central): only the members this app calls. It loads
// nothing and shows nothing: isReady() stays false.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

	public StartAppAd(Context context) {
	}

	public void loadAd() {
	}

	public void onResume() {
	}

	public boolean isReady() {
		return false;
	}

	public void showAd() {
	}
}
