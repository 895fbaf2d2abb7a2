/*
 * Runs one karaoke session for a song passed in the launching intent. A YouTube player fragment
 * plays the video while, in sing-and-save mode, an audio recorder writes the voice into WAV files
 * under the song's record folder. Back, the header's back area and pause all lead to one
 * non-cancelable dialog, reached after recording and the player stop and the merge call runs. From
 * it, Resume records a further take into a second file, Restart deletes the files, and Done sets
 * the result and finishes. Orientation changes switch the window, header and player between full
 * screen and normal.
 */
package com.ixnenex.singandrecord;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import unnamed.SymbolTable;
import unnamed.FileUtils;
import unnamed.SongInfo;
import unnamed.AppData;
import unnamed.Constants;
import unnamed.Utils;
import unnamed.AudioRecorder;
import unnamed.YoutubeSingPlayerFragment;

public class YoutubeSingKaraokeActivity extends FragmentActivity {

	private YoutubeSingPlayerFragment _youtubePlayer;
	private SongInfo _songInfo;
	private boolean _isSingAndSave;
	private String outputFile1;
	private String mainOutputFile;
	private String outputFile2;
	private AudioRecorder _recorder;
	private String recordFolderTmp;
	/**
	 * Set on the first pause and cleared only by Resume or Restart, so repeated back presses show
	 * one dialog.
	 */
	private boolean _isPaused;
	private String recordFolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The session writes its song into MainActivity's currentSong and reads the headphone
		// state from it, so without that instance it finishes at once and leaves every field
		// unset.
		if (MainActivity.getInstance() == null)
			finish();
		else {
		Bundle extras = getIntent().getExtras();
		_songInfo = (SongInfo) extras.getSerializable("song_info");
		_songInfo.reinitData();
		// Mic recording follows whether headphones are plugged in, and the version setting can
		// only turn it off, never on.
		_songInfo.recordedByMic = MainActivity.getInstance().getHeadphonePlugged();
		if (!AppData.getVersionInfo().EnableToRecordByMic)
			_songInfo.recordedByMic = false;
		MainActivity.getInstance().currentSong = _songInfo;
		_isSingAndSave = getIntent().getExtras().getBoolean("sing_type_info");
		setContentView(R.layout.activity_main);
		initView();
		updateHomeTitle();
		prepareRecorder();
		// Starting in landscape raises no configuration change, so the handler is called by hand
		// to go full screen.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			onConfigurationChanged(getResources().getConfiguration());
		}	
	}}
	
	@Override
	public void onBackPressed() {
		// Back never leaves directly; it opens the pause dialog instead.
		pause();
	}
	
	public void initView() {
		_youtubePlayer = YoutubeSingPlayerFragment.newInstance(_songInfo, this);
		replaceFragment(_youtubePlayer);
	}
	
	/**
	 * Replace fragment. Replace fragment and Add to back stack.
	 * 
	 * @param fragment New fragment.
	 * 
	 * @return <code>true</code> if replace successful, <code>false</code> vise versa.
	 */
	public boolean replaceFragment(Fragment fragment) {
		boolean replaceSuccess = false;
		String tag = fragment.getClass().getName();
		if (fragment.getArguments() != null && 
				fragment.getArguments().containsKey("FragmentId")) {
			tag += fragment.getArguments().getString("FragmentId");			
		}
		FragmentManager fragManager = getSupportFragmentManager();
		// The transaction is skipped, returning false, only when a fragment with this tag is
		// already attached and the back stack holds exactly one entry.
		if (fragManager.findFragmentByTag(tag) == null ||
				getSupportFragmentManager().getBackStackEntryCount() != 1) {
			
			
			// Popping everything first keeps the back stack at one entry after the commit.
			fragManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			
			FragmentTransaction transaction = fragManager.beginTransaction();
			transaction.replace(R.id.content_frame, fragment, tag);
			transaction.addToBackStack(tag);
			transaction.commit();

			replaceSuccess = true;
		}

		return replaceSuccess;
	}
	
	public List<Fragment> getFragments(){
		return getSupportFragmentManager().getFragments();
	}
	
	public void visibleHeader(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		findViewById(R.id.layout_header).setVisibility(visibility);
	}
	
	
	public void setTitle(String title) {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		// The width is fixed to the screen width minus Utils.pointToPixels(74) rather than
		// wrapping the text.
		tvTitle.setWidth(Utils.getScreenWidth() - Utils.pointToPixels(74));
		tvTitle.setText(title);
	}
	
	public void processLeftTitle(Constants.LeftTitleType leftTitleType) {
		View imvIcon = findViewById(R.id.img_back);
		View layoutLeft = findViewById(R.id.layout_left_header);
		if (leftTitleType == Constants.LeftTitleType.None) {
			layoutLeft.setVisibility(View.GONE);
		} else {
			layoutLeft.setVisibility(View.VISIBLE);
		}
		
		// The icon is hidden for every type; showBackIcon must run afterwards to make it visible,
		// as updateHomeTitle does.
		imvIcon.setVisibility(View.GONE);
	}
	
	public void showBackIcon() {
		View imvBack = findViewById(R.id.img_back);
		View layoutLeft = findViewById(R.id.layout_left_header);
		
		imvBack.setVisibility(View.VISIBLE);
		
		layoutLeft.setVisibility(View.VISIBLE);
		View.OnClickListener backListener = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				pause();
			}
		};
		
		layoutLeft.setOnClickListener(backListener);
	}
	
	public void updateHomeTitle() {
		try {
			setTitle(_songInfo.title);
			processLeftTitle(Constants.LeftTitleType.Back);			
			showBackIcon();
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	private void prepareRecorder() {
		if (_isSingAndSave) {
			// One folder per YouTube id; the three Temp files are deleted first so no take from an
			// earlier session reaches the merge.
			recordFolder = Constants.FOLDER_RECORDS + "/" + _songInfo.youtubeId;
			Utils.createAllDirs(recordFolder);
			// Each take goes under Temp in the song's record folder: the first into tmp.wav, a
			// resumed one into tmp1.wav, and tmp2.wav is the scratch file for merging them.
			recordFolderTmp = recordFolder + "/Temp";  Utils.createAllDirs(recordFolderTmp);
			
			mainOutputFile = recordFolderTmp + "/tmp.wav";
			outputFile1 = recordFolderTmp + "/tmp1.wav";
			outputFile2 = recordFolderTmp + "/tmp2.wav";
			
			FileUtils.deleteFile(mainOutputFile);
			FileUtils.deleteFile(outputFile1);
			FileUtils.deleteFile(outputFile2);

			_recorder = AudioRecorder.getInstanse();
			_recorder.setOutputFile(mainOutputFile);
		}
		
	}
	
	private void prepareRecorderSecond() {
		if (_isSingAndSave) {
			// Each resume deletes the second file first, so it holds only the newest resumed take.
			FileUtils.deleteFile(outputFile1);
			// A recorder is fetched again because stopRecording released the previous one and
			// cleared the field.
			_recorder = AudioRecorder.getInstanse();
			_recorder.setOutputFile(outputFile1);
		}
	}
	
	public void startRecording() {
		try {
			if (_isSingAndSave) {
				// Any failure here is printed and swallowed, so the player keeps going with
				// nothing recorded and no notice shown.
				_recorder.prepare();
				_recorder.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stopRecording() {
		try {	
			if (_isSingAndSave) {
				// Release and nulling follow stop, so the next take needs prepareRecorderSecond or
				// restart to get a recorder; IllegalStateException is caught before its superclass
				// RuntimeException, as Java requires.
				_recorder.stop();
				_recorder.release();
				_recorder = null;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	private void resume() {
		
		resumeRecording();
	}
	
	private void resumeRecording() {
		try {
			prepareRecorderSecond();
			startRecording();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void pause() {
		try {
			if (_isPaused)
				return;
			
			// The flag is set before any work, so a second back press during the pause returns at
			// once.
			_isPaused = true;
			stopRecording();
			_youtubePlayer.pause();
			// On every pause the resumed take is merged into tmp.wav before the dialog shows.
			if (_isSingAndSave)
				SymbolTable.Bucket.mergeWavFiles(mainOutputFile, outputFile1, outputFile2);
			
			// The dialog can't be cancelled, so the user must pick Resume, Restart or Done to
			// leave the paused state.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.resume);
			
			dialog.setCancelable(false);
		    dialog.show();
		    
		    Button buttonResume = (Button) dialog.findViewById(R.id.button_resume);
		    Button buttonRestart = (Button) dialog.findViewById(R.id.button_restart);
		    Button buttonDone = (Button) dialog.findViewById(R.id.button_done);
		    
		    buttonResume.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				_youtubePlayer.start();
				resume();
				_isPaused = false;
			}
			});
		    
		    buttonRestart.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					restart();
					_isPaused = false;
				}
				});
			 
		    buttonDone.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Passing false skips a second stop and merge, since pause already did both.
				done(false);
			}
			});
		    
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With encode true, recording stops and the takes are merged first, as in pause; Done from
	 * the dialog passes false because pause did this already.
	 */
	public void done(boolean encode) {
		if (encode) {
			stopRecording();
			_youtubePlayer.pause();
			if (_isSingAndSave) {
				SymbolTable.Bucket.mergeWavFiles(mainOutputFile, outputFile1, outputFile2);
			}
		}
		
		if (_isSingAndSave) {
			// Volume is snapped to a step of 1/MaxVolume: 0.37 with MaxVolume 15 gives round(5.55)
			// = 6, and 6/15 = 0.4.
			float volume = (float) Math
					.round(Utils.getVolume() * AppData
							.getVersionInfo().MaxVolume)
					/ AppData.getVersionInfo().MaxVolume;
			SongInfo currentSong = MainActivity.getInstance().currentSong;
			// A take not recorded by mic is saved with volume 0 on both the local song and
			// MainActivity's current song.
			_songInfo.volume = (_songInfo.recordedByMic ? volume : 0);
			currentSong.volume = (_songInfo.recordedByMic ? volume : 0);
			
			// OK only in sing-and-save mode; a sing-only session always returns CANCELED.
			setResult(Activity.RESULT_OK);
		} 
		else {
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}
	
	private void restart() {
		// Rewinds the player, deletes all three take files and points the recorder back at the
		// first file.
		_youtubePlayer.restart();
		if (_isSingAndSave) {
			FileUtils.deleteFile(mainOutputFile);
			FileUtils.deleteFile(outputFile1);
			FileUtils.deleteFile(outputFile2);

			_recorder = AudioRecorder.getInstanse();
			_recorder.setOutputFile(mainOutputFile);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the status bar and header and puts the player in full screen; portrait
		// undoes all three.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setNavVisibility(false);
		} else {
			setNavVisibility(true);
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			visibleHeader(false);
			// The null checks keep this from failing when no player fragment was created.
			if(_youtubePlayer != null){
				_youtubePlayer.setFullScreen(true);
			}
		} else {
			visibleHeader(true);
			if(_youtubePlayer != null){
				_youtubePlayer.setFullScreen(false);
			}
		}
	}
	
	public void setNavVisibility(boolean visible) {
	     WindowManager.LayoutParams attrs = getWindow().getAttributes();
	     if (!visible) {
	          // Only the FLAG_FULLSCREEN bit changes, and setAttributes must run for the edited
	          // attributes to take effect.
	          attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	     } else {
	         attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
	     }

	     getWindow().setAttributes(attrs);
	 }
}
