/*
 * Shows the songs of one genre as a scrolling list, downloaded from a web API when the view is
 * built. The constructor places a ListView and SongListAdapter in an inflated container, then
 * loadData downloads and parses the list and hands it to the adapter on the UI thread, with a busy
 * overlay shown meanwhile. A failed download shows a toast and a retry view, and touching that
 * view starts loadData again. Item clicks open PreSingFragment for the chosen song, and the Tab
 * methods give the title bar a back button and the genre title, and send back handling to the
 * parent SongBookFragment.
 */
package com.ixnenex.singandrecord.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.views.LoadingView;

import java.util.Vector;

import unnamed.SymbolTable;
import unnamed.GenreInfo;
import unnamed.SongInfo;
import unnamed.BusyAnimator;
import unnamed.AppData;
import unnamed.SongBookFragment;
import unnamed.Constants;
import unnamed.DownloadCallback;
import unnamed.Utils;
import unnamed.SongListAdapter;
import unnamed.Tab;
import unnamed.PreSingFragment;

public class GenreSongsView extends FrameLayout implements AdapterView.OnItemClickListener, Tab
{
	private SongBookFragment _parentView;
	private GenreInfo _genreInfo;
	/**
	 * Each successful load replaces this vector. onItemClick indexes it by row position, so it
	 * must always be the vector the adapter was last given.
	 */
	Vector<SongInfo> _songList = new Vector<SongInfo>();
	SongListAdapter _adapter;
	
	private ListView _listView;
	private LoadingView _busyView;
	private ViewGroup _containerView;
	private View _viewReload;
	
	public GenreSongsView(Context context, SongBookFragment parentView, GenreInfo genreInfo)
	{
		super(context);
		_genreInfo = genreInfo;
		_parentView = parentView;
		
		_containerView = (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
		
		_listView = new ListView(MainActivity.getInstance());
		_adapter = new SongListAdapter(_songList, false);
		_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		_listView.setAdapter(_adapter);
		_listView.setOnItemClickListener(this);
		
		_containerView.addView(_listView);
		Utils.setFullScreen(_containerView);
		
		// loadData only starts the download, so the list is still empty when the constructor
		// returns and its rows arrive later through the adapter.
		loadData();
		
		addView(_containerView);
	}
	
	private void loadData()
	{
		showBusyAnimation();
		
		String strUrl = AppData.getSignal().getSongsByGenreApi;
		// The genre id fills the placeholder in the URL pattern taken from AppData.getSignal().
		strUrl = String.format(strUrl, _genreInfo.id);
		
		Utils.download(new DownloadCallback() {
			@Override
			public void returnResult(Object handler, DownloadCallback.ResultType resultType, final byte[] data) {
				// The result is handled on the UI thread because it updates the adapter, shows a
				// toast and adds or removes views.
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					public void run() {
						if (resultType == DownloadCallback.ResultType.Success)
						{
							// The bytes are decoded with the platform default charset before
							// parsing.
							String text = new String(data);
							_songList = SymbolTable.RecordStore.parseRecords(text);
							_adapter.setDataSource(_songList);
						}
						else
						{
							Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							// On failure the previous list stays in place and the retry view is
							// offered.
							initReloadEvent();
						}
						
						hideBusyAnimation();
					}
				});
			}
		}, strUrl);
	}
	
	/*
	 * Shows a retry view; touching it removes the view and reloads the data.
	 */
	private void initReloadEvent()
	{
		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
		
		// Repeated failures reuse one retry view, so the container holds at most one; only its
		// touch listener is set again.
		if (_viewReload == null)
		{
			_viewReload = (ViewGroup)inflater.inflate(R.layout.retry, null);
			Utils.setFullScreen(_viewReload);
			_containerView.addView(_viewReload);
		}
		
		_viewReload.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (_viewReload != null)
				{
					_viewReload.setOnTouchListener(null);
					_containerView.removeView(_viewReload);
					_viewReload = null;
				}
				
				loadData();
				// Returning false leaves the touch event unconsumed.
				return false;
			}
			
		});
	}
	
	private void hideBusyAnimation()
	{
		BusyAnimator.getInstance().hideBusyAnimation(_containerView, _busyView);
	}
	
	private void showBusyAnimation()
	{
		// The returned overlay is kept, so hideBusyAnimation and later calls here work on the same
		// view.
		_busyView = BusyAnimator.getInstance().showBusyAnimation(_containerView, _busyView);
	}
	
	/*
	 * Event Handlers
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The clicked position maps directly into _songList because the adapter shows that same
		// vector.
		PreSingFragment nextView = PreSingFragment.newInstance(_songList.elementAt(position));
		MainActivity.getInstance().launchFragment(nextView);
	}
	
	/*
	 * protocol functions
	 */
	@Override
	public Constants.LeftTitleType getLeftTitleType()
	{
		return Constants.LeftTitleType.Back;
	}

	@Override
	public Constants.RightTitleType getRightTitleType()
	{
		return Constants.RightTitleType.None;
	}

	@Override
	public String getTitle()
	{
		return _genreInfo.title;
	}

	@Override
	public String getRightTitle()
	{
		return null;
	}
	
	@Override
	public boolean isRoot()
	{
		return false;
	}
	
	@Override
	public void doBack()
	{
		// Back is handled by the SongBookFragment that created this view.
		_parentView.doBack();
	}

	@Override
	public View.OnClickListener getOnClickListener()
	{
		return null;
	}

	@Override
	public Tab getITab()
	{
		return null;
	}
}
