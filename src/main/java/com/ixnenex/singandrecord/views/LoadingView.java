package com.ixnenex.singandrecord.views;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The busy spinner BusyAnimator lays over a screen: it fills its parent, shows an indeterminate
 * progress bar in the middle and takes the touches so nothing under it reacts while it shows.
 */
public class LoadingView extends FrameLayout {

	public LoadingView(Context context) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Being clickable, it consumes the touches, so taps never reach the views under the
		// overlay.
		setClickable(true);

		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
