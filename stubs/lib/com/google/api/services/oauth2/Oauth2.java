// Stand-in for google-api-services-oauth2 (its Android sign-in needs Google Play services): only the members this app
// calls. userinfo().get().execute() answers only for the account the system property
// stub.google.user=<email>:<name>[:<picture url>] names, and throws an IOException for any other.
package com.google.api.services.oauth2;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.oauth2.model.Userinfoplus;

import java.io.IOException;

public class Oauth2 {

	private final HttpRequestInitializer initializer;

	private Oauth2(HttpRequestInitializer initializer) {
		this.initializer = initializer;
	}

	public Userinfo userinfo() {
		return new Userinfo();
	}

	public static final class Builder {
		private final HttpRequestInitializer initializer;

		public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
			this.initializer = initializer;
		}

		public Oauth2 build() {
			return new Oauth2(initializer);
		}
	}

	public class Userinfo {

		public Get get() {
			return new Get();
		}

		public class Get {

			public Userinfoplus execute() throws IOException {
				String account = initializer instanceof GoogleAccountCredential
						? ((GoogleAccountCredential) initializer).getSelectedAccountName() : null;
				String setting = System.getProperty("stub.google.user", "");
				String[] parts = setting.split(":", 3);
				if (account == null || parts.length < 2 || !account.equals(parts[0])) {
					throw new IOException("No signed-in Google account: " + account);
				}
				return new Userinfoplus().setName(parts[1]).setPicture(parts.length > 2 ? parts[2] : "");
			}
		}
	}
}
