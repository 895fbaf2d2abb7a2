/*
 * Plays back a just-finished or saved singing recording against its backing music, and lets the
 * user save, share and adjust the music volume. The voice recording runs in one MediaPlayer; the
 * music runs either in a second MediaPlayer (a local or streamed m4a) or in a YouTube player
 * fragment that is handed the voice player and drives it. onCreateView chooses the recording path
 * and calls init, which builds the view and, for an already saved record, prepares and starts
 * audio at once; an unsaved recording waits for the preview button. prepareAudio creates the
 * players, playAudio starts them together, and stop or destroy releases them so prepareAudio can
 * rebuild them from the current _filePath. save may first convert the wav on a worker thread and
 * then call itself again on the UI thread.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.views.LoadingView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public final class FinishSingFragment extends BaseFragment implements PlayerHost {
	private SongInfo _songInfo;
	private String _filePath, _filePathM4a;
	private boolean _isFromMyRecord, _isSaved;
	private MediaPlayer _mediaPlayer, _mediaPlayerBackgroundMusic;
	private ViewGroup _mainView;
	private VideoPlayerControls _youtubePlayerApiView;
	private LoadingView _loadingView;
	private boolean _isAudioPrepared, _isRoot, _isPlayerInitiated;
	private Timer _timer;
	private TimerTask _task;
	
	/**
	 * Fields are assigned directly rather than through an argument Bundle, so an instance built
	 * any other way has a null _songInfo.
	 */
	public static FinishSingFragment newInstance(SongInfo songInfo, boolean isMyRecord){
		FinishSingFragment form = new FinishSingFragment();
		form._songInfo = songInfo;
		form._isFromMyRecord = isMyRecord;
		return form;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without song data there is nothing to play, so an empty placeholder view is returned and
		// init is never run.
		if(_songInfo == null) return new View(getActivity());
		
		// A fresh recording is read from the song's temporary wav; a record opened from My Records
		// uses its stored path and counts as already saved and as root.
		if(!_isFromMyRecord){
			_filePath = Constants.FOLDER_RECORDS + "/" + _songInfo.getID() + "/Temp" + "/tmp.wav";
		} else {
			_filePath = _songInfo.recordPath;
			_isSaved = true;
			_isRoot = true;
		}
		
		_mainView = createContainerView();
		Utils.setFullScreen(_mainView);
		init();
		return _mainView;
	}
	
	private void init()
	{
		createView();
		((TextView)_mainView.findViewById(R.id.tv_music_volume)).setText(Float.toString(_songInfo.volume));
		((ViewGroup)_mainView.findViewById(R.id.layout_adjust_volume)).setVisibility(_isSaved ? View.VISIBLE : View.GONE);
		if(_isSaved)
		{
			boolean isYoutubeSong = !Utils.isNullOrEmpty(_songInfo.youtubeId);
			// For a saved record playback starts immediately; for a YouTube song the voice player
			// is paused again at the end of this block so the video fragment decides when the
			// voice runs.
			prepareAudio(true);
			if(!Utils.isNullOrEmpty(_songInfo.youtubeId)) {
				_mainView.findViewById(R.id.layout_youtube_player).setVisibility(View.VISIBLE);
				_youtubePlayerApiView = YoutubePlayerFragment.newInstance(_songInfo.youtubeId, _songInfo.title, _songInfo.volume, _mediaPlayer, this, true);
				replaceFragment((Fragment)_youtubePlayerApiView);
				// Re-applies the current orientation through the activity so the new player
				// fragment gets its full-screen or portrait layout straight away.
				MainActivity.getInstance().onConfigurationChanged(MainActivity.getInstance().getResources().getConfiguration());
			} else {
				_mainView.findViewById(R.id.layout_preview).setVisibility(View.VISIBLE);
			}
			if(isYoutubeSong && _mediaPlayer != null) _mediaPlayer.pause();
			_isPlayerInitiated = true;
			onConfigurationChanged(getResources().getConfiguration());
		}	
	}
	
	private ViewGroup createContainerView(){
		return (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
	}
	
	private void createView(){
		View v = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.finish_sing_view, null);
		((Button)v.findViewById(R.id.button_preview)).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				try {
					// Once players exist, further taps do nothing, so a second YouTube fragment is
					// never stacked on the first.
					if(_isPlayerInitiated) return;
					View layoutPreview = _mainView.findViewById(R.id.layout_preview);
					((ViewGroup)_mainView.findViewById(R.id.layout_adjust_volume)).setVisibility(View.VISIBLE);
					prepareAudio(true);
					if(!Utils.isNullOrEmpty(_songInfo.youtubeId)){
						_youtubePlayerApiView = YoutubePlayerFragment.newInstance(_songInfo.youtubeId, _songInfo.title, _songInfo.volume, _mediaPlayer, FinishSingFragment.this, true);
						replaceFragment((Fragment)_youtubePlayerApiView);
						MainActivity.getInstance().onConfigurationChanged(MainActivity.getInstance().getResources().getConfiguration());
						if(_mediaPlayer != null) _mediaPlayer.pause();
					} else {
						layoutPreview.setVisibility(View.VISIBLE);
					}
					_isPlayerInitiated = true;
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
		});
		
		final Button buttonPause = (Button)v.findViewById(R.id.button_audio_pause);
		// Toggles the voice and the local music together and swaps the icon to match; with a
		// YouTube song only the voice player is paused or resumed here.
		buttonPause.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(_mediaPlayer == null) return;
				if(_mediaPlayer.isPlaying()){
					_mediaPlayer.pause();
					if(_mediaPlayerBackgroundMusic != null) _mediaPlayerBackgroundMusic.pause();
					buttonPause.setBackgroundResource(R.drawable.ic_play_1);
				} else {
					_mediaPlayer.start();	
					if(_mediaPlayerBackgroundMusic != null) _mediaPlayerBackgroundMusic.start();
					buttonPause.setBackgroundResource(R.drawable.ic_pause_1);
				}			
			}		
		});
		final Button buttonSave = (Button)v.findViewById(R.id.button_save);
		buttonSave.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				save();
			}		
		});
		((Button)v.findViewById(R.id.button_share)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				pause();
				// Shares whatever _filePath currently points at, which is still the temporary wav
				// if the recording has not been saved.
				ShareSongFragment form = ShareSongFragment.newInstance(FinishSingFragment.this, _songInfo, _filePath);
				MainActivity.getInstance().launchFragment(form);
			}		
		});
		if(_isSaved)
			buttonSave.setBackgroundResource(R.drawable.ic_saved);
		
		// The container is cleared first so calling init again, as changeToYoutubePlayer(true)
		// does, replaces the old screen instead of adding a second one.
		_mainView.removeAllViews();
		_mainView.addView(v);
	}
	
	/**
	 * Syncs the play/pause icon with the voice player's real state; with no voice player the icon
	 * is left unchanged.
	 */
	private void updatePlayState(){
		if(_mediaPlayer != null){
			Button button = (Button)_mainView.findViewById(R.id.button_audio_pause);
			if(!_mediaPlayer.isPlaying()){
				button.setBackgroundResource(R.drawable.ic_play_1);				
			} else {
				button.setBackgroundResource(R.drawable.ic_pause_1);
			}
		}
	}
	
	private void prepareAudio(final boolean doPlaying){	
		// With no recording file a toast is shown and both players stay as they were, so later
		// calls that check for null do nothing.
		if(!FileUtils.exists(_filePath)) {
			Utils.showMessageToast(MainActivity.getInstance().getString(R.string.error_occurred));
			return;
		}
		
		try {
			_isAudioPrepared = true;
			if(_mediaPlayer == null){
				_mediaPlayer = new MediaPlayer();
				_mediaPlayer.setDataSource(_filePath);
				_mediaPlayer.setOnPreparedListener(new OnPreparedListener(){
					@Override
					public void onPrepared(MediaPlayer mp) {
						// getDuration() is in milliseconds and the division is on ints, so the
						// seconds are truncated before rounding: 125,900 ms gives 125, not 126.
						float second = mp.getDuration()/1000;
						_songInfo.recordDuration = Math.round(second); 
					}			
				});
				_mediaPlayer.setOnCompletionListener(new OnCompletionListener(){
					@Override
					public void onCompletion(MediaPlayer mp) {
						((Button)_mainView.findViewById(R.id.button_audio_pause)).setBackgroundResource(R.drawable.ic_play_1);
						// Paused and rewound, not stopped, so the next play starts the music again with the voice.
						if(_mediaPlayerBackgroundMusic != null){
							_mediaPlayerBackgroundMusic.pause();
							_mediaPlayerBackgroundMusic.seekTo(0);
						}
					}		
				});
				// The voice file is local, so it is prepared synchronously and is ready before
				// anything below tries to start it.
				_mediaPlayer.prepare();
				if(_youtubePlayerApiView != null)
					_youtubePlayerApiView.setMediaPlayerPrepared();
				// The progress timer runs only when the music is played locally; a YouTube song
				// shows its progress in the player fragment instead.
				if(Utils.isNullOrEmpty(_songInfo.youtubeId))
					showTime();
			}
			_mainView.findViewById(R.id.button_adjust_volume).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					showVolumeControls();
				}
			});
			
			// For a YouTube song no local music is needed, so playback can start at once; the same
			// holds when a music player already exists, because its onPrepared callback will not
			// fire again.
			boolean isGenerated = !Utils.isNullOrEmpty(_songInfo.youtubeId);
			// Without a YouTube video the backing track is played from a local file, or streamed when it is missing
			if(!isGenerated){
				_filePathM4a = Constants.FOLDER_DATA + String.format("/%s.m4a", _songInfo.myID);
				if(!FileUtils.exists(_filePathM4a)){
					// The local copy is preferred; when it is missing the same file name is
					// streamed from the data URL.
					_filePathM4a = AppData.getSignal().dataUrl + String.format("/%s.m4a", _songInfo.myID);
				}
				if(_mediaPlayerBackgroundMusic == null){
					_mediaPlayerBackgroundMusic = new MediaPlayer();
					_mediaPlayerBackgroundMusic.setDataSource(_filePathM4a);
					_mediaPlayerBackgroundMusic.setOnPreparedListener(new OnPreparedListener(){
						@Override
						public void onPrepared(MediaPlayer mp) {
							// A new music player is prepared asynchronously, since it may be a
							// stream; voice and music are both started only from this callback so
							// they begin together.
							if(doPlaying) playAudio();
						}
					});
					_mediaPlayerBackgroundMusic.prepareAsync();					
				} else {
					isGenerated = true;
				}			
			}
			if(doPlaying && isGenerated){
				playAudio();
			}
			
		} catch (Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * The stored volume is applied to the music on every start, and the voice player is started
	 * only if it is not already running, so a repeated call does not restart it.
	 */
	private void playAudio(){
		try {
			initEvents();
			if(_mediaPlayerBackgroundMusic != null){
				_mediaPlayerBackgroundMusic.setVolume(_songInfo.volume, _songInfo.volume);
				_mediaPlayerBackgroundMusic.start();
			}
			if(_mediaPlayer != null && !_mediaPlayer.isPlaying())
				_mediaPlayer.start();
			updatePlayState();
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void initEvents(){
		SeekBar seekBar = (SeekBar)_mainView.findViewById(R.id.progress_bar);		
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				doSeekTo(seekBar);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {}	
		});
	}
	
	/**
	 * Sets both flags so that save() only reports the record as already saved and the tab's
	 * isRoot() returns true.
	 */
	public void markRecordSaved(){
		_isRoot = true;
		_isSaved = true;
	}
	
	private void save(){
		try {
			// A second save is refused with a toast, so one recording is never stored as two
			// records.
			if(_isSaved){
				Utils.showMessageToast(MainActivity.getInstance().getString(R.string.my_record_saved));
				return;
			}
			
			// Any path that is not m4a, meaning the temporary wav, is converted first; the method
			// returns here and is called again on the UI thread after the conversion.
			if(_filePath.contains(".m4a") == false){
				// Convert the wav recording to m4a in the background, then save again
				_loadingView = BusyAnimator.getInstance().showBusyAnimation(_mainView, _loadingView);
				new Thread(new Runnable(){
					@Override
					public void run() {
						String newFile = Utils.generateNewFileName(Constants.FOLDER_RECORDS + "/" + _songInfo.getID(), "record.m4a");
						Utils.convertWavToM4a(_filePath, newFile);
						// The wav is deleted and the path is switched only after the conversion
						// returns, so the UI never points at a half-written m4a; when no m4a came
						// out (not even the conversion's fallback move), the wav is kept and nothing
						// is saved.
						final boolean isConverted = FileUtils.exists(newFile);
						if(isConverted){
							FileUtils.deleteFile(_filePath);
							_filePath = newFile;
						}
						MainActivity.getInstance().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								BusyAnimator.getInstance().hideBusyAnimation(_mainView, _loadingView);
								// On the repeated call _filePath is an m4a path, so the conversion
								// branch is skipped.
								if(isConverted) save();
								else Utils.showMessageToast(MainActivity.getInstance().getString(R.string.error_occurred));
							}						
						});
					}			
				}).start();
				
				return;
			}else if(!_filePath.contains("record.m4a") && !_filePath.contains("record-")){
				String newFileName = Utils.generateNewFileName(Constants.FOLDER_RECORDS + "/" + _songInfo.getID(), "record.m4a");		
				FileUtils.moveFile(_filePath, newFileName);
				stop();
				_filePath = newFileName;
				if(_isAudioPrepared) prepareAudio(false);
				
			}	
			    // The record gets a random id, its final path and the save time in epoch
			    // milliseconds before it is stored and the My Records list is refreshed.
			    _songInfo.recordID = UUID.randomUUID().toString();
		        _songInfo.recordPath = _filePath;
		        _songInfo.recordDateTime = new Date().getTime();
		        SymbolTable.RecordStore.saveRecord(_songInfo);
		        MainActivity.getInstance().refreshMyRecords();
		        Utils.showMessageToast(MainActivity.getInstance().getString(R.string.saved));
		        // From here on the tab reports root and the save button shows the saved icon.
		        _isRoot = true;
		        _isSaved = true;
		        ((Button)_mainView.findViewById(R.id.button_save)).setBackgroundResource(R.drawable.ic_saved);
		        
		} catch (Throwable ex){
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Creates at most one timer: the first tick comes after one second and then every second, and
	 * each tick is moved to the UI thread because the views may only be touched there.
	 */
	private void showTime(){	
		if(_timer == null){
			_timer = new Timer();	
			_task = new TimerTask(){
				@Override
				public void run() {
					MainActivity.getInstance().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(_mediaPlayer == null) return;
							try {
								SeekBar seekBar = (SeekBar)_mainView.findViewById(R.id.progress_bar);
								TextView tvTime = (TextView)_mainView.findViewById(R.id.tv_time);
								// Both values are whole seconds: at 42,700 ms of 95,400 ms the
								// seek bar gets max 95 and progress 42, and the time label shows
								// 42 seconds.
								int secondPlayed = _mediaPlayer.getCurrentPosition()/1000;
								int fullDuration = _mediaPlayer.getDuration()/1000;
								tvTime.setText(Utils.secondToString(secondPlayed));
								seekBar.setMax(fullDuration);
								seekBar.setProgress(secondPlayed);
								
								Utils.println("_mediaPlayerBackgroundMusic:" + _mediaPlayerBackgroundMusic.getCurrentPosition());
							} catch (Throwable ex){
								ex.printStackTrace();
							}
						}				
					});			
				}			
			};
			_timer.schedule(_task, 1000, 1000);
		}	
	}
	
	/**
	 * Both references are cleared so a later showTime call can create a fresh timer.
	 */
	private void stopTimer(){
		if(_timer != null){
			_timer.cancel();
			_timer = null;
		}
		if(_task != null){
			_task.cancel();
			_task = null;
		}
	}
	
	private void doSeekTo(SeekBar seekBar){
		try {
			int second = seekBar.getProgress();
			if(_mediaPlayer != null) {
				_mediaPlayer.pause();
				// The seek bar is in seconds, so progress 42 seeks to 42,000 ms; both players get
				// the same position and restart, so voice and music resume aligned.
				_mediaPlayer.seekTo(second*1000);
				_mediaPlayer.start();
			}
			if(_mediaPlayerBackgroundMusic != null){
				_mediaPlayerBackgroundMusic.pause();
				_mediaPlayerBackgroundMusic.seekTo(second*1000);
				_mediaPlayerBackgroundMusic.start();
			}
		} catch (Throwable ex){}
	}
	
	@Override
	public Tab getTab() {
		return new Tab(){
			@Override
			public Tab getITab() {
				return null;
			}
			@Override
			public String getTitle() {
				return _songInfo.title;
			}
			@Override
			public Constants.LeftTitleType getLeftTitleType() {
				return Constants.LeftTitleType.Back;
			}
			@Override
			public Constants.RightTitleType getRightTitleType() {
				return Constants.RightTitleType.None;
			}
			// A root tab also unlocks the YouTube player's rotation before reporting its state.
			@Override
			public boolean isRoot() {
				try {
					if(_isRoot && _youtubePlayerApiView != null)
						_youtubePlayerApiView.unlockRotation();
				} catch (Throwable ex){
					ex.printStackTrace();
				}
				return _isRoot;
			}
			@Override
			public void doBack() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle("Save?");
				builder.setMessage(MainActivity.getInstance().getString(R.string.confirm_exit));
				builder.setCancelable(false);
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							_isRoot = true;
							FileUtils.deleteFile(_filePath);
							MainActivity.getInstance().doBackStep();
						} catch (Throwable ex){
							ex.printStackTrace();
						}
					}
				});
				builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				builder.show();		
			}
			@Override
			public String getRightTitle() {
				return null;
			}
			@Override
			public OnClickListener getOnClickListener() {
				return null;
			}		
		};
	}
	
	private void showVolumeControls(){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);
	        builder.setTitle("Background Music Volume");
	        LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
	        View v = inflater.inflate(R.layout.volume_controls, null);
	        final SeekBar seekBarVolume = (SeekBar)v.findViewById(R.id.seek_bar_volume);
	        // The slider range comes from version info; a stored volume of 0.5 with a maximum of
	        // 100 starts the slider at 50.
	        seekBarVolume.setMax(AppData.getVersionInfo().MaxVolume);
	        seekBarVolume.setProgress(Math.round(_songInfo.volume*seekBarVolume.getMax()));
	        builder.setView(v);
	        
	        builder.setView(v);
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {}		
	        });
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						float progress = (float)seekBarVolume.getProgress();
						float max = seekBarVolume.getMax();
						// The chosen value is turned back into a fraction: 73 of 100 gives 0.73,
						// and nothing is stored when it equals the current volume.
						float newVolume = progress/max;
						if(newVolume != _songInfo.volume){
							_songInfo.volume = newVolume;
							SymbolTable.RecordStore.updateVolume(_songInfo);
							((TextView)_mainView.findViewById(R.id.tv_music_volume)).setText(Float.toString(newVolume));
							if(Utils.isNullOrEmpty(_songInfo.youtubeId)){
								// Local music is rebuilt and replayed from the start so playAudio
								// applies the new volume; a YouTube song only forwards the new
								// volume to its player.
								stop();
								prepareAudio(true);
							} else {
								_youtubePlayerApiView.setVolume(newVolume);
							}
						}
					} catch (Throwable ex){
						ex.printStackTrace();
					}
				}			
		    });   
	        AlertDialog alert = builder.create();
	        alert.show();
		} catch (Throwable ex){
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Stops and releases both players and nulls them, so prepareAudio will create new ones; unlike
	 * destroy, the flags, the timer and any video are left as they are.
	 */
	private void stop(){
		if(_mediaPlayer != null){
			_mediaPlayer.stop();
			_mediaPlayer.release();
			_mediaPlayer = null;		
		}
		if(_mediaPlayerBackgroundMusic != null){
			_mediaPlayerBackgroundMusic.stop();
			_mediaPlayerBackgroundMusic.release();
			_mediaPlayerBackgroundMusic = null;
		}
	}
	
	private void pause(){
		if(_mediaPlayer != null)
			_mediaPlayer.pause();
		if(_mediaPlayerBackgroundMusic != null)
			_mediaPlayerBackgroundMusic.pause();	
		if(_youtubePlayerApiView != null)
			_youtubePlayerApiView.pause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		destroy();
	}
	
	private void destroy(){
		try {
			// Cleared so save() does not try to re-prepare audio for a screen that has been torn
			// down.
			_isAudioPrepared = false;
			// The players are gone, so the preview button may start new ones (init sets it again
			// for a saved record).
			_isPlayerInitiated = false;
			if(_mediaPlayer != null){
				_mediaPlayer.stop();
				_mediaPlayer.release();
				_mediaPlayer = null;		
			}
			if(_mediaPlayerBackgroundMusic != null){
				_mediaPlayerBackgroundMusic.stop();
				_mediaPlayerBackgroundMusic.release();
				_mediaPlayerBackgroundMusic = null;
			}
			// Releases the players, stops the video and cancels the timer; every step is guarded
			// so that one failure is printed instead of escaping from onDestroy.
			if(_youtubePlayerApiView != null)
				_youtubePlayerApiView.stopVideo();
			stopTimer();
		} catch (Throwable ex){
			ex.printStackTrace();
		}	
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pauses the voice, the local music and the video while the fragment is not visible.
		pause();
	}
	
	@Override
	public void reload() {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// When the song already has a recordPath, _filePath follows it on return, so later
			// plays, shares and deletes use that file.
			if(!Utils.isNullOrEmpty(_songInfo.recordPath))
				_filePath = _songInfo.recordPath;
		} catch (Throwable ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The tag is the fragment's class name plus an optional FragmentId argument, and false is
	 * returned when that fragment is already the only back-stack entry.
	 */
	public boolean replaceFragment(Fragment fragment){
		String fragmentTag = fragment.getClass().getName();
		if(fragment.getArguments() != null && fragment.getArguments().containsKey("FragmentId"))
			fragmentTag += fragment.getArguments().getString("FragmentId");
		final FragmentManager fragmentManager = getChildFragmentManager();
		if(fragmentManager.findFragmentByTag(fragmentTag) != null && fragmentManager.getBackStackEntryCount() == 1)
			return false;
		// The child back stack is emptied before the replace, so the player container holds at
		// most one entry at a time.
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.layout_youtube_player, fragment, fragmentTag);
		fragmentTransaction.addToBackStack(fragmentTag);
		fragmentTransaction.commit();	
		
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only a screen that has a YouTube view is rearranged: in landscape the video goes full
		// screen and hides the other content, and in portrait the content returns and the player
		// gets a fixed height.
		if(_mainView != null){
			View layoutContent = _mainView.findViewById(R.id.layout_content);
			ViewGroup layoutYoutubePlayer = (ViewGroup)_mainView.findViewById(R.id.layout_youtube_player);
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
				if(_youtubePlayerApiView != null) {
					_youtubePlayerApiView.setFullScreen(true);
					layoutContent.setVisibility(View.GONE);
					layoutYoutubePlayer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
			} else {
				if(_youtubePlayerApiView != null) {
					_youtubePlayerApiView.setFullScreen(false);
					layoutContent.setVisibility(View.VISIBLE);
					layoutYoutubePlayer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getYoutubePlayerHeight()));
				}
			}
		}
	}

	@Override
	public boolean isYoutubePlayerPlaying() {
		return _youtubePlayerApiView != null;
	}

	/**
	 * When the video pauses, ends or buffers, the voice is paused too so it does not run ahead of
	 * the music.
	 */
	public void onYoutubePlayerPaused() {
		if(_mediaPlayer == null) return;
		if(_mediaPlayer.isPlaying())
			_mediaPlayer.pause();
		
	}

	public void onYoutubePlayerVideoEnded() {	
		if(_mediaPlayer == null) return;
		if(_mediaPlayer.isPlaying()) _mediaPlayer.pause();
	}

	public void onYoutubePlayerBuffering(boolean isBuffering) {
		// The flag is not consulted, so the voice is paused on every buffering callback.
		if(_mediaPlayer == null) return;
		if(_mediaPlayer.isPlaying()) _mediaPlayer.pause();
	}

	/**
	 * Swaps in the audio-only YouTube fragment, handing it the same voice player.
	 */
	public void changeToYoutubePlayer() {
		_youtubePlayerApiView = YoutubeAudioFragment.newInstance(_songInfo.youtubeId, _songInfo.title, _songInfo.volume, _mediaPlayer, true);
		replaceFragment((Fragment)_youtubePlayerApiView);		
	}

	@Override
	public void changeToYoutubePlayer(boolean replaceMusic) {
		try {
			if(!replaceMusic){
				_youtubePlayerApiView = YoutubeAudioFragment.newInstance(_songInfo.youtubeId, _songInfo.title, _songInfo.volume, _mediaPlayer, true);
				replaceFragment((Fragment)_youtubePlayerApiView);
			} else {
				_songInfo.youtubeId = "";
				_songInfo.myID = "";
				_youtubePlayerApiView = null;
				destroy();
				init();
			}			
		} catch (Throwable ex){
			ex.printStackTrace();
		}		
	}
	
}
