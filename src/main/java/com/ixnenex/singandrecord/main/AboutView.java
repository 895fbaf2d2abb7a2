/*
 * Builds the About tab as a FrameLayout. The constructor inflates a container and the about layout
 * through MainActivity's inflater, wires the feedback row to Utils.sendFeedback, and fills in the
 * feedback message from AppData's signal and a fixed version string. It then adds the container to
 * itself. The Tab methods report a back-style left title, no right title, no click listener and a
 * non-root tab. doBack hands control to the SettingsFragment passed in, so that fragment decides
 * where back leads.
 */
package com.ixnenex.singandrecord.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;

import unnamed.AppData;
import unnamed.Constants;
import unnamed.Utils;
import unnamed.Tab;
import unnamed.SettingsFragment;

public class AboutView extends FrameLayout implements Tab {
	
	private ViewGroup containerView;
	SettingsFragment _settingsView;

	
	@Override
	public Constants.LeftTitleType getLeftTitleType() {
		return Constants.LeftTitleType.Back;
		
	}
	
	@Override
	public String getTitle() {		
		return "About";
	}
	
	
	@Override
	public boolean isRoot() {
		return false;
	}
	
	@Override
	public String getRightTitle() {		
		return null;
	}
	
	@Override
	public OnClickListener getOnClickListener() {
		return null;
	}
		
	public AboutView(Context context, SettingsFragment settingsView) {
		super(context);
		_settingsView = settingsView;
		// Both layouts are inflated without a parent, so their root layout parameters from XML are
		// not applied.
		containerView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
		View aboutView = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.about, null);
		
		LinearLayout layoutSendFeedback = (LinearLayout) aboutView.findViewById(R.id.layout_send_feedback); 
		layoutSendFeedback.setOnClickListener(new OnClickListener() {
	
	@Override
	public void onClick(View v) {
		Utils.sendFeedback();
			}
		});
		
		TextView tvFeedbackMessage = (TextView) aboutView.findViewById(R.id.tv_feedbackMsg);
		tvFeedbackMessage.setText(AppData.getSignal().feedbackMsg);
		
		containerView.addView(aboutView);
		
		TextView tvVersion = (TextView) aboutView.findViewById(R.id.tv_version);
		tvVersion.setText("3.5.1");
		
	
		addView(containerView);
	}

	@Override
	public Constants.RightTitleType getRightTitleType() {
		return Constants.RightTitleType.None;
	}

	@Override
	public Tab getITab() {
		return null;
	}

	@Override
	public void doBack() {
		_settingsView.doBack();
	}
	
}
