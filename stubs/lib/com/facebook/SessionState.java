// Stand-in for the Facebook Android SDK 3 (not served by Maven Central): only the members this app calls.
package com.facebook;

public enum SessionState {
	OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
