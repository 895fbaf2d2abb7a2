// Stand-in for the ad SDK class MainActivity names com.smaato.soma.toaster.ToasterLayout$1 (an obfuscated ad SDK
// set-up call, not served by Maven Central): only the member this app calls. It sets up nothing.
package com.smaato.soma.toaster;

public final class ToasterLayout$1 {

	private ToasterLayout$1() {
	}

	public static void b(String devId, String appId) {
	}
}
