// Stand-in for google-api-client-android's UserRecoverableAuthIOException (needs Google Play services, which Maven
// Central does not serve): only the members this app calls. The Oauth2 stand-in never asks for consent, so never
// throws it.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {

	private final Intent intent;

	public UserRecoverableAuthIOException(Intent intent) {
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
