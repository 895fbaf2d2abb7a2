/*
 * Lets the user name a recording, pick private or public sharing and set its background music
 * volume, then uploads it or updates an earlier share. createView fills a form from _songInfo and,
 * when the song already has a sharingId, downloads the server's current title and share type into
 * it. Pressing the share button stores the form into _songInfo and calls share, which requires a
 * signed-in user for public sharing before it calls doSharing. doSharing converts non-M4A files on
 * a background thread, saves the record and calls itself again; with a sharingId it sends a
 * reshare request instead. _filePath is the shared state these steps rewrite.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.main.UploadView;
import com.ixnenex.singandrecord.views.LoadingView;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public final class ShareSongFragment extends BaseFragment 
{
	/**
	 * Container from createContainerView. createView adds the form into it, and busy animations
	 * attach to it.
	 */
	private ViewGroup _mainView;
	/**
	 * Holds the last view returned by BusyAnimator.showBusyAnimation and is handed back to it on
	 * each later show and hide. It is null before the first show.
	 */
	private LoadingView _busyView;
	private SongInfo _songInfo;
	/**
	 * Null when the fragment is built from a SongInfo alone; otherwise save calls markRecordSaved
	 * on it.
	 */
	private FinishSingFragment _finishSingView;
	/**
	 * The current audio file. doSharing and save replace it as the file is converted and moved.
	 */
	private String _filePath;
	/**
	 * Sign-in dialog opened by share; doSharing cancels it when it runs.
	 */
	private Dialog _dialogSignIn;
	private RadioButton _radioPrivate, _radioPublic;
	/**
	 * The upload dialog, kept so cancelUploading can close it.
	 */
	private AlertDialog _alertDialog;
	
	public static ShareSongFragment newInstance(FinishSingFragment finishSingView, SongInfo songInfo, String filePath) 
	{
		ShareSongFragment fragment = new ShareSongFragment();
		fragment._finishSingView = finishSingView;
		fragment._songInfo = songInfo;
		fragment._filePath = filePath;
		return fragment;
	}
	
	/**
	 * For an existing record: the file path comes from songInfo.recordPath, and there is no finish
	 * screen to notify.
	 */
	public static ShareSongFragment newInstance(SongInfo songInfo) 
	{
		ShareSongFragment fragment = new ShareSongFragment();
		fragment._songInfo = songInfo;
		fragment._filePath = songInfo.recordPath;
		return fragment;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The container is built before createView because createView adds the form into _mainView
		// and may start the busy animation on it.
		_mainView = createContainerView();
		Utils.setFullScreen(_mainView);
		createView();
		return _mainView;
	}
	
	private ViewGroup createContainerView()
	{
		return (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
	}

	private void createView() 
	{
		View view = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.share_song_view, null);
		
		final EditText editTextSongName = (EditText)view.findViewById(R.id.edit_text_song_name);
		editTextSongName.setText(_songInfo.title);
		_radioPrivate = (RadioButton)view.findViewById(R.id.radio_private);
		_radioPublic = (RadioButton)view.findViewById(R.id.radio_public);
		TextView tvMusicVolume = (TextView)view.findViewById(R.id.tv_music_volume);
		tvMusicVolume.setText(Float.toString(_songInfo.volume));
		View adjustVolumeButton = view.findViewById(R.id.button_adjust_volume);
		// The volume button is shown only when there is no file path.
		if(!Utils.isNullOrEmpty(_filePath))
			adjustVolumeButton.setVisibility(View.GONE);
		adjustVolumeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showVolumeControls();
				
			}
		});
		Button button = (Button)view.findViewById(R.id.button_share);
		int height = Utils.pointToPixels(35);
		// Button size and image depend on whether the song was shared before. With an empty
		// sharingId it is 144 by 35 points with the share image; otherwise it is 167 by 35 with
		// the reshare image.
		int width = Utils.isNullOrEmpty(_songInfo.sharingId) ? Utils.pointToPixels(144) : Utils.pointToPixels(167);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		button.setLayoutParams(params);
		button.setBackgroundResource(Utils.isNullOrEmpty(_songInfo.sharingId) ? R.drawable.button_share_now : R.drawable.button_reshare_now);
		button.setOnClickListener(new OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// A title made only of spaces is rejected, but an accepted title is stored
				// untrimmed; for example, " My song " keeps its spaces.
				if(Utils.isNullOrEmpty(editTextSongName.getText().toString().trim()))
					Utils.showMessageToast(R.string.title_is_required);
				else
				{
					_songInfo.title = editTextSongName.getText().toString();
					// 1 = only me, 2 = everyone
					_songInfo.shareType = _radioPrivate.isChecked() ? 1 : 2;
					share();
				}
				
			}
		});
		
		((TextView)view.findViewById(R.id.text_view_only_me_msg)).setText(AppData.getSignal().shareOnlyMeMsg);
		((TextView)view.findViewById(R.id.text_view_everyone_msg)).setText(AppData.getSignal().shareEveryoneMsg);
		
		// For a song shared before, the form is refreshed from the server. The response is JSON
		// with a Result flag; when that flag is true, a Content object's Title and ShareType
		// replace the field and the radio choice. ShareType 1 checks private and any other value
		// checks public, while parse errors are printed and leave the form as it was.
		if((!Utils.isNullOrEmpty(_songInfo.sharingId)))
		{
			 String songUrl = String.format(AppData.getSignal().getUserSongUrl, _songInfo.sharingId);
			 showBusyAnimation();
			 Utils.download(new DownloadCallback() 
			 {
				 @Override
				 public void returnResult(final Object param, final  DownloadCallback.ResultType result, final byte[] content) 
				 {
					 // Widget updates are posted with runOnUiThread so they happen on the UI
					 // thread, whichever thread the callback runs on.
					 MainActivity.getInstance().runOnUiThread(new Runnable() 
					 {
						 @Override
						 public void run()
						 {
							 hideBusyAnimation();
							 if(result == DownloadCallback.ResultType.Success)
							 {
								 try
								 {								
									 String response = new String(content);
									 final JSONObject jsonResponse = new JSONObject(response);
									 if(jsonResponse.getBoolean("Result"))
									 {
										final JSONObject json = jsonResponse.getJSONObject("Content");
										String title = json.getString("Title");
										final int shareType = json.getInt("ShareType");
										editTextSongName.setText(title);
										if(shareType == 1)
										{
											_radioPrivate.setChecked(true);
											_radioPublic.setChecked(false);
										}
										else
										{
											_radioPrivate.setChecked(false);
											_radioPublic.setChecked(true);
										}
									}
								 }
								 catch(Exception e)
								 {e.printStackTrace();}
								 
							 }
							 else
								 Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							 
						 }
					 });
				 }					
			}, songUrl);
		 }
		
		_mainView.addView(view);
	}
	
	/**
	 * Public sharing (type 2) needs a signed-in user. Without one, a non-cancelable prompt offers
	 * sign-in and this call goes no further. Private sharing, or public sharing with a user, goes
	 * straight to doSharing.
	 */
	private void share()
	{
		if(_songInfo.shareType == 2)
		{
			if(AppData.getCurrentUser() == null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(MainActivity.getInstance().getString(R.string.confirmation));
				builder.setMessage(MainActivity.getInstance().getString(R.string.share_public_require_sign_in));
				builder.setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) 
			        {
			        	try
						{
			        		_dialogSignIn = AppData.showSignIn(5);
		        		}
						catch (Throwable e) 
						{e.printStackTrace();}
			        }
			    });
	
				builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
			else			
				doSharing();
		}
		else		
			doSharing();
	}
	
	/**
	 * First closes any sign-in dialog left open. With no sharingId the file is uploaded: a path
	 * without .m4a is converted first, and a .m4a path opens an UploadView in a non-cancelable
	 * dialog. With a sharingId only a reshare request is sent. Exceptions are printed and the call
	 * returns.
	 */
	public final void doSharing()
	{
		try
		{
			if(_dialogSignIn != null) _dialogSignIn.cancel();
			if(Utils.isNullOrEmpty(_songInfo.sharingId))
			{
				// The builder is created up front but is only shown in the .m4a branch.
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);				
				builder.setTitle("Uploading...");
				builder.setCancelable(false);			
				if(_filePath.contains(".m4a") == false)
				{
					// Conversion and file deletion run on a new thread; the outcome is handled
					// back on the UI thread.
					showBusyAnimation();
					
					new Thread(new Runnable() {

						@Override
						public void run() 
						{
							// A trailing ".wav" becomes ".m4a", for example "song.wav" becomes
							// "song.m4a"; a path with no ".wav" gets ".m4a" added, so the output
							// never overwrites the input.
							String filePathM4a = _filePath.replaceFirst("(\\.wav)?$", ".m4a");
							Utils.convertWavToM4a(_filePath, filePathM4a);
							// FileUtils.deleteFile runs on _filePath before the path is switched to the M4A file;
							// when no m4a came out, the wav is kept and nothing is saved or shared.
							final boolean isConverted = FileUtils.exists(filePathM4a);
							if(isConverted)
							{
								FileUtils.deleteFile(_filePath);
								_filePath = filePathM4a;
							}
							
							MainActivity.getInstance().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if(!isConverted)
									{
										hideBusyAnimation();
										Utils.showMessageToast(R.string.error_occurred);
										return;
									}
									// save runs before the repeat call, so the record is stored
									// and _filePath points at its saved location when doSharing
									// checks the path again.
									save();
									hideBusyAnimation();
									doSharing();								
								}
							});
						}
					}).start();
				}
				else
				{
					final UploadView v = new UploadView(MainActivity.getInstance(), _songInfo, _filePath);
					builder.setView(v);						
					// The dialog's only button is the positive one labelled Cancel. It asks for
					// confirmation before the upload is stopped.
					builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{
							try
							{
								cancelUploading(v);					
				            }
							catch (Throwable e) 
							{e.printStackTrace();}
				        }
				    });						
					_alertDialog = builder.create();
					v.mDialog = _alertDialog;
					_alertDialog.show();
				}					
			}
			else
			{
				// A signed-out user sends an empty user id.
				String userId = AppData.getCurrentUser() == null ? "" : AppData.getCurrentUser().id.toString();
				
				// The reshare URL arguments, in order, are sharingId, user id, volume, URL-encoded
				// title and share type. For example, a private share at volume 0.5 passes 0.5 and
				// 1 as the third and fifth values.
				String reshareUrl = String.format(AppData.getSignal().reshareUrl, 
						_songInfo.sharingId, userId ,_songInfo.volume, Utils.urlEncode(_songInfo.title),_songInfo.shareType);
				Utils.download(new DownloadCallback() {
							
					@Override
					public void returnResult(final Object param, final DownloadCallback.ResultType result, final byte[] content) 
					{
						if(result == DownloadCallback.ResultType.Success)
						{
							// volumeShared is only updated when the request succeeds, so it keeps
							// the volume from the last successful share.
							_songInfo.volumeShared = _songInfo.volume;
							
							MainActivity.getInstance().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									hideBusyAnimation();
									Utils.doSharing(_songInfo, _songInfo.sharingId, false);										
								}
							});
						}
						else
							Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideBusyAnimation();
							}
						});
					}
				}, reshareUrl);
				// The busy animation starts after the download call. The success path hides it,
				// and so does the failure path.
				showBusyAnimation();							
			}									
		}
		catch(Throwable t)
		{t.printStackTrace();}
	}
	
	/**
	 * A second confirmation for stopping an upload. OK tells the UploadView to cancel, then closes
	 * this prompt and the upload dialog; Cancel closes only this prompt.
	 */
	private void cancelUploading(final UploadView v)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(MainActivity.getInstance().getString(R.string.confirmation));
		builder.setMessage(MainActivity.getInstance().getString(R.string.confirm_cancel_uploading));															
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	try
				{
	        		v.cancelUploading();
	            	dialog.cancel();
	        		_alertDialog.cancel();	            		
	            }
				catch (Throwable e) 
				{e.printStackTrace();}
	        }
	    });

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            try
				{
	            	dialog.cancel();
	            }
				catch (Throwable e) 
				{e.printStackTrace();}
	            
	        }
	    });
		builder.show();
	}
	
	/**
	 * Moves the file into the song's records folder under a name from Utils.generateNewFileName,
	 * unless the path already contains record.m4a or record-; for example, song.m4a is moved but
	 * .../record.m4a stays. The record then gets a fresh random ID, this path and the current time
	 * in milliseconds before it is stored. The records list is then refreshed and the finish
	 * screen, if any, is told. An error is printed and stops the remaining steps.
	 */
	private void save()
	{
		try
		{
			if(_filePath.contains("record.m4a") == false && _filePath.contains("record-") == false)
			{
				String directory = Constants.FOLDER_RECORDS + "/" + _songInfo.getID();					
				String filePathM4a = Utils.generateNewFileName(directory, "record.m4a");
				FileUtils.moveFile(_filePath, filePathM4a);
				_filePath = filePathM4a;
			}
			
			_songInfo.recordID = UUID.randomUUID().toString();
			_songInfo.recordPath = _filePath;
			_songInfo.recordDateTime = new Date().getTime();
			
			SymbolTable.RecordStore.saveRecord(_songInfo);
			MainActivity.getInstance().refreshMyRecords();
			Utils.showMessageToast(MainActivity.getInstance().getString(R.string.saved));
			if(_finishSingView != null)
				_finishSingView.markRecordSaved();
        } 
		catch (Throwable e) 
		{e.printStackTrace();}
	}
	
	/**
	 * The slider runs from 0 to the version info's MaxVolume and maps linearly to a volume from 0
	 * to 1. For example, with MaxVolume 100 and volume 0.25 it starts at 25, and pressing OK at 60
	 * gives 0.6. The volume is stored and shown only when it differs from the current one; Cancel
	 * does nothing.
	 */
	private void showVolumeControls()
	{
		try
		{			 
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle("Background Music Volume");
            View v = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.volume_controls, null);
            final SeekBar seekBarVolume = (SeekBar)v.findViewById(R.id.seek_bar_volume);
            seekBarVolume.setMax(AppData.getVersionInfo().MaxVolume);
            int index = Math.round(_songInfo.volume * seekBarVolume.getMax());
			seekBarVolume.setProgress(index);
			builder.setView(v);
			builder.setView(v);
     
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	try
					{
                		float value = (float)seekBarVolume.getProgress() / (float)seekBarVolume.getMax();
                		if(value != _songInfo.volume)
                		{
                			_songInfo.volume = value;
                			SymbolTable.RecordStore.updateVolume(_songInfo);
                			
                			TextView tvMusicVolume = (TextView)_mainView.findViewById(R.id.tv_music_volume);
                			tvMusicVolume.setText(Float.toString(value));                			
                		}
                    }
					catch (Throwable e) 
					{e.printStackTrace();}
                }
            });
     
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
		}
		catch(Throwable t)
			{t.printStackTrace();}		
	}
	
	/**
	 * Passing _busyView back lets BusyAnimator act on the view it returned when the animation was
	 * shown.
	 */
	private void hideBusyAnimation()
	{
		 BusyAnimator.getInstance().hideBusyAnimation(_mainView, _busyView);
	}
	
	private void showBusyAnimation()
	{
		 _busyView = BusyAnimator.getInstance().showBusyAnimation(_mainView, _busyView);
	}

	/**
	 * Title bar values for this screen: a Back button on the left, the title Share, nothing on the
	 * right and no nested tab. doBack does nothing here.
	 */
	@Override
	public final Tab getTab() 
	{
		return new Tab() 
		{	
			@Override
			public Constants.LeftTitleType getLeftTitleType() 
			{
				return Constants.LeftTitleType.Back;
			}
			
			@Override
			public String getTitle() 
			{
				return "Share";
			}
			
			@Override
			public Tab getITab() 
			{
				return null;
			}
			
			@Override
			public boolean isRoot() 
			{
				return true;
			}
			
			@Override
			public void doBack() {}
			
			@Override
			public Constants.RightTitleType getRightTitleType() 
			{
				return Constants.RightTitleType.None;
			}
			
			
			@Override
			public String getRightTitle() 
			{
				return null;
			}
			
			@Override
			public OnClickListener getOnClickListener() 
			{
				return null;
			}
		};
	}

}
