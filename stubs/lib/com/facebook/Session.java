// Stand-in for the Facebook Android SDK 3 (not served by Maven Central): only the members this app calls. No token is
// ever cached; a session opens only when LoginButton signs in the user the setting stub.facebook.user names.
package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** The callbacks of the UiLifecycleHelpers, told of each change of the active session. */
	static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	private static Session activeSession;

	public static Session getActiveSession() {
		return activeSession;
	}

	/** Nothing is cached: the session returned is not opened. */
	public static Session openActiveSessionFromCache(Context context) {
		// Returns an unopened session, whereas the SDK returns null without a cached token.
		activeSession = new Session();
		return activeSession;
	}

	/** Called by the LoginButton stand-in once the setting names a user. */
	public static Session openActiveSession(Context context) {
		activeSession = new Session();
		activeSession.report(SessionState.OPENED);
		return activeSession;
	}

	public void closeAndClearTokenInformation() {
		report(SessionState.CLOSED);
	}

	private void report(SessionState state) {
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, state, null);
		}
	}
}
