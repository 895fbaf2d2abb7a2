/*
 * Builds the content of a dialog from a base layout with its right header button shown, filling a
 * checkbox list with the records loaded by SymbolTable.RecordStore. The adapter shares the
 * _songList vector, so flipping an item's isSelected and refreshing the adapter is how the list
 * shows a change. _hasSelected is both the header icon state and the guard for publishing; item
 * clicks recompute it through doCheck, while the header button flips it. On a successful publish
 * the dialog is closed and MainActivity refreshes the user's profile.
 */
package com.ixnenex.singandrecord.main;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.views.LoadingView;

import java.util.Vector;

import unnamed.SymbolTable;
import unnamed.SongInfo;
import unnamed.BusyAnimator;
import unnamed.AppData;
import unnamed.DownloadCallback;
import unnamed.Utils;
import unnamed.SongListAdapter;

/**
 * Lists the songs from loadSharedRecords() with checkboxes; the header button toggles all of them and the
 * thumb button publishes the checked ones in a single request.
 */
public class PublicSongsView extends FrameLayout implements AdapterView.OnItemClickListener{

	private ViewGroup _containerView;
	private ListView _listView;
	Vector<SongInfo> _songList = new Vector<SongInfo>();
	SongListAdapter _adapter;
	private Dialog _dialog;
	/**
	 * Starts true without looking at the items, so the first header tap clears every item.
	 */
	private boolean _hasSelected = true; 
	private LoadingView _busyView;
	
	public PublicSongsView(Context context, Dialog dialog){
		super(context);
		this._dialog = dialog;
		
		ViewGroup mainView = (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.main_base_view, null);
		mainView.findViewById(R.id.layout_right_header).setVisibility(View.VISIBLE);
				
		View songsView = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.public_records_view, null);
		this._listView = (ListView)songsView.findViewById(R.id.list_view);
		// The same vector goes to the adapter, so the isSelected changes made here are what the
		// adapter shows.
		_songList = SymbolTable.RecordStore.loadSharedRecords();
		this._adapter = new SongListAdapter(_songList, true);
		this._listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this._listView.setAdapter(this._adapter);
		this._listView.setOnItemClickListener(this);
		this._containerView = (ViewGroup)mainView.findViewById(R.id.layout_content);
		_containerView.addView(songsView);
		this.addView(mainView);
		// init and initEvents look views up through this view, so they run only after mainView has
		// been added.
		this.init();
		this.initEvents();
	}
	
	private void init(){
		findViewById(R.id.layout_header_left).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_dialog.dismiss();
			}
		});
		
		TextView tvTitle = (TextView)findViewById(R.id.text_view_title);
		tvTitle.setText(MainActivity.getInstance().getString(R.string.public_songs));
	} 
	
	private void initEvents(){
		findViewById(R.id.layout_right_header).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Every item gets the inverse of the current flag; when _hasSelected is true, all
				// items become unchecked, the flag turns false and the icon becomes ic_unselect.
				for(SongInfo item : _songList) {
					item.isSelected = !_hasSelected;
				}
				
				_hasSelected = !_hasSelected;				
				ImageView imgRight = (ImageView)findViewById(R.id.img_right);
				imgRight.setImageResource(_hasSelected ? R.drawable.ic_select : R.drawable.ic_unselect);
				_adapter.setDataSource(_songList);
			}
		});	
		
		findViewById(R.id.image_view_song_thumb).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				publicRecords();
			}
		});	
	}
	
	/**
	 * Sets the flag true if at least one item is checked, stopping at the first one, and syncs the
	 * header icon.
	 */
	private void doCheck(){
		_hasSelected = false;
		for(SongInfo item : _songList) {
			if (item.isSelected){
				_hasSelected = true;
				break;
			}
		}
		
		ImageView imgRight = (ImageView)findViewById(R.id.img_right);
		imgRight.setImageResource(_hasSelected ? R.drawable.ic_select : R.drawable.ic_unselect);
	}
	
	private void publicRecords(){
		if (_hasSelected){
			// Checked sharing ids are joined with commas; checked items with ids A and B give
			// "A,B".
			String songs = "";
			for(SongInfo item : _songList) {
				if (item.isSelected){
					if (Utils.isNullOrEmpty(songs))
						songs = item.sharingId;
					else
						songs += "," + item.sharingId;
				}
			}
			
			// Requires a signed-in user.
			String userId = AppData.getCurrentUser().id.toString();
			String url = String.format(AppData.getSignal().publicRecordsUrl, songs, userId);
			
			Utils.download(new DownloadCallback() {
				
				@Override
				public void returnResult(Object tag, ResultType downloadType, final byte[] data) {
					if (downloadType == ResultType.Success){
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// A reply that fails isSuccess leaves the dialog open.
								if (Utils.isSuccess(data)){
									if (_dialog != null)
										_dialog.cancel();
									
									hideBusyAnimation();
									MainActivity.getInstance().refreshMyProfile();
								}
							}
						});
					} else {
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
					}
					// A refusal or a network error takes the busy view away too.
					MainActivity.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideBusyAnimation();
						}
					});
				}
			}, url);
			
			// The busy view appears after the request starts and is hidden from the callback.
			this.showBusyAnimation();
		} else {
			Utils.showMessageToast(R.string.no_song_selected);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try{		
			// The position indexes _songList directly because the adapter shows that same vector;
			// errors are only printed.
			SongInfo song = _songList.elementAt(position);
			song.isSelected = !song.isSelected;
			_adapter.notifyDataSetChanged();
			this.doCheck();
		} catch (Throwable ex){
			ex.printStackTrace();
		}		
	}
	
	private void hideBusyAnimation() {
		BusyAnimator.getInstance().hideBusyAnimation(this._containerView, this._busyView);
	}

	private void showBusyAnimation() {
		this._busyView = BusyAnimator.getInstance().showBusyAnimation(this._containerView, this._busyView);
	}
}
