/*
 * A floating playback controller that inflates a control layout, wires its buttons and seek bar to
 * a VideoPlayerControls, and attaches itself to the bottom of an anchor view group while shown.
 * setMediaPlayer must come before setAnchorView, because building the layout reads the player. A
 * one-second timer runs from construction until onDestroy. On each tick it posts to the
 * MainActivity instance's UI thread, hides the controls after five idle seconds and calls the
 * player's processPlayingStatus. Interaction handlers reset the idle clock through keepShowing,
 * and a network error keeps the controls up and turns the play button into a retry button.
 */
package com.ixnenex.singandrecord.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.QualityAdapter;
import unnamed.Utils;
import unnamed.VideoPlayerControls;

public class PlayerIFrameControllerView extends FrameLayout {
	private static final String TAG = "VideoControllerView";

	private VideoPlayerControls mPlayer;
	private Context mContext;
	private ViewGroup mAnchor;
	private View mRoot;
	private ProgressBar mProgress;
	private TextView mEndTime, mCurrentTime;
	/**
	 * True from a successful show until hide; show sets it only when playback has started.
	 */
	private boolean mShowing;
	/**
	 * True while the user drags the seek bar; it stops both the auto-hide and progress updates
	 * from moving the thumb under the finger.
	 */
	private boolean mDragging;
	/**
	 * Idle time in milliseconds after which the timer hides the controls, measured from
	 * _startedTime.
	 */
	private static final int sDefaultTimeout = 5000;

	private Button buttonPlay;
	private Button buttonForward;
	private Button buttonRewind;
	private Button buttonLockRotation;
	private Button buttonSettings;
	private Button buttonZoom;

	private TextView textViewTitle;
	private RelativeLayout layoutNetworkError;
	private ViewGroup layoutBody;
	private Timer _timer;
	private TimerTask _task;
	/**
	 * Wall-clock milliseconds of the last show or interaction; the timer compares the current time
	 * against it.
	 */
	long _startedTime;
	public int mNewConfig;

	public PlayerIFrameControllerView(Context context) {

		super(context);
		mContext = context;
		Log.i(TAG, "VideoControllerView");
		startProgress();
	}

	public void setMediaPlayer(VideoPlayerControls player) {
		mPlayer = player;
		// Before setAnchorView builds the layout, buttonPlay is null and this returns without
		// effect.
		updatePausePlay();

	}

	/**
	 * Set the view that acts as the anchor for the control view. This can for
	 * example be a VideoView, or your Activity's main view.
	 *
	 * @param view
	 *            The view to which to anchor the controller when it is visible.
	 */
	public void setAnchorView(ViewGroup view) {
		// Clearing the old children first lets a second call replace the controller layout rather
		// than stack a new copy on top.
		mAnchor = view;
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		removeAllViews();
		View v = makeControllerView();
		addView(v, frameParams);
	}

	/**
	 * Create the view that holds the widgets that control playback. Derived
	 * classes can override this to create their own.
	 *
	 * @return The controller view.
	 */
	@SuppressLint("InflateParams")
	protected View makeControllerView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; its layout params come from the addView call in
		// setAnchorView.
		mRoot = inflater.inflate(R.layout.player_controller, null);
		initControllerView(mRoot);
		return mRoot;
	}

	private void initControllerView(View v) {
		buttonPlay = (Button) v.findViewById(R.id.button_pause);
		if (buttonPlay != null) {
			buttonPlay.requestFocus();
			buttonPlay.setOnClickListener(mPauseListener);
		}

		buttonForward = (Button) v.findViewById(R.id.button_forward);
		buttonRewind = (Button) v.findViewById(R.id.button_rewind);
		buttonLockRotation = (Button) v.findViewById(R.id.button_lock_rotation);
		buttonSettings = (Button) v.findViewById(R.id.button_settings);
		// buttonSettings and mPlayer are used here without a null check, so the layout must
		// contain button_settings and a player must already be set.
		buttonSettings.setVisibility(mPlayer.isSupportSettings() ? View.VISIBLE
				: View.GONE);
		buttonZoom = (Button) v.findViewById(R.id.button_zoom);
		textViewTitle = (TextView) v.findViewById(R.id.song_title);
		layoutNetworkError = (RelativeLayout) v
				.findViewById(R.id.layout_connection_error);
		layoutBody = (ViewGroup) v.findViewById(R.id.layout_body);

		if (buttonSettings != null) {
			buttonSettings.setOnClickListener(mSettingsListener);
		}

		if (buttonForward != null) {
			buttonForward.setOnClickListener(mFfwdListener);
		}

		if (buttonRewind != null) {
			buttonRewind.setOnClickListener(mRewListener);
		}
		if (buttonLockRotation != null) {
			buttonLockRotation.setOnClickListener(mLockRotationListener);
		}
		if (buttonZoom != null) {
			buttonZoom.setOnClickListener(mZoomListener);
		}
		// Tapping the body hides the controller unless a network error is shown
		if (layoutBody != null) {
			layoutBody.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!mPlayer.getIsNetworkError()) {
						hide();
					}
				}
			});
		}

		mProgress = (ProgressBar) v.findViewById(R.id.seekbar_progress);
		if (mProgress != null) {
			if (mProgress instanceof SeekBar) {
				SeekBar seeker = (SeekBar) mProgress;
				seeker.setOnSeekBarChangeListener(mSeekListener);
			}
			// 1000 is only a starting maximum; setProgress(int) replaces it with the player's
			// duration.
			mProgress.setMax(1000);
		}

		mEndTime = (TextView) v.findViewById(R.id.time);
		mCurrentTime = (TextView) v.findViewById(R.id.time_current);
		// The rotation icon and any current network error are taken from the player when the
		// layout is built.
		displayLockRotationButton();
		if (mPlayer.getIsNetworkError()) {
			updateNetworkError();
		}
	}

	public void setSongTitle(String songTitle) {
		if (textViewTitle != null) {
			textViewTitle.setText(songTitle);
		}
	}

	public void show() {
		// Until the player reports that playback has started, show does nothing and mShowing stays
		// false.
		if (mPlayer.isPlayingStarted()) {
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			// A view can have only one parent, so it is detached before addView; otherwise addView
			// would throw IllegalStateException.
			if (getParent() != null) {
				((ViewGroup) getParent()).removeView(this);
			}
			mAnchor.addView(this, frameParams);
			mShowing = true;
			// Starts a fresh five-second idle window.
			_startedTime = new java.util.Date().getTime();
			updatePausePlay();
		}
	}

	public void keepShowing() {
		_startedTime = new java.util.Date().getTime();
	}

	public void startProgress() {
		// The null check makes repeated calls harmless; after onDestroy nulls the timer, calling
		// this again builds a new one.
		if (_timer == null) {
			_timer = new Timer();
			_task = new TimerTask() {

				@Override
				public void run() {
					// TimerTask runs on a background thread, so view work is posted to the UI
					// thread.
					MainActivity.getInstance().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Any exception in a tick, including one thrown before setMediaPlayer,
							// is printed and the timer keeps running.
							try {
								// Example: _startedTime 10000 and now 15001 give 5001 > 5000, so
								// the controls hide unless dragging or a network error is shown.
								if (new java.util.Date().getTime()
										- _startedTime > sDefaultTimeout
										&& !mDragging) {
									if (!mPlayer.getIsNetworkError()) {
										hide();
									}
								}
								setProgress();
							} catch (Throwable ex) {
								ex.printStackTrace();
							}

						}
					});
				}
			};
			// First tick after one second, then one per second.
			_timer.schedule(_task, 1000, 1000);
		}
	}

	public void onDestroy() {
		if (_timer != null) {
			// A cancelled Timer cannot be reused; nulling it lets startProgress create a new one.
			_timer.cancel();
			_timer = null;
		}
		if (_task != null) {
			_task.cancel();
			_task = null;
		}
	}

	public boolean isShowing() {
		return mShowing;
	}

	/**
	 * Remove the controller from the screen.
	 */
	public void hide() {
		// Without an anchor the controller was never added, so there is nothing to remove.
		if (mAnchor == null) {
			return;
		}

		try {
			// The quality popup is dismissed along with the controls; if removal throws
			// IllegalArgumentException, mShowing is still cleared.
			mAnchor.removeView(this);

			if (_popupQuality != null) {
				_popupQuality.dismiss();
			}
		} catch (IllegalArgumentException ex) {
			Log.w("MediaController", "already removed");
		}
		mShowing = false;
	}

	public void hideQualityOptions() {
		if (_popupQuality != null) {
			_popupQuality.dismiss();
		}
	}

	public int getProgress() {
		return mProgress == null ? 0 : mProgress.getProgress();
	}

	/**
	 * The timer's no-argument overload only asks the player to process its status; the int
	 * overload is what updates the widgets.
	 */
	private void setProgress() {
		mPlayer.processPlayingStatus();
	}

	public void setProgress(int progress) {
		if (mPlayer == null || mDragging || mEndTime == null) {
			return;
		}

		int duration = mPlayer.getDuration();
		// Durations above 36000 leave the bar and labels unchanged; for example, 36001 returns
		// here before anything is set.
		if (duration > 10 * 60 * 60) {
			return;
		}
		if (mProgress != null) {
			// Setting the max to the duration puts progress and duration in the same units; for
			// example, duration 240 and progress 60 put the thumb at one quarter.
			mProgress.setMax(duration);
			mProgress.setProgress(progress);
		}
		mEndTime.setText(Utils.secondToString(duration));
		if (mCurrentTime != null)
			mCurrentTime.setText(Utils.secondToString(progress));
	}

	public void updatePausePlay() {
		if (buttonPlay == null || mPlayer == null) {
			return;
		}

		updatePlayIcon(mPlayer.isPlaying());
	}

	/**
	 * Used when the caller already knows the playing state; unlike the other overload, it also
	 * requires mRoot.
	 */
	public void updatePausePlay(boolean isPlaying) {
		if (mRoot == null || buttonPlay == null || mPlayer == null) {
			return;
		}

		updatePlayIcon(isPlaying);
	}

	/**
	 * Landscape uses yt_player_pause and yt_player_play, other orientations the _1 variants, with
	 * the orientation read from MainActivity on each call.
	 */
	private void updatePlayIcon(boolean isPlaying) {
		if (isPlaying) {
			if (MainActivity.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				buttonPlay.setBackgroundResource(R.drawable.yt_player_pause);
			} else {
				buttonPlay.setBackgroundResource(R.drawable.yt_player_pause_1);
			}
		} else {
			if (MainActivity.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				buttonPlay.setBackgroundResource(R.drawable.yt_player_play);
			} else {
				buttonPlay
						.setBackgroundResource(R.drawable.yt_player_play_1);
			}

		}
	}

	public void hideNetworkError() {
		if (layoutNetworkError != null) {
			layoutNetworkError.setVisibility(View.GONE);
		}
	}

	public void updateNetworkError() {
		if (mRoot == null || buttonPlay == null || mPlayer == null
				|| layoutNetworkError == null) {
			return;
		}
		// show attaches the controls only if playback has started, but the error layout is made
		// visible either way.
		this.show();
		layoutNetworkError.setVisibility(View.VISIBLE);
		updatePlayIcon(false);
		// The play button temporarily becomes a retry button: a click hides the error, reloads the
		// video and restores mPauseListener.
		buttonPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutNetworkError.setVisibility(View.GONE);
				mPlayer.loadNewVideo();
				buttonPlay.setOnClickListener(mPauseListener);
			}
		});
	}

	private void doPauseResume() {
		if (mPlayer == null) {
			return;
		}

		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		} else {
			mPlayer.start();
		}
		// The icon follows the player's state after the call instead of assuming the toggle
		// succeeded.
		updatePausePlay(mPlayer.isPlaying());
	}

	/**
	 * The open quality popup, or null; the item-click and dismiss handlers clear it, so hide and
	 * hideQualityOptions dismiss only a live popup.
	 */
	private ListPopupWindow _popupQuality;

	private View.OnClickListener mSettingsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				final ArrayList<String> items = mPlayer.getQualityList();

				// With no qualities, no popup is created.
				if (items.size() == 0) {
					return;
				}

				_popupQuality = new ListPopupWindow(getContext());

				_popupQuality.setAdapter(new QualityAdapter(getContext(), items,
						mPlayer.getCurrentQuality()));

				_popupQuality.setAnchorView(buttonSettings);
				_popupQuality.setWidth(Utils.pointToPixels(60));
				// Outside landscape the popup is shifted up by one 30-point row per item plus one;
				// with 3 items, that is -(4 * pointToPixels(30)) pixels.
				if (MainActivity.getInstance().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					_popupQuality.setVerticalOffset(0
							- ((items.size() + 1) * Utils
									.pointToPixels(30)));
				}

				_popupQuality
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								mPlayer.setQuality(items.get(position));
								_popupQuality.dismiss();

								_popupQuality = null;
							}
						});
				_popupQuality
						.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								_popupQuality = null;
							}
						});
				_popupQuality.show();
				// Resets the idle clock, but the timer can still hide the controls and dismiss the
				// popup five idle seconds later.
				keepShowing();

			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	public void setEnabled(boolean enabled) {
		if (buttonPlay != null) {
			buttonPlay.setEnabled(enabled);
		}
		if (buttonForward != null) {
			buttonForward.setEnabled(enabled);
		}
		if (buttonRewind != null) {
			buttonRewind.setEnabled(enabled);
		}
		if (mProgress != null) {
			mProgress.setEnabled(enabled);
		}
		// Only play, forward, rewind and the seek bar are toggled; settings, zoom and
		// rotation-lock buttons keep their state.
		super.setEnabled(enabled);
	}

	private View.OnClickListener mPauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doPauseResume();
		}
	};

	/**
	 * Seeking happens only on release, so mid-drag changes are ignored.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			mDragging = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			if (mPlayer != null) {
				// Playback is paused, moved and then always started, even if it was paused before
				// the drag.
				int pos = bar.getProgress();
				mPlayer.pause();
				mPlayer.seekTo(pos);
				mPlayer.start();
				if (mCurrentTime != null)
					mCurrentTime.setText(Utils.secondToString(pos));
				// mDragging is cleared only when a player is set.
				mDragging = false;
				keepShowing();
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			// Checks the orientation of the screen
			mNewConfig = newConfig.orientation;
			// Play icons differ by orientation, and the popup's offset was computed for the old
			// orientation, so the icon is refreshed and the popup closed.
			updatePausePlay();
			hideQualityOptions();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	private View.OnClickListener mRewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mPlayer != null) {
				mPlayer.seekBackward();
				keepShowing();
			}
		}
	};

	private View.OnClickListener mFfwdListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mPlayer != null) {
				mPlayer.seekForward();
				keepShowing();
			}
		}
	};
	/**
	 * Unlike forward and rewind, zoom does not reset the idle clock.
	 */
	private View.OnClickListener mZoomListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mPlayer != null) {
				mPlayer.doZoom();
			}
		}
	};
	private View.OnClickListener mLockRotationListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mPlayer == null || buttonLockRotation == null) {
				return;
			}
			// The icon set here is immediately recomputed by changeRotationState from the player's
			// updated state, so the final icon matches what the player reports.
			if (mPlayer.getIsRotationLocked()) {
				buttonLockRotation
						.setBackgroundResource(R.drawable.yt_player_rotation);
				mPlayer.unlockRotation();
			} else {
				buttonLockRotation
						.setBackgroundResource(R.drawable.yt_player_rotation_lock);
				mPlayer.lockRotation();
			}
			changeRotationState();
		}
	};

	/**
	 * When the lock button exists, this requires a player, because mPlayer is read without a null
	 * check.
	 */
	public void changeRotationState() {
		if (buttonLockRotation != null) {
			if (!mPlayer.getIsRotationLocked()) {
				buttonLockRotation
						.setBackgroundResource(R.drawable.yt_player_rotation);
			} else {
				buttonLockRotation
						.setBackgroundResource(R.drawable.yt_player_rotation_lock);
			}
		}
	}

	/**
	 * Uses the same state-to-icon mapping as changeRotationState, but tolerates a missing player
	 * and prints any exception.
	 */
	public void displayLockRotationButton() {
		try {
			if (mPlayer != null && buttonLockRotation != null) {
				int imageResourceId = mPlayer.getIsRotationLocked() ? R.drawable.yt_player_rotation_lock
						: R.drawable.yt_player_rotation;
				buttonLockRotation.setBackgroundResource(imageResourceId);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
}
