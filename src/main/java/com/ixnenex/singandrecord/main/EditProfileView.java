package com.ixnenex.singandrecord.main;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import unnamed.AccountEditor;
import unnamed.AppData;
import unnamed.AvatarPicker;
import unnamed.Constants;
import unnamed.DownloadCallback;
import unnamed.Tab;
import unnamed.UserInfo;
import unnamed.UserProfileFragment;
import unnamed.Utils;

/**
 * Editor of the signed-in user's own profile, shown by UserProfileFragment over the profile. The
 * picture is what is edited: it is taken or picked and cropped through AvatarPicker and uploaded
 * to uploadAvatarUrl (UploadAvatarView); once uploaded, its address (avatarsUrl + file name, as at
 * sign-up) is sent to updateAvatarApi and, once the server takes it, kept on the current user.
 */
public class EditProfileView extends FrameLayout implements AccountEditor, Tab {

	private UserProfileFragment _parentView;
	private ViewGroup _mainView;
	private AvatarPicker _avatarEditor;
	private String _fileName;
	private String _imagePath;
	/**
	 * Blocks a second pick or upload while one runs. AvatarPicker sets it through setLoading, and
	 * the update answer clears it.
	 */
	private boolean _isLoading;

	public EditProfileView(Context context, UserProfileFragment parentView) {
		super(context);
		_parentView = parentView;
		_avatarEditor = new AvatarPicker(this);

		ViewGroup containerView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
		_mainView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.edit_profile_view, null);

		UserInfo user = AppData.getCurrentUser();
		// A user without a picture keeps the layout's default image.
		if (!Utils.isNullOrEmpty(user.thumbUrl)) {
			ImageLoader.getInstance().displayImage(user.thumbUrl, getAvatarImage());
		}
		getAvatarImage().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!_isLoading) {
					_avatarEditor.takeAndCropAvatar();
				}
			}
		});

		_mainView.findViewById(R.id.button_save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_isLoading) {
					return;
				}
				// _imagePath is set only once AvatarPicker hands over a cropped picture, so
				// pressing save before picking only asks for a photo.
				if (Utils.isNullOrEmpty(_imagePath)) {
					Utils.showMessageToast(R.string.choose_photo);
					return;
				}
				// Set before the upload, so further taps on save or the picture do nothing until
				// the server answers.
				_isLoading = true;
				_avatarEditor.uploadAvatar();
			}
		});

		containerView.addView(_mainView);
		Utils.setFullScreen(containerView);
		addView(containerView);
	}

	/**
	 * Camera, crop and gallery results (request codes 6, 7, 8) come here through the fragment.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		_avatarEditor.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called by UploadAvatarView once the picture is uploaded: its address goes to the server;
	 * once taken there, the current user keeps it and the editor closes.
	 */
	@Override
	public void signUp() {
		// updateAvatarApi takes the user id first, then the URL-encoded avatar address.
		String url = String.format(AppData.getSignal().updateAvatarApi, AppData.getCurrentUser().id,
				Utils.urlEncode(AppData.getSignal().avatarsUrl + _fileName));
		Utils.download(updateAvatarCompleted, url);
	}

	private DownloadCallback updateAvatarCompleted = new DownloadCallback() {
		@Override
		public void returnResult(Object sender, final DownloadCallback.ResultType returnType, final byte[] returnData) {
			// The answer comes on the Request's thread, and toasts, views and the user must be
			// changed on the UI thread.
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_isLoading = false;
					// When the server answers but refuses (not isSuccess), nothing is shown and
					// the editor stays open.
					if (returnType != DownloadCallback.ResultType.Success) {
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
					} else if (Utils.isSuccess(returnData)) {
						UserInfo user = AppData.getCurrentUser();
						// This is the same address that was sent to the server. setUserInfo also
						// stores it for the next start.
						user.thumbUrl = AppData.getSignal().avatarsUrl + _fileName;
						AppData.setUserInfo(user);
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.saved));
						// The editor closes first, so updateHomeTitle puts the title of the screen
						// now in front.
						doBack();
						MainActivity.getInstance().updateHomeTitle();
					}
				}
			});
		}
	};

	@Override
	public void setAvatarInfo(String fileName, String filePath) {
		_fileName = fileName;
		_imagePath = filePath;
	}

	@Override
	public ImageView getAvatarImage() {
		// Looked up on each call rather than kept in a field.
		return (ImageView) _mainView.findViewById(R.id.user_profile_thumb);
	}

	@Override
	public void setLoading(boolean isLoading) {
		_isLoading = isLoading;
	}

	@Override
	public String getTitle() {
		return MainActivity.getInstance().getString(R.string.edit_profile);
	}

	@Override
	public Constants.LeftTitleType getLeftTitleType() {
		return Constants.LeftTitleType.Back;
	}

	@Override
	public Constants.RightTitleType getRightTitleType() {
		return Constants.RightTitleType.None;
	}

	@Override
	public String getRightTitle() {
		return null;
	}

	@Override
	public View.OnClickListener getOnClickListener() {
		return null;
	}

	@Override
	public boolean isRoot() {
		return false;
	}

	@Override
	public void doBack() {
		_parentView.doBack();
	}

	@Override
	public Tab getITab() {
		return null;
	}
}
