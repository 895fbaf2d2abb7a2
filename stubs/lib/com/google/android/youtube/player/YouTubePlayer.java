// Stand-in for the YouTube Android Player API (not served by Maven Central): only the members this app calls.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	int FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE = 4;

	/**
	 * Only DEFAULT here; the real API also has MINIMAL and CHROMELESS.
	 */
	enum PlayerStyle {
		DEFAULT
	}

	/**
	 * No reasons are defined here, unlike the real API, so onError can never be handed one.
	 */
	enum ErrorReason {
	}

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean fullscreen);
	}

	void cueVideo(String videoId);

	void loadVideo(String videoId);

	void setPlayerStyle(PlayerStyle style);

	void setFullscreenControlFlags(int flags);

	void setFullscreen(boolean fullscreen);

	void play();

	void pause();

	void release();

	boolean isPlaying();

	int getCurrentTimeMillis();

	int getDurationMillis();

	void seekToMillis(int millis);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void setOnFullscreenListener(OnFullscreenListener listener);
}
