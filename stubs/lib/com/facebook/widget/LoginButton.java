// Stand-in for the Facebook Android SDK 3 (not served by Maven Central): only the members this app calls. A click signs
// in the user the system property stub.facebook.user=<id>:<name> names, and no one when it is not set (the callback
// then gets null).
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

public class LoginButton extends Button {

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	private UserInfoChangedCallback userInfoChangedCallback;

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0) {
			setText("Sign in with Facebook");
		}
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}

	/**
	 * Ignored here; the SDK asks for these at sign-in.
	 */
	public void setPublishPermissions(List<String> permissions) {
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		userInfoChangedCallback = callback;
	}

	private void signIn() {
		GraphUser user = null;
		String setting = System.getProperty("stub.facebook.user");
		if (setting != null && setting.length() > 0) {
			final String[] parts = setting.split(":", 2);
			Session.openActiveSession(getContext());
			user = new GraphUser() {
				@Override
				public String getId() {
					return parts[0];
				}

				@Override
				public String getName() {
					return parts.length > 1 ? parts[1] : parts[0];
				}
			};
		}
		if (userInfoChangedCallback != null) {
			userInfoChangedCallback.onUserInfoFetched(user);
		}
	}
}
