// Stand-in for the player of the YouTube Android Player API (not served by Maven Central): it renders nothing. A clock
// (SystemClock.uptimeMillis) runs while it plays; each video lasts the system property stub.youtube.duration
// (milliseconds, 30000 by default). It reports load, play, pause, seek, full screen and end to the listeners on the
// main looper, as the real player reports them after the call.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class ClockPlayer implements YouTubePlayer {

	private static final int LOADED = 0, STARTED = 1, PLAYING = 2, PAUSED = 3, SEEK = 4, FULLSCREEN = 5;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable endTask = new Runnable() {
		@Override
		public void run() {
			positionMillis = durationMillis;
			playing = false;
			if (stateListener != null) {
				stateListener.onVideoEnded();
			}
		}
	};

	private PlaybackEventListener playbackListener;
	private PlayerStateChangeListener stateListener;
	private OnFullscreenListener fullscreenListener;
	private String videoId;
	private boolean released;
	private boolean playing;
	private boolean started;
	private int durationMillis;
	private int positionMillis;
	private long playStartedAt;

	@Override
	public void cueVideo(String videoId) {
		load(videoId);
	}

	@Override
	public void loadVideo(String videoId) {
		load(videoId);
		play();
	}

	private void load(String id) {
		checkNotReleased();
		handler.removeCallbacks(endTask);
		videoId = id;
		durationMillis = Integer.getInteger("stub.youtube.duration", 30000);
		positionMillis = 0;
		playing = false;
		started = false;
		report(LOADED, 0);
	}

	@Override
	public void setPlayerStyle(PlayerStyle style) {
		checkNotReleased();
	}

	@Override
	public void setFullscreenControlFlags(int flags) {
		checkNotReleased();
	}

	@Override
	public void setFullscreen(boolean fullscreen) {
		checkNotReleased();
		// Only reports here; the real player also switches its view to full screen.
		report(FULLSCREEN, fullscreen ? 1 : 0);
	}

	@Override
	public void play() {
		checkNotReleased();
		if (videoId == null || playing) {
			return;
		}
		if (positionMillis >= durationMillis) {
			positionMillis = 0;
		}
		playing = true;
		playStartedAt = SystemClock.uptimeMillis();
		handler.postAtTime(endTask, playStartedAt + durationMillis - positionMillis);
		if (!started) {
			started = true;
			report(STARTED, 0);
		}
		report(PLAYING, 0);
	}

	@Override
	public void pause() {
		checkNotReleased();
		if (playing) {
			positionMillis = getCurrentTimeMillis();
			playing = false;
			handler.removeCallbacks(endTask);
			report(PAUSED, 0);
		}
	}

	@Override
	public void release() {
		released = true;
		playing = false;
		handler.removeCallbacksAndMessages(null);
		playbackListener = null;
		stateListener = null;
		fullscreenListener = null;
	}

	@Override
	public boolean isPlaying() {
		checkNotReleased();
		return playing;
	}

	@Override
	public int getCurrentTimeMillis() {
		checkNotReleased();
		if (!playing) {
			return positionMillis;
		}
		return (int) Math.min(durationMillis, positionMillis + SystemClock.uptimeMillis() - playStartedAt);
	}

	@Override
	public int getDurationMillis() {
		checkNotReleased();
		return durationMillis;
	}

	@Override
	public void seekToMillis(int millis) {
		checkNotReleased();
		if (videoId == null) {
			return;
		}
		positionMillis = Math.max(0, Math.min(millis, durationMillis));
		if (playing) {
			playStartedAt = SystemClock.uptimeMillis();
			handler.removeCallbacks(endTask);
			handler.postAtTime(endTask, playStartedAt + durationMillis - positionMillis);
		}
		report(SEEK, positionMillis);
	}

	@Override
	public void setPlaybackEventListener(PlaybackEventListener listener) {
		checkNotReleased();
		playbackListener = listener;
	}

	@Override
	public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
		checkNotReleased();
		stateListener = listener;
	}

	@Override
	public void setOnFullscreenListener(OnFullscreenListener listener) {
		checkNotReleased();
		fullscreenListener = listener;
	}

	private void checkNotReleased() {
		if (released) {
			throw new IllegalStateException("This YouTubePlayer has been released");
		}
	}

	/** Tells the listeners set by the time the main looper runs it, as the real player does. */
	private void report(final int event, final int value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (event == LOADED && stateListener != null) {
					stateListener.onLoading();
					stateListener.onLoaded(videoId);
				} else if (event == STARTED && stateListener != null) {
					stateListener.onVideoStarted();
				} else if (event == PLAYING && playbackListener != null) {
					playbackListener.onPlaying();
				} else if (event == PAUSED && playbackListener != null) {
					playbackListener.onPaused();
				} else if (event == SEEK && playbackListener != null) {
					playbackListener.onSeekTo(value);
				} else if (event == FULLSCREEN && fullscreenListener != null) {
					fullscreenListener.onFullscreen(value == 1);
				}
			}
		});
	}
}
