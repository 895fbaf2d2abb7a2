/*
 * Shows an email-and-password form and signs the user in. Tapping the sign-up image checks the
 * input, hides the keyboard, sets _isLoading and calls signIn. signIn builds a URL from signInUrl
 * with type 0 and starts the download. downloadCompleted parses the JSON reply, saves the user in
 * AppData and calls finishSignIn with the request action. Busy-animation calls use containerView,
 * which createView assigns.
 */
package com.ixnenex.singandrecord.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.views.LoadingView;

import java.util.UUID;

import org.json.JSONObject;

import unnamed.UserInfo;
import unnamed.BusyAnimator;
import unnamed.AppData;
import unnamed.DownloadCallback;
import unnamed.Utils;

public class SignInEmailBaseView extends FrameLayout {
	private ViewGroup _mainView;
	private boolean _isLoading;
	public SignInEmailBaseView(Context context, final int requestAction) {
		super(context);
		
		this._requestAction = requestAction;
		View view = this.createView();
		
		Utils.setFullScreen(view);
		this.addView(view);
	}

	private int _requestAction;
	private EditText _editTextEmail;
	private EditText _editTextPassword;
	UserInfo _currentUser;

	private View createView() {
		// This container is what the constructor attaches and where the busy animation is drawn;
		// the form sits inside it.
		this.containerView = (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);

		this._mainView = (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(
				R.layout.sign_in_email_view, null);
		this._editTextEmail = (EditText)this._mainView.findViewById(R.id.edit_text_email);
		this._editTextPassword = (EditText)this._mainView.findViewById(R.id.edit_text_password);
		
		this._mainView.findViewById(R.id.image_view_sign_up).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Taps are ignored while a request is pending.
					if (!_isLoading) {
						// The checks run in order: empty email, invalid email format, then empty
						// password. Each failure shows a toast, focuses the offending field and
						// returns without sending anything.
						String email = _editTextEmail.getText().toString().trim();

						if (Utils.isNullOrEmpty(email)) {
							Utils.showMessageToast(R.string.email_is_required);
							_editTextEmail.requestFocus();
							return;
						}

						if (!Utils.validateEmail(email)) {
							Utils.showMessageToast(R.string.email_is_not_valid);
							_editTextEmail.requestFocus();
							return;
						}

						String password = _editTextPassword.getText().toString();
						if (Utils.isNullOrEmpty(password)) {
							Utils.showMessageToast(R.string.password_is_required);
							_editTextPassword.requestFocus();
							return;
						}

						Utils.hideKeyboard();
						// The flag is set here rather than inside signIn; downloadCompleted clears
						// it.
						_isLoading = true;
						SignInEmailBaseView.this.signIn();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		
		this.containerView.addView(this._mainView);
		return this.containerView;
	}

	public void signIn(){
		// Reads the fields again instead of taking the values checked by the click handler.
		String email = _editTextEmail.getText().toString().trim();
		String password = _editTextPassword.getText().toString().trim();

		this._currentUser = new UserInfo();
		this._currentUser.email = email;
		this._currentUser.type = 0;
		this._currentUser.password = password;
		
		// Arguments fill signInUrl in the order email, type 0, password, and both strings are
		// URL-encoded.
		String url = String.format(AppData.getSignal().signInUrl, Utils.urlEncode(email), 0, Utils.urlEncode(password));
		Utils.download(downloadCompleted, url);

		this.showBusyAnimation();
	}

	private void hideBusyAnimation() {
		BusyAnimator.getInstance().hideBusyAnimation(this.containerView, this._busyView);
	}
	
	private void showBusyAnimation() {
		this._busyView = BusyAnimator.getInstance().showBusyAnimation(this.containerView, this._busyView);
	}

	private LoadingView _busyView;
	private ViewGroup containerView;

	DownloadCallback downloadCompleted = new DownloadCallback() {
		@Override
		public void returnResult(Object sender, DownloadCallback.ResultType state, byte[] responseData) {
			// Cleared before parsing, so the form can be submitted again after any outcome.
			_isLoading = false;

			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideBusyAnimation();
				}
			});

			if (state == DownloadCallback.ResultType.Success) {
				try {
					String responseString = new String(responseData);
					JSONObject jObject = new JSONObject(responseString);
					if (jObject.getBoolean("Result")) {
						JSONObject userData = jObject.getJSONObject("Content");
						_currentUser.id = UUID.fromString(userData.getString("ID"));
						_currentUser.recordedCount = userData.getInt("NumOfRecords");
						_currentUser.followingCount = userData.getInt("NumOfFollowing");
						_currentUser.followerCount = userData.getInt("NumOfFollowers");
						_currentUser.thumbUrl = userData.getString("ThumbUrl");
						// Unlike the sign-up callback, this one also takes the display name from
						// the reply, because it was not entered on the form.
						_currentUser.name = userData.getString("Name");
						AppData.setUserInfo(_currentUser);

						MainActivity.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MainActivity.getInstance().finishSignIn(_requestAction);
							}
						});
					}else {
						// If the server says Result is false, its Message is shown and no sign-in
						// happens.
						Utils.showLongMessageToast(jObject.getString("Message"));
					}
				} catch (Throwable e) {
					e.printStackTrace();
					Utils.showMessageToast(R.string.error_occurred);
				}
			}

			if (state != DownloadCallback.ResultType.Success) {
				Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
				return;
			}
		}
	};
}
