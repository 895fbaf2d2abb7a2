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

import unnamed.N;
import unnamed.eE;
import unnamed.eK;
import unnamed.eS;
import unnamed.eT;
import unnamed.eX;
import unnamed.er;
import unnamed.eu;
import unnamed.ew;
import unnamed.fE;
import unnamed.fO;
import unnamed.fp;

/**
 * Screen listing the songs of one genre, shown inside a parent view that receives back navigation.
 */
public class GenreSongsView extends FrameLayout implements AdapterView.OnItemClickListener, fO
{
	private eX _parentView;
	private eE _genreInfo;
	Vector<eK> _songList = new Vector<eK>();
	fE _adapter;
	
	private ListView _listView;
	private LoadingView _busyView;
	private ViewGroup _containerView;
	private View _viewReload;
	
	public GenreSongsView(Context context, eX parentView, eE genreInfo)
	{
		super(context);
		_genreInfo = genreInfo;
		_parentView = parentView;
		
		_containerView = (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
		
		_listView = new ListView(MainActivity.getInstance());
		_adapter = new fE(_songList, false);
		_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		_listView.setAdapter(_adapter);
		_listView.setOnItemClickListener(this);
		
		_containerView.addView(_listView);
		ew.setFullScreen(_containerView);
		
		// The download starts before the container is attached to this view; the busy indicator is
		// placed in the container, so it shows once the container is added below.
		loadData();
		
		addView(_containerView);
	}
	
	private void loadData()
	{
		showBusyAnimation();
		
		String strUrl = eT.getSignal().getSongsByGenreApi;
		// The genre id fills the placeholder in the URL pattern taken from eT.getSignal().
		strUrl = String.format(strUrl, _genreInfo.id);
		
		ew.download(new eu() {
			@Override
			public void returnResult(Object handler, eu.a resultType, final byte[] data) {
				// The download callback may arrive off the main thread, so list, adapter, toast
				// and busy view updates are posted to the UI thread.
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					public void run() {
						if (resultType == eu.a.Success)
						{
							String str = new String(data);
							// The list is replaced, not merged, so a reload after a failure shows
							// only the latest result.
							_songList = N.b.a(str);
							_adapter.setDataSource(_songList);
						}
						else
						{
							ew.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							initReloadEvent();
						}
						
						// Runs on both success and failure, so the indicator never stays up after
						// a reply.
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
		
		// The retry view is inflated and added only once while present; repeated failures just
		// reattach the touch listener.
		if (_viewReload == null)
		{
			_viewReload = (ViewGroup)inflater.inflate(R.layout.retry, null);
			ew.setFullScreen(_viewReload);
			_containerView.addView(_viewReload);
		}
		
		_viewReload.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The listener is cleared and the view removed before reloading, so a second touch
				// in the same gesture cannot start another download.
				if (_viewReload != null)
				{
					_viewReload.setOnTouchListener(null);
					_containerView.removeView(_viewReload);
					_viewReload = null;
				}
				
				loadData();
				// Returning false leaves the touch unconsumed.
				return false;
			}
			
		});
	}
	
	private void hideBusyAnimation()
	{
		eS.getInstance().hideBusyAnimation(_containerView, _busyView);
	}
	
	private void showBusyAnimation()
	{
		// The returned view is stored so hideBusyAnimation removes the same indicator.
		_busyView = eS.getInstance().showBusyAnimation(_containerView, _busyView);
	}
	
	/*
	 * Event Handlers
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The position indexes _songList, which holds the data last given to the adapter.
		fp nextView = fp.newInstance(_songList.elementAt(position));
		MainActivity.getInstance().launchFragment(nextView);
	}
	
	/*
	 * protocol functions
	 */
	@Override
	public er.c getLeftTitleType()
	{
		return er.c.Back;
	}

	@Override
	public er.d getRightTitleType()
	{
		return er.d.None;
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
		_parentView.doBack();
	}

	@Override
	public View.OnClickListener getOnClickListener()
	{
		return null;
	}

	@Override
	public fO getITab()
	{
		return null;
	}
}
