/*
 * Fetches the selected account's profile on a background thread and reports it to the callback on
 * the UI thread. doInBackground signs in with an OAuth2 credential for the given email, stores
 * name, picture URL and email in a UserInfo and returns a marker string that onPostExecute turns
 * into a success or failure callback. The request action passed in travels through unchanged, so
 * the caller can tell requests apart.
 */
package unnamed;

import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.oauth2.Oauth2;
import com.google.api.services.oauth2.model.Userinfoplus;
import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.AccountServiceCallback;

import java.io.IOException;
import java.util.Vector;

public final class GetUserInfoTask extends AsyncTask<String, String, String> {

	private static final String RESULT_YES = "yes";
	private static final String RESULT_NO = "no";

	private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	private static final JsonFactory JSON_FACTORY = new JacksonFactory();
	
	private AccountServiceCallback _accountServiceListener;
	private int _requestAction;
	private UserInfo _userInfoReturned;
	private String _email;

	public GetUserInfoTask(int requestAction, AccountServiceCallback accountServiceListener, String email) {
		_requestAction = requestAction;
		_accountServiceListener = accountServiceListener;
		_email = email;
	}

	@Override
	protected void onPostExecute(String result) {
		// A null result, from the recoverable-auth path, matches neither marker, so no callback
		// fires for it.
		if (RESULT_YES.equals(result)) {
			_accountServiceListener.onServiceDoneSuccess(_requestAction, _userInfoReturned);
		} else if (RESULT_NO.equals(result)) {
			_accountServiceListener.onServiceDoneFailed(_requestAction, null);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(MainActivity.getInstance().getApplicationContext(), getScopes());
		credential.setSelectedAccountName(_email);

		try {
			Oauth2 oauth2 = new Oauth2.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential).build();
			Userinfoplus userinfo = oauth2.userinfo().get().execute();
			UserInfo userInfo = new UserInfo();
			userInfo.email = _email;
			userInfo.thumbUrl = userinfo.getPicture();
			userInfo.name = userinfo.getName();

			_userInfoReturned =  userInfo;
			return RESULT_YES;

		} catch (UserRecoverableAuthIOException e) {
			// The recovery intent (such as a consent screen) is started with the request action as
			// its request code; execution then falls through to return null.
			MainActivity.getInstance().startActivityForResult(e.getIntent(), _requestAction);
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			return RESULT_NO;
		}

		return null;
	}
	
	/**
	 * Requests only the profile scope, enough for the name and picture read above.
	 */
	public Vector<String> getScopes() {
		Vector<String> scopes = new Vector<String>();
		scopes.add("profile");
		return scopes;
	}
}
