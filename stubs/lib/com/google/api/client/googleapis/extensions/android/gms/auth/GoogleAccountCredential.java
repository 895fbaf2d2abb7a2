// Stand-in for google-api-client-android's GoogleAccountCredential (needs Google Play services, which Maven Central
// does not serve): only the members this app calls. It holds the account picked; the Oauth2 stand-in checks it.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {

	private String accountName;

	private GoogleAccountCredential() {
	}

	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
		return new GoogleAccountCredential();
	}

	public GoogleAccountCredential setSelectedAccountName(String accountName) {
		this.accountName = accountName;
		return this;
	}

	public String getSelectedAccountName() {
		return accountName;
	}

	@Override
	public void initialize(HttpRequest request) {
	}
}
