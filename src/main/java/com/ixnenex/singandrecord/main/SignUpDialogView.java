/*
 * Wraps a SignUpBaseView in a layout with a header, sets the header title to the sign-up string
 * and makes the header's left item dismiss the given dialog. The dialog and request action are
 * passed on to the inner view, and activity results are forwarded to it so that avatar picking
 * works inside the dialog.
 */
package com.ixnenex.singandrecord.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;

import unnamed.Utils;

public class SignUpDialogView extends FrameLayout {
    private Dialog _dialog;

    public SignUpBaseView _signUpBaseView;

    public SignUpDialogView(Context context, Dialog dialog, int requestAction) {
        super(context);
        _dialog = dialog;
        ViewGroup containerView = (ViewGroup) MainActivity.getInstance()
                .getLayoutInflater().inflate(R.layout.main_base_view, null);

        _signUpBaseView = new SignUpBaseView(getContext(), requestAction,
                _dialog);
        Utils.setFullScreen(_signUpBaseView);

        ((ViewGroup) containerView.findViewById(R.id.layout_content))
                .addView(_signUpBaseView);

        addView(containerView);
        // init finds the header views through this view, so it has to run after containerView has
        // been added.
        init();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The inner view is created in the constructor, so this check only matters if the public
        // field is later reset to null.
        if (_signUpBaseView != null) {
            _signUpBaseView.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void init() {
        findViewById(R.id.layout_header_left).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        _dialog.dismiss();

                    }
                });
        ((TextView) findViewById(R.id.text_view_title)).setText(MainActivity
                .getInstance().getString(R.string.sign_up));

    }
}
