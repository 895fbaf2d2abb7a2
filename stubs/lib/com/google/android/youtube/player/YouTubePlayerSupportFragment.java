// Stand-in for the YouTube Android Player API (not served by Maven Central): only the members this app calls. Its view
// is empty; once the fragment has started, initialize hands over a ClockPlayer.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	private YouTubePlayer.OnInitializedListener pendingListener;
	private ClockPlayer player;
	private boolean started;

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		pendingListener = listener;
		if (started) {
			deliverPlayer();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
		started = true;
		deliverPlayer();
	}

	@Override
	public void onStop() {
		started = false;
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}

	private void deliverPlayer() {
		if (pendingListener != null) {
			YouTubePlayer.OnInitializedListener listener = pendingListener;
			pendingListener = null;
			if (player != null) {
				player.release();
			}
			player = new ClockPlayer();
			listener.onInitializationSuccess(this, player, false);
		}
	}
}
