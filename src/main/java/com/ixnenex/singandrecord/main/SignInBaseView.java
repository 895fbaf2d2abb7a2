/*
 * Builds the sign-in screen, which offers Facebook, Google, email sign-up and email sign-in, plus
 * an optional sign-in-later link. One constructor is for full-screen use, where isFromDefault
 * picks the layout. The other is for a dialog, and there the email actions replace the dialog's
 * content instead of launching fragments. When Facebook returns a user, signUp sends a
 * registration request through Utils.download. downloadCompleted then parses the JSON reply, fills
 * in and saves _currentUser, cancels mDialog if one is set, and calls finishSignIn. _isLoading
 * stops a second request from starting while one is in flight.
 */
package com.ixnenex.singandrecord.main;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.views.LoadingView;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

import unnamed.UserInfo;
import unnamed.BusyAnimator;
import unnamed.AppData;
import unnamed.DownloadCallback;
import unnamed.Utils;
import unnamed.SignInEmailFragment;
import unnamed.SignUpFragment;

public class SignInBaseView extends FrameLayout {
	/**
	 * Stays false for the dialog constructor, so dialogs always use the sign_in_view layout.
	 */
	private boolean _isFromDefault;
	private ViewGroup _mainView;
	private UserInfo _currentUser;
	private boolean _isLoading;
	/**
	 * Set from outside by SignInDialogView. It is cancelled after a successful sign-up, before
	 * finishSignIn runs.
	 */
	public Dialog mDialog;
	/**
	 * Non-null only when built by the dialog constructor; the email buttons test it to choose
	 * between the dialog and fragment paths.
	 */
	private Dialog _dialog;
	private LoadingView _busyView;
	private int _requestAction;

	public SignInBaseView(final Context context, final boolean isFromDefault, final int requestAction) {
		super(context);

		this._isFromDefault = isFromDefault;
		this._requestAction = requestAction;
		this._mainView = this.createContainerView();
		Utils.setFullScreen(this._mainView);
		this.createView();

		this.addView(_mainView);
		
	}
	
	public SignInBaseView(final Context context, final int requestAction, final Dialog dialog) {
		super(context);

		this._dialog = dialog;
		this._requestAction = requestAction;
		this._mainView = this.createContainerView();
		Utils.setFullScreen(this._mainView);
		this.createView();

		this.addView(_mainView);
	}

	private ViewGroup createContainerView() {
		return (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
	}
	private void createView() {
		View view = MainActivity.getInstance().getLayoutInflater()
				.inflate(this._isFromDefault ? R.layout.sign_in_default_view : R.layout.sign_in_view, null);
		Utils.setFullScreen(view);
		this.initEvents(view);

		this._mainView.addView(view);
	}

	private void initEvents(View view) {
		// Reset on every rebuild, including configuration changes, so that the next user reported
		// by Facebook triggers a sign-up again.
		this._isFbSignedIn = false;
		LoginButton fbButton = (LoginButton) view.findViewById(R.id.button_fb_signin);
		int imageWidth = Utils.getScreenWidth() - Utils.pointToPixels(24);
		// Keeps the buttons at a 610:86 width-to-height ratio using integer division. For example,
		// a width of 696 px gives 696*86/610 = 98 px.
		int imageHeight = imageWidth * 86 / 610;
		fbButton.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
		
		fbButton.setPublishPermissions(Arrays.asList("public_profile"));
		fbButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			@Override
			public void onUserInfoFetched(final GraphUser user) {
				try {
					if (user != null) {
						// The flag lets only the first non-null user trigger signUp. A null user,
						// meaning signed out, re-arms it.
						if (!_isFbSignedIn) {
							_isFbSignedIn = true;

							MainActivity.getInstance().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The Facebook id goes in the email slot and the Facebook name
									// in the nickname slot. The type is 1, and the password and
									// thumbnail are empty.
									SignInBaseView.this.signUp(user.getId(), user.getName(), 1, "", "");
								}
							});
						}
					}else {
						_isFbSignedIn = false;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});

		ImageView googleButton = (ImageView) view.findViewById(R.id.button_google_signin);
		googleButton.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
		googleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.getInstance().selectGoogleAccounts(SignInBaseView.this._requestAction);
			}
		});
		View emailView = view.findViewById(R.id.button_email_signup);
		// In the default layout the email view keeps its XML size; the other layout sizes it like
		// the social buttons.
		if (!this._isFromDefault) {
			emailView.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
		}

		emailView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_dialog != null) {
					SignUpDialogView content = new SignUpDialogView(getContext(), _dialog, _requestAction);
					// Gives the new content the sign-up layout's resource id as its view id before
					// it replaces the dialog's content.
					content.setId(R.layout.sign_up_view);
					_dialog.setContentView(content);
				}else {
					SignUpFragment signUpView = SignUpFragment.newInstance(); 
					MainActivity.getInstance().launchFragment(signUpView);
				}
			}
		});

		view.findViewById(R.id.tv_signin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_dialog != null) {
					SignInEmailDialogView content = new SignInEmailDialogView(getContext(), _dialog, _requestAction);
					_dialog.setContentView(content);
				}else {
					SignInEmailFragment signInView = SignInEmailFragment.newInstance(_requestAction); 
					MainActivity.getInstance().launchFragment(signInView);
				}
			}
		});
		View signinLater= view.findViewById(R.id.tv_signin_later);
		// Only some layouts contain the sign-in-later link, so it may be absent.
		if (signinLater != null) {
			signinLater.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.getInstance().initView();
				}
			});
		}

	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		try {
			// The whole sign-in layout is rebuilt for the new configuration, which also
			// re-attaches every listener.
			this._mainView.removeAllViews();
			this.createView();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void hideBusyAnimation() {
		BusyAnimator.getInstance().hideBusyAnimation(this._mainView, this._busyView);
	}
	
	private void showBusyAnimation() {
		this._busyView = BusyAnimator.getInstance().showBusyAnimation(this._mainView, this._busyView);
	}

	DownloadCallback downloadCompleted = new DownloadCallback() {
		@Override
		public void returnResult(Object sender, DownloadCallback.ResultType state, byte[] responseData) {
			// The flag is cleared before the result is examined, so a failed attempt still allows
			// a retry. View changes are posted with runOnUiThread.
			SignInBaseView.this._isLoading = false;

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
						// A malformed ID makes UUID.fromString throw; that exception is caught
						// below and shows the generic error toast.
						_currentUser.id = UUID.fromString(userData.getString("ID"));
						_currentUser.recordedCount = userData.getInt("NumOfRecords");
						_currentUser.followingCount = userData.getInt("NumOfFollowing");
						_currentUser.followerCount = userData.getInt("NumOfFollowers");
						_currentUser.thumbUrl = userData.getString("ThumbUrl");
						AppData.setUserInfo(_currentUser);
						
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mDialog != null) {
									mDialog.cancel();
								}
								MainActivity.getInstance().finishSignIn(_requestAction);
							}
						});
					}else {
						// If the server says Result is false, its Message is shown and the user
						// stays on this screen.
						Utils.showLongMessageToast(jObject.getString("Message"));
					}
				} catch (Throwable e) {
					e.printStackTrace();
					Utils.showMessageToast(R.string.error_occurred);
				}
			}

			// Only non-success states reach this toast; the success path above never falls through
			// to it.
			if (state != DownloadCallback.ResultType.Success) {
				Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
				return;
			}

		}
	};

	/**
	 * Ignored while a request is in flight. _currentUser is created here and completed by
	 * downloadCompleted from the reply.
	 */
	private void signUp(String email, String nickname, int type, String password, String thumbUrl) {
		if (!this._isLoading) {
			this._isLoading = true;
			this._currentUser = new UserInfo();
			this._currentUser.email = email;
			this._currentUser.name = nickname;
			this._currentUser.type = type;
			this._currentUser.password = password;
			this._currentUser.thumbUrl = thumbUrl;

			// Arguments fill signUpUrl in the order email, nickname, type, password, thumbUrl.
			// Each string is URL-encoded, and the type is passed as an int.
			String url = String.format(AppData.getSignal().signUpUrl, Utils.urlEncode(email), 
					Utils.urlEncode(nickname), type, Utils.urlEncode(password), Utils.urlEncode(thumbUrl));
			Utils.download(downloadCompleted, url);

			this.showBusyAnimation();
		}
	}

	/**
	 * Guards against repeated Facebook user callbacks; see onUserInfoFetched.
	 */
	private boolean _isFbSignedIn;
}
