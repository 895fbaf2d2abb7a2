/*
 * Hosts the YouTube player that plays the backing video for a karaoke session and ties its events
 * to the owning activity. newInstance stores the song and activity and calls playVideo, which
 * reuses a live player or initializes a new one with the developer key from AppData's signal
 * config. Player listeners start recording on the first play, forward pauses and report the end of
 * the video. setFullScreen and the fullscreen listener keep fullscreen state, orientation requests
 * and the _isInit and isRotationChanged flags in step, and the playback controls swallow any
 * player exception.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.ixnenex.singandrecord.YoutubeSingKaraokeActivity;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ValidFragment")
public final class YoutubeSingPlayerFragment extends YouTubePlayerSupportFragment {

	private YouTubePlayer mYoutubePlayer;
	private boolean _isFullScreen = false;
	public boolean mIsNetworkError = false;

	private SongInfo _songInfo;
	private boolean isRotationChanged = false;
	private Timer _timer;
	private TimerTask _task;

	private YoutubeSingKaraokeActivity _singKaraokeActivity;
	
	public static YoutubeSingPlayerFragment newInstance(SongInfo song, YoutubeSingKaraokeActivity singKaraokeActivity) {
		YoutubeSingPlayerFragment fragment = new YoutubeSingPlayerFragment();
		fragment._songInfo = song;
		fragment._singKaraokeActivity = singKaraokeActivity;
		fragment.playVideo();
		return fragment;
	}

	public void playVideo() {
		playVideo(false);
	}
	
	/**
	 * Set by the first onPlaying so recording starts once per playback; restart clears it.
	 */
	private boolean _isVideoStarted;
	public void playVideo(final boolean cue) {
		// Loops only to recover from a failure: a throwing player is dropped to null, the loop
		// ends and a fresh player is initialized below.
		while (mYoutubePlayer != null) {
			try {
				if (cue) {
					mYoutubePlayer.cueVideo(_songInfo.youtubeId);
				} else {
					mYoutubePlayer.loadVideo(_songInfo.youtubeId);
				}
				return;
			} catch (Throwable e) {
				e.printStackTrace();
				mYoutubePlayer = null;
			}
		}
		
		initialize(AppData.getSignal().youtubeDeveloperKey, new YouTubePlayer.OnInitializedListener() {
			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
				// The player reference exists only from here on; controls called earlier hit a
				// null player and their exceptions are caught.
				mYoutubePlayer = youTubePlayer;
				mYoutubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
				if (cue) {
					mYoutubePlayer.cueVideo(_songInfo.youtubeId);
				} else {
					mYoutubePlayer.loadVideo(_songInfo.youtubeId);
				}
				
				initEventListener();

				mYoutubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE);

				// make the player view fill its parent
				ViewGroup.LayoutParams params = getView().getLayoutParams();
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				getView().setLayoutParams(params);
				
			}

			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
				// Only a flag is set; the video is not retried here.
				mIsNetworkError = true;
			}
		});
	}

	/**
	 * False until setFullScreen first passes its null check, so the first call is never skipped as
	 * a no-op.
	 */
	boolean _isInit = false;
	
	public void setFullScreen(boolean fullscreen) {
		if (mYoutubePlayer == null) {
			return;
		}
		
		if (_isInit && _isFullScreen == fullscreen) {
			isRotationChanged = false;
			return;
		}
		_isInit = true;
		// Marks this change as coming from code, so onFullscreen does not force landscape
		// orientation for it.
		isRotationChanged = true;

		try {
			mYoutubePlayer.setFullscreen(fullscreen);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void stop() {
		if (mYoutubePlayer != null) {
			try {
				mYoutubePlayer.pause();
				mYoutubePlayer.release();
			} catch (Throwable e) {
				e.printStackTrace();				
			}
		}
	}

	private void initEventListener() {
		mYoutubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {

			@Override
			public void onStopped() {
			}

			@Override
			public void onSeekTo(int newPositionMillis) {
			}

			@Override
			public void onPlaying() {
				if (!_isVideoStarted) {
					_isVideoStarted = true;
					_singKaraokeActivity.startRecording();
				}
			}

			@Override
			public void onPaused() {
				_singKaraokeActivity.pause();
			}

			@Override
			public void onBuffering(boolean isBuffering) {
			}
		});

		mYoutubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {

			@Override
			public void onLoading() {

			}

			@Override
			public void onLoaded(String videoId) {
			}

			@Override
			public void onAdStarted() {
			}

			@Override
			public void onVideoStarted() {
			}

			@Override
			public void onVideoEnded() {
				_singKaraokeActivity.done(true);
			}

			@Override
			public void onError(YouTubePlayer.ErrorReason reason) {
			}
		});

		mYoutubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
			@Override
			public void onFullscreen(boolean fullscreen) {
				if (_isInit && _isFullScreen == fullscreen) {
					isRotationChanged = false;
					return;
				}

				if (fullscreen) {
					// A fullscreen switch made by the user, not by setFullScreen, locks the
					// activity to sensor landscape; leaving fullscreen releases the lock.
					if (!isRotationChanged) {
						_singKaraokeActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					}
				} else {
					_singKaraokeActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
				
				isRotationChanged = false;

				_isFullScreen = fullscreen;
			}
		});
	}

	public boolean isFullScreen() {
		return _isFullScreen;
	}

	/**
	 * Cancels any pending timer first so at most one task is scheduled, then runs the task once
	 * after 3000 ms.
	 */
	public void startNextSong() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}

		_timer = new Timer();
		_task = new TimerTask() {
			@Override
			public void run() {
			}
		};

		_timer.schedule(_task, 3000);
	}

	public boolean isPlaying() {
		boolean rv = false;
		try {
			if (mYoutubePlayer != null) {
				rv = mYoutubePlayer.isPlaying();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return rv;
	}

	public int getCurrentPosition() {
		// Position and duration both read as 0 before a player exists.
		return mYoutubePlayer == null ? 0 : mYoutubePlayer
				.getCurrentTimeMillis();
	}

	public int getDuration() {
		return mYoutubePlayer == null ? 0 : mYoutubePlayer.getDurationMillis();
	}

	public void changeQuality() {
		
	}

	public void start() {
		try {
			mYoutubePlayer.play();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void pause() {
		try {
			mYoutubePlayer.pause();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void seekTo(int millis) {
		try {
			mYoutubePlayer.seekToMillis(millis);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void seekBackward() {
		try {
			// Steps back 15 s, clamped at 0: at 10000 ms the target -5000 becomes 0.
			int position = mYoutubePlayer.getCurrentTimeMillis() - 15000;
			if (position <= 0) {
				position = 0;
			}
			mYoutubePlayer.seekToMillis(position);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void seekForward() {
		try {
			int position = mYoutubePlayer.getCurrentTimeMillis() + 15000;
			// Steps forward 15 s but stops 1 s before the end: with a 200000 ms video at 190000
			// ms, 205000 is past the end, so it seeks to 199000.
			if (position >= mYoutubePlayer.getDurationMillis()) {
				position = mYoutubePlayer.getDurationMillis() - 1000;
			}
			mYoutubePlayer.seekToMillis(position);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void restart() {
		try {
			seekTo(0);
			// Clearing the flag lets the next onPlaying start recording again.
			_isVideoStarted = false;
			mYoutubePlayer.play();
		} catch (Throwable e) {
			e.printStackTrace();
		}		
	}
}
