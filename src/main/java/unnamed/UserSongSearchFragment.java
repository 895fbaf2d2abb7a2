/*
 * Searches shared user recordings page by page, 20 at a time. search resets state and requests the
 * first page; scrolling to the bottom, or tapping the last row after a failure, requests the next
 * one through searchMoreSongs. Every reply goes through the same callback, which appends to
 * _songList and marks that more pages may follow with a trailing null entry. _itemIndex is the
 * offset for the next request, _isLoading blocks a second page request while one is pending, and
 * _isNetworkError stops scroll-triggered loads after a failure until that row is tapped.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.views.LoadingView;

import java.util.Vector;

public final class UserSongSearchFragment extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, PagedTab {
	/**
	 * Holds the real records, followed by one null entry when another page may exist. The adapter
	 * receives this same vector.
	 */
	private Vector<SharedRecord> _songList = new Vector<SharedRecord>();
	public static UserSongSearchFragment newInstance() {
		return new UserSongSearchFragment();
	}
	
	public UserSongSearchFragment() {
		
	}
	
	
	private FrameLayout _containerView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		// The container is built once and reused when the view is created again.
		if (_containerView == null)
			createMainView();

	    return _containerView;
	}
	
	private void createMainView() {
		_containerView = new FrameLayout(MainActivity.getInstance());
		_containerView.addView(createView());
	}
	
	/**
	 * Number of real records loaded so far, used as the offset of the next page request.
	 */
	private int _itemIndex;
	private ListView _listView;
	private ViewGroup _mainView;
	UserSongListAdapter _adapter;
	
	public View createView() {
		_listView = new ListView(MainActivity.getInstance());
		_adapter = new UserSongListAdapter(_songList, this);
		
		
		_listView.setAdapter(_adapter);
		_listView.setDividerHeight(0);
		_listView.setOnItemClickListener(this);
		_listView.setOnScrollListener(this);
		
		
		_mainView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.search_view, null);
		
		ViewGroup contentLayout = (ViewGroup) _mainView.findViewById(R.id.layout_content);
		contentLayout.addView(_listView);
		
		final EditText editTextSearch = (EditText)_mainView.findViewById(R.id.edit_text_search);
		editTextSearch.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				boolean ret = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					String value = editTextSearch.getText().toString().trim();
					// Perform action on key press
					if (!Utils.isNullOrEmpty(value)) {
						search(editTextSearch.getText().toString().trim());
						ret = true;
					}
				}
				return ret;
			}
		});
		
		return _mainView;
	}
	
	View _viewNoItem ;
	/**
	 * Keeps songs as the current list and passes it to the adapter. An empty list also shows the
	 * no-item view.
	 */
	public void setDataSource(Vector<SharedRecord> songs) {
		_songList = songs;
		
		if (_songList.size() == 0) {
			if (_viewNoItem == null)
				_viewNoItem = Utils.createNoItem(_containerView, MainActivity.getInstance().getString(R.string.no_song_found));
			_containerView.addView(_viewNoItem);
		}
		else if(_viewNoItem != null) {
			_containerView.removeView(_viewNoItem);
		}
		
		
		_adapter.setDataSource(_songList);
	}
	
	
	private void resetDataSource() {
		if (_containerView == null)
			createMainView();
		if (_viewNoItem != null)
			_containerView.removeView(_viewNoItem);
		_songList = new Vector<SharedRecord>();
		_adapter.setDataSource(_songList);
		// Clears the page and error flags left by an earlier query so the new search can page.
		_isLoading = false;
		_isNetworkError = false;
		_adapter.mIsNetworkError = false;
		_itemIndex = 0;
	}
	
	public void search(String query) {
		if (!Utils.isNullOrEmpty(query)) {
			Utils.hideKeyboard();
			this._query = query;
			searchSongs();	
		}
	}
	private DownloadCallback downloadCompleted = new DownloadCallback() {	
		@Override
		public void returnResult(final Object eventListener, final ResultType resultType,
				final byte[] returnValue) {
			MainActivity.getInstance().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Clearing _isLoading first lets the next page be requested whether this reply
					// succeeded or failed.
					_isLoading = false;
					hideBusyAnimation();
					if (resultType == ResultType.Success) {
						try {
							String result = new String(returnValue);
							// A reply that Utils.isSuccess rejects leaves the list untouched.
							if (Utils.isSuccess(returnValue)) {
								Vector<SharedRecord> songList = SymbolTable.RecordStore.parseSharedSongs(result);
								// The trailing null from the previous page is dropped before
								// appending, so _itemIndex counts only real records. For example,
								// 20 records plus null and then a page of 7 give 27 records and
								// offset 27, with no null added because 7 is below 20, so paging
								// stops.
								if (_songList.size() > 0 && _songList.lastElement() == null)
									_songList.remove(_songList.size() - 1);//remove last null
								_songList.addAll(songList);
								_itemIndex = _songList.size();
								// a full page means more items may follow
								if (songList.size() == 20) {
									_songList.add(null);//add null again
								}
								
								setDataSource(_songList);
								
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}				
					}
					
					// A failure after rows exist flags the adapter so the trailing row can show
					// the error; with no rows, only the toast appears.
					if (resultType != ResultType.Success){
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
						if (_songList.size() != 0) {
							_isNetworkError = true;
							_adapter.mIsNetworkError = true;
							_adapter.notifyDataSetChanged();
						}
					}
				}
			});
		}
	};
	
	String _query;
	private Request _httpGetFile;
	public void searchSongs() {
		resetDataSource();
		cancelAllRequests();
	    String path = AppData.getSignal().searchUserSongsApi;
		// The format takes the encoded query, the offset, which is 0 here after the reset, and the
		// page size 20.
		path = String.format(path, Utils.urlEncode(_query), _itemIndex, 20);
		_httpGetFile = Utils.download(downloadCompleted, path);
		showBusyAnimation();
	}
	
	
	/**
	 * Requests the page after the loaded records without resetting or cancelling, so the same
	 * callback appends the reply. It returns at once while a page request is pending.
	 */
	public void searchMoreSongs() {
		if (_isLoading)
			return;
		_isLoading = true;
	    String path = AppData.getSignal().searchUserSongsApi;
		path = String.format(path, Utils.urlEncode(_query), _itemIndex, 20);
		_httpGetFile = Utils.download(downloadCompleted, path);

	}

	private void cancelAllRequests() {

		if (_httpGetFile != null) {
			_httpGetFile.exit();
		}
	}
	
	private LoadingView _busyView;
	@Override
	public void hideBusyAnimation() {
		BusyAnimator.getInstance().hideBusyAnimation(_containerView, _busyView);
	}
	
	@Override
	public void showBusyAnimation() {
		_busyView = BusyAnimator.getInstance().showBusyAnimation(_containerView, _busyView);
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		try {
			// A tap on the trailing null row retries the page only after a network error;
			// otherwise it does nothing.
			if (position == _songList.size() - 1 && _songList.lastElement() == null){
				if (_isNetworkError) {
					_isNetworkError = false;
					_adapter.mIsNetworkError = false;
					_adapter.notifyDataSetChanged();
					searchMoreSongs();
				}
			}
			else {
				SharedRecord song = _songList.elementAt(position);
				if (song != null) {
					SongPlayerFragment songDetailFragment = SongPlayerFragment.newInstance(song);
					MainActivity.getInstance().launchFragment(songDetailFragment);
				}
		
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE){
			// Loads more only when scrolling stops with the last row visible, a next page may
			// exist and the last request did not fail.
			if (_listView.getLastVisiblePosition() == _listView.getAdapter().getCount() -1 ){
				if (_songList.size() > 0 && _songList.lastElement() == null && !_isNetworkError) {
					searchMoreSongs();
				}
			}
		}
	}

	private boolean _isLoading;
	private boolean _isNetworkError;

	
}
