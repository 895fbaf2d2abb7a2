/*
 * Shows a sign-up form inside a container layout and checks the email, name and password fields
 * when the sign-up image is tapped. If no avatar has been chosen, a valid tap sends the sign-up
 * request at once. Otherwise the AvatarPicker created by the last avatar tap uploads the image
 * first. As an AccountEditor, the view receives setAvatarInfo, setLoading and signUp calls from
 * the avatar flow. The sign-up request is a formatted URL passed to Utils.download, and its JSON
 * answer completes a UserInfo that is stored in AppData before MainActivity finishes the sign-in.
 */
package com.ixnenex.singandrecord.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.views.LoadingView;

import java.util.UUID;

import org.json.JSONObject;

import unnamed.AccountEditor;
import unnamed.AppData;
import unnamed.AvatarPicker;
import unnamed.BusyAnimator;
import unnamed.DownloadCallback;
import unnamed.UserInfo;
import unnamed.Utils;

public class SignUpBaseView extends FrameLayout implements AccountEditor {

    private ViewGroup containerView;
    private ViewGroup _mainView;
    private EditText _editTextName;
    private EditText _editTextEmail;
    private EditText _editTextPassword;
    private EditText _editTextRepassword;
    private AvatarPicker _avatarEditor;
    private String _fileName;
    private String _imagePath;
    /**
     * Set to true once a tap passes validation, and back to false when the sign-up response
     * arrives or when setLoading is called; while it is true, taps on the sign-up button are
     * ignored.
     */
    private boolean _isLoading;
    /**
     * Built in signUp from the form values, then completed in the response callback with the
     * server's ID, counts and thumbnail URL before it is stored in AppData.
     */
    UserInfo _currentUser;
    /**
     * Passed unchanged to MainActivity.finishSignIn after a successful sign-up.
     */
    private int _requestAction;
    private Dialog _dialog;

    public SignUpBaseView(Context context, int requestAction) {
        super(context);
        _requestAction = requestAction;
        View view = createView();
        Utils.setFullScreen(view);
        addView(view);
    }

    /**
     * Builds the same view as the other constructor and also keeps the dialog.
     */
    public SignUpBaseView(Context context, int requestAction, Dialog dialog) {
        super(context);
        _dialog = dialog;
        _requestAction = requestAction;
        View view = createView();
        Utils.setFullScreen(view);
        addView(view);
    }

    private View createView() {

        // containerView is the parent that the busy animation is shown in and hidden from, and the
        // form is added into it at the end of createView.
        containerView = (ViewGroup) MainActivity.getInstance()
                .getLayoutInflater().inflate(R.layout.container_view, null);
        _mainView = (ViewGroup) MainActivity.getInstance().getLayoutInflater()
                .inflate(R.layout.sign_up_view, null);

        _editTextName = (EditText) _mainView.findViewById(R.id.edit_text_name);
        _editTextEmail = (EditText) _mainView
                .findViewById(R.id.edit_text_email);
        _editTextPassword = (EditText) _mainView
                .findViewById(R.id.edit_text_password);
        _editTextRepassword = (EditText) _mainView
                .findViewById(R.id.edit_text_verify_password);

        View _imageViewAvatar = _mainView.findViewById(R.id.user_profile_thumb);
        _imageViewAvatar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new picker is made on each tap, so onActivityResult always reaches the one
                // from the latest tap.
                _avatarEditor = new AvatarPicker(SignUpBaseView.this);
                _avatarEditor.takeAndCropAvatar();
            }
        });

        _mainView.findViewById(R.id.image_view_sign_up).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            if (_isLoading) {
                                return;
                            }
                            // Checks run in this order: email (empty, then format), name,
                            // password, then whether the two passwords match. The first failure
                            // shows its message, focuses that field and stops. Email and name are
                            // trimmed, but the passwords are compared as typed, so "abc " and
                            // "abc" do not match.
                            String email = _editTextEmail.getText().toString()
                                    .trim();
                            if (Utils.isNullOrEmpty(email)) {
                                Utils.showMessageToast(R.string.email_is_required);
                                _editTextEmail.requestFocus();
                                return;
                            } else if (!Utils.validateEmail(email)) {
                                Utils.showMessageToast(R.string.email_is_not_valid);
                                _editTextEmail.requestFocus();
                                return;
                            }
                            String name = _editTextName.getText().toString()
                                    .trim();
                            if (Utils.isNullOrEmpty(name)) {
                                Utils.showMessageToast(R.string.name_is_required);
                                _editTextName.requestFocus();
                                return;
                            }
                            String password = _editTextPassword.getText()
                                    .toString();
                            if (Utils.isNullOrEmpty(password)) {
                                Utils.showMessageToast(R.string.password_is_required);
                                _editTextPassword.requestFocus();
                                return;
                            }
                            String verifyPassword = _editTextRepassword
                                    .getText().toString();
                            if (!verifyPassword.equals(password)) {
                                Utils.showMessageToast(R.string.password_and_verify_password_not_match);
                                _editTextRepassword.requestFocus();
                                return;
                            }

                            // The flag is set before either branch so that repeated taps are
                            // ignored. With no image path, sign-up starts at once; otherwise the
                            // picker uploads the avatar.
                            _isLoading = true;
                            Utils.hideKeyboard();
                            if (Utils.isNullOrEmpty(_imagePath)) {
                                signUp();
                            } else {
                                _avatarEditor.uploadAvatar();

                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });

        containerView.addView(_mainView);
        return containerView;
    }

    /**
     * Results are forwarded only after an avatar tap has created a picker; before that they are
     * dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_avatarEditor != null) {
            _avatarEditor.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void signUp() {

        // Reads the fields again here instead of using the validated values, and on this path the
        // password is trimmed.
        String email = _editTextEmail.getText().toString().trim();
        String name = _editTextName.getText().toString().trim();
        String password = _editTextPassword.getText().toString().trim();
        // With no image the thumbnail URL is empty. Otherwise it is avatarsUrl followed by the
        // file name, so a base ending in "/avatars/" and "a.jpg" give ".../avatars/a.jpg".
        String thumnailRUL = Utils.isNullOrEmpty(_imagePath) ? ""
                : (AppData.getSignal().avatarsUrl + _fileName);
        _currentUser = new UserInfo();
        _currentUser.email = email;
        _currentUser.name = name;
        _currentUser.type = 0;
        _currentUser.password = password;
        _currentUser.thumbUrl = thumnailRUL;

        // signUpUrl is a format string that takes, in order: the encoded email, the encoded name,
        // the integer 0 (the same value stored as the user type), the encoded password and the
        // encoded thumbnail URL.
        String url = String.format(AppData.getSignal().signUpUrl,
                Utils.urlEncode(email), Utils.urlEncode(name),
                0, Utils.urlEncode(password),
                Utils.urlEncode(thumnailRUL));
        Utils.download(downloadCompleted, url);
        // The busy view is shown after the request is started, and the callback hides it on the UI
        // thread.
        showBusyAnimation();
    }

    /**
     * Handles the sign-up response. Whatever the outcome, it clears _isLoading first and posts
     * hiding the busy view to the UI thread.
     */
    DownloadCallback downloadCompleted = new DownloadCallback() {

        @Override
        public void returnResult(Object param, ResultType status, byte[] content) {
            _isLoading = false;
            MainActivity.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    hideBusyAnimation();
                }
            });
            // A successful download is parsed as JSON. When "Result" is true, "Content" supplies
            // the ID (parsed as a UUID), the record, following and follower counts, and the
            // server's ThumbUrl, which replaces the URL sent. A missing key or a malformed ID
            // throws, and the generic error toast is shown instead.
            if (status == ResultType.Success) {
                try {
                    String data = new String(content);

                    JSONObject jsonObj = new JSONObject(data);
                    if (jsonObj.getBoolean("Result")) {

                        JSONObject resultObj = jsonObj.getJSONObject("Content");
                        _currentUser.id = UUID.fromString(resultObj
                                .getString("ID"));

                        _currentUser.recordedCount = resultObj
                                .getInt("NumOfRecords");

                        _currentUser.followingCount = resultObj
                                .getInt("NumOfFollowing");

                        _currentUser.followerCount = resultObj
                                .getInt("NumOfFollowers");
                        _currentUser.thumbUrl = resultObj.getString("ThumbUrl");

                        // The user is stored before finishSignIn runs, and finishSignIn is posted
                        // to the UI thread in the same way as hiding the busy view.
                        AppData.setUserInfo(_currentUser);
                        MainActivity.getInstance().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                MainActivity.getInstance().finishSignIn(
                                        _requestAction);

                            }
                        });
                    } else {
                        // When "Result" is false, the server's "Message" text is shown.
                        Utils.showLongMessageToast(jsonObj.getString("Message"));
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                    Utils.showMessageToast(R.string.error_occurred);
                }
            }

            // Any status other than success shows the network error toast, and the content is not
            // read.
            if (status != ResultType.Success) {
                Utils.showMessageToast(MainActivity.getInstance().getString(
                        R.string.network_error));
            }
        }

    };

    private void hideBusyAnimation() {
        BusyAnimator.getInstance().hideBusyAnimation(containerView,
                _busyView);
    }

    private LoadingView _busyView;

    /**
     * The previous busy view is passed in and the returned one is kept, so hideBusyAnimation
     * removes that same instance.
     */
    private void showBusyAnimation() {
        _busyView = BusyAnimator.getInstance().showBusyAnimation(
                containerView, _busyView);
    }

    @Override
    public void setAvatarInfo(String fileName, String filePath) {
        _fileName = fileName;
        _imagePath = filePath;

    }

    @Override
    public ImageView getAvatarImage() {

        return (ImageView) _mainView.findViewById(R.id.user_profile_thumb);
    }

    @Override
    public void setLoading(boolean isLoading) {
        _isLoading = isLoading;

    }

}
