/*
 * Hosts SignInBaseView inside the main_base_view frame so the sign-in screen can be a dialog's
 * content. It also wires the header's left button to dismiss the dialog and sets the title to the
 * sign-in string.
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

public class SignInDialogView extends FrameLayout{
	private Dialog _dialog;
	public SignInBaseView _signInView;

	@SuppressWarnings("deprecation")
	public SignInDialogView(final Context context, final Dialog dialog, int  requestAction) {
		super(context);

		this._dialog = dialog;

		ViewGroup contentView = (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.main_base_view, null);
		this._signInView = new SignInBaseView(getContext(), requestAction, this._dialog);
		Utils.setFullScreen(_signInView);
		// Setting mDialog is what lets a successful Facebook sign-up cancel this dialog.
		_signInView.mDialog = dialog;
		
		ViewGroup layoutContent = (ViewGroup)contentView.findViewById(R.id.layout_content);
		layoutContent.addView(_signInView);
		this.addView(contentView);
		this.init();
	}

	private void init() {
	    // The header lookups need the inflated frame to be attached first, which is why init runs
	    // after addView.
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
