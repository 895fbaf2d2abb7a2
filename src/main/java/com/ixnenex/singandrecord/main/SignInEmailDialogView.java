/*
 * Hosts SignInEmailBaseView inside the main_base_view frame so the email sign-in form can fill a
 * dialog. The header's left button dismisses the dialog, and the title is set to the sign-in
 * string.
 */
package com.ixnenex.singandrecord.main;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;

import unnamed.Utils;

public class SignInEmailDialogView extends FrameLayout{
	private Dialog _dialog;
	public SignInEmailBaseView _signInEmailView;

	public SignInEmailDialogView(final Context context, final Dialog dialog, final int requestAction) {
		super(context);
		
		this._dialog = dialog;

		ViewGroup contentView = (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.main_base_view, null);
		// The base view gets no dialog reference, so the header button below is this view's only
		// way of closing the dialog.
		this._signInEmailView = new SignInEmailBaseView(getContext(), requestAction);
		Utils.setFullScreen(_signInEmailView);

		ViewGroup layoutContent = (ViewGroup)contentView.findViewById(R.id.layout_content);
		layoutContent.addView(_signInEmailView);
		this.addView(contentView);
		this.init();
	}

	private void init() {
	    // findViewById searches the inflated frame, which the constructor has already attached by
	    // the time init runs.
	    this.findViewById(R.id.layout_header_left).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_dialog.dismiss();
			}
		});
	    
	    TextView titleTextView = (TextView)this.findViewById(R.id.text_view_title);
	    titleTextView.setText(MainActivity.getInstance().getString(R.string.sign_in));
	}
}
