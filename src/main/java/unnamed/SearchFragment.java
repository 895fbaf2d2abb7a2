/*
 * Runs a search screen in three stages. Entering text calls search, which clears the list and
 * fetches matching songs. The song callback starts a video search, and that callback fetches
 * details for the videos it found; each callback runs on the UI thread. Each stage appends a block
 * of rows to the shared _items vector, which the adapter displays and onItemClick indexes by
 * position. _httpGetFile holds the latest request so a new search can cancel it, and a Show More
 * row swaps the container's content for a SearchDetailsView until doBack restores the main view.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.main.SearchDetailsView;
import com.ixnenex.singandrecord.views.LoadingView;

import java.util.Vector;

import unnamed.Constants.ItemType;
import unnamed.Constants.LeftTitleType;
import unnamed.Constants.RightTitleType;
import unnamed.Constants.SearchType;

public final class SearchFragment extends Fragment implements AdapterView.OnItemClickListener, Tab {
	/**
	 * Video results from the search reply, kept between the video search callback and the details
	 * callback, which fills in their details before they become rows.
	 */
	private Vector<SongInfo> _songListLoading = new Vector<SongInfo>();
	/**
	 * Rows on screen, in order: a block for songs, then a block for videos. A new empty vector
	 * replaces it on every new search.
	 */
	private Vector<SearchItem> _items = new Vector<SearchItem>();
	/**
	 * Holds the most recently started request, the one cancelAllRequests stops.
	 */
	private Request _httpGetFile;
	private SearchDetailsView _searchDetailsView;
	public static SearchFragment newInstance() {
	    return new SearchFragment();
	}
	
	public SearchFragment() {
		
	}
	
	
	private FrameLayout _containerView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		// The container is built once and returned on later calls, so results and state survive
		// the fragment's view being re-created.
		if (_containerView == null)
			createMainView();

	    return _containerView;
	}
	
	private void createMainView() {
		_containerView = new FrameLayout(MainActivity.getInstance());
		_containerView.addView(createView());
	}
	
	private ViewGroup _mainView;
	SearchResultAdapter _adapter;
	
	/**
	 * Builds the search layout with a divider-less list placed in its content area. Pressing Enter
	 * in the search box runs search with the trimmed text, and the key is consumed only when that
	 * text is non-empty.
	 */
	public View createView() {
		ListView listView = new ListView(MainActivity.getInstance());
		_adapter = new SearchResultAdapter(_items);
		
		
		listView.setAdapter(_adapter);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(this);
		
		
		_mainView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.search_view, null);
		
		ViewGroup contentLayout = (ViewGroup) _mainView.findViewById(R.id.layout_content);
		contentLayout.addView(listView);
		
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
	 * Shows or removes the no-item view depending on whether songs is empty, then always hands
	 * _items to the adapter. The rows shown are therefore _items whatever vector is passed; every
	 * caller here passes _items.
	 */
	public void setDataSource(Vector<SearchItem> songs) {
		
		if (songs.size() == 0) {
			if (_viewNoItem == null)
				_viewNoItem = Utils.createNoItem(_containerView, MainActivity.getInstance().getString(R.string.no_song_found));
			_containerView.addView(_viewNoItem);
		}
		else if(_viewNoItem != null) {
			_containerView.removeView(_viewNoItem);
		}
		_adapter.setDataSource(_items);
	}
	
	/**
	 * Turns up to three results into a block of rows: a leading separator only while _items is
	 * still empty, then a title row, the song rows, a Show More row when there are more than
	 * three, and a closing separator. For 5 songs with _items empty this gives separator, title, 3
	 * songs, Show More, separator, which is 7 rows; an empty input returns an empty vector.
	 */
	private Vector<SearchItem> getItemListInfo(Vector<SongInfo> dataInfo, SearchType searchType) {
		Vector<SearchItem> result = new Vector<SearchItem>();
		SearchItem item ;
		
		int min = Math.min(dataInfo.size(), 3);
		if (min > 0) {
			if (_items.size() == 0) {
				item = new SearchItem();
				item.itemType = ItemType.Separator;
				item.searchType = searchType;
				result.add(item);
			}
			
			item = new SearchItem();
			item.dataInfo = searchType == SearchType.Song ?  "Recommends" : "From Youtube";
			item.itemType = ItemType.Title;
			item.searchType = searchType;
			result.add(item);
		}
		
		for (int i = 0; i < min; i++) {
			SongInfo songInfo = dataInfo.elementAt(i);
			item = new SearchItem();
			item.searchType = searchType;
			item.dataInfo = songInfo;
			item.itemType = ItemType.Song;
			result.add(item);
		}
		
		if (dataInfo.size() > 3) {
			//show more button
			item = new SearchItem();
			// Show More keeps the whole result vector, not only the first three, and onItemClick
			// casts dataInfo back to a Vector for this row type. Title rows hold a String and song
			// rows a SongInfo, so itemType must be checked before casting.
			item.dataInfo = dataInfo;
			item.itemType = ItemType.ShowMore;
			item.searchType = searchType;
			result.add(item);
		}
		
		if (result.size() > 0) {
			item = new SearchItem();
			item.itemType = ItemType.Separator;
			item.searchType = searchType;
			result.add(item);
		}
		
		return result;
	}
	
	
	/**
	 * Creates the view first in case search runs before onCreateView, then swaps in a new _items
	 * vector so rows from the previous query are dropped before the new request starts.
	 */
	private void resetDataSource() {
		if (_containerView == null)
			createMainView();
		if (_viewNoItem != null)
			_containerView.removeView(_viewNoItem);
		_items = new Vector<SearchItem>();
		_adapter.setDataSource(_items);
		
	}

	
	
	/**
	 * Stores the query so the video search and the retry view can reuse it later.
	 */
	public void search(String query) {
		if (!Utils.isNullOrEmpty(query)) {
			Utils.hideKeyboard();
			this._query = query;
			searchSongs();	
		}
	}
	/**
	 * Song search callback: results are parsed and appended, and the video search follows. A parse
	 * failure only hides the spinner and stops the chain there, with no call to setDataSource.
	 */
	private DownloadCallback downloadCompleted = new DownloadCallback() {	
		@Override
		public void returnResult(final Object eventListener, final ResultType resultType,
				final byte[] returnValue) {
			// All work below runs on the UI thread, where the views and _items are changed.
			MainActivity.getInstance().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (resultType == ResultType.Success) {
						try {
							Vector<SongInfo> songList = SymbolTable.RecordStore.parseRecords(new String(returnValue));
							_items.addAll(getItemListInfo(songList, SearchType.Song));
							searchYoutubeVideos();
						} catch (Throwable e) {
							e.printStackTrace();
							hideBusyAnimation();
						}
					} 
					
					// Any failure other than a network error still moves on to the video search,
					// so the video block can appear even when the song search failed.
					if (resultType != ResultType.Success){
						if (resultType == ResultType.NetworkError) {
							Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
							hideBusyAnimation();
						}
						else
							searchYoutubeVideos();

					}
				}
			});
		}
	};
	
	String _query;
	public void searchSongs() {
		resetDataSource();
		// A new query drops the requests of the one before, whose replies would land in its list.
		cancelAllRequests();
		// searchSongsApi is a format string that takes the URL-encoded query.
		String path = AppData.getSignal().searchSongsApi;
		path = String.format(path, Utils.urlEncode(_query));
		_httpGetFile = Utils.download(downloadCompleted, path);
		showBusyAnimation();
	}
	
	/**
	 * Video search callback: an empty result shows the rows gathered so far and ends the search;
	 * otherwise details for the found videos are fetched next. A network error brings up the retry
	 * view.
	 */
	DownloadCallback downloadCompletedSearchYoutubeVideo = new DownloadCallback() {
		@Override
		public void returnResult(final Object eventListener,
				final ResultType resultType, final byte[] returnValue) {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (resultType == ResultType.Success) {
						try {
							Pair<String, Vector<SongInfo>> sSearchResult = YoutubeParserHolder.parser.parseSearchResult(new String(returnValue));
							_songListLoading = sSearchResult.getValue();
							if (_songListLoading.size() == 0) {
								setDataSource(_items);
								hideBusyAnimation();
							}
							else {
								loadVideosInfo();
							}
							
						} catch (Throwable e) {
							e.printStackTrace();
							// An unreadable reply still shows what the song search found.
							setDataSource(_items);
							hideBusyAnimation();
						}					
					}
					if (resultType == ResultType.NetworkError) {
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
						hideBusyAnimation();
						initReloadEvent();
					}
				}
			});
		}
	};
	
	
	private void searchYoutubeVideos() {
		String path = AppData.getSignal().youtubeSearchApiUrl;
		// The URL is built from appendQuery joined to the query, an empty second argument and a
		// result count of 50.
		path = String.format(path, Utils.urlEncode(AppData.getSignal().appendQuery + _query), "", 50);
		// Replacing _httpGetFile keeps cancelAllRequests pointed at the stage now in flight.
		_httpGetFile = new Request(path, downloadCompletedSearchYoutubeVideo);
		_httpGetFile.start();
	}
	
	private void loadVideosInfo() {
		// Builds a comma-separated id list: the first id stands alone and each later one is
		// prefixed with a comma, so ids a, b and c give a,b,c.
		String concatenatedYoutubeIds = "";
		for (SongInfo s : _songListLoading) {
			if (concatenatedYoutubeIds == "")
				concatenatedYoutubeIds = s.youtubeId;
			else
				concatenatedYoutubeIds += "," + s.youtubeId;
		}
		String path = AppData.getSignal().youtubeGetVideoDetailsUrl;
		path = String.format(path, concatenatedYoutubeIds);
		_httpGetFile = new Request(path, eventListenerDownloadVideosInfoCompleted);
		
		_httpGetFile.start();
	}
	DownloadCallback eventListenerDownloadVideosInfoCompleted = new DownloadCallback() {

		
		@Override
		public void returnResult(final Object eventListener,
				final ResultType resultType, final byte[] returnValue) {
			
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (resultType == ResultType.Success) {
						try {
							String result = new String(returnValue);
							// Details are written into the SongInfo objects of _songListLoading
							// before they are turned into rows.
							YoutubeParserHolder.parser.populateVideoDetails(_songListLoading, result);
							_items.addAll(getItemListInfo(_songListLoading, SearchType.Youtube));
							setDataSource(_items);
							
						} catch (Throwable e) {
							e.printStackTrace();
							// On a parse failure the rows gathered so far are still shown.
							setDataSource(_items);
						}
						hideBusyAnimation();
					}
					if (resultType == ResultType.NetworkError) {
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
						hideBusyAnimation();
						initReloadEvent();
					}
				}
			});
			
		}
	};
	/**
	 * Only the most recent request is stopped, since each stage overwrites _httpGetFile.
	 */
	private void cancelAllRequests() {
		if (_httpGetFile != null)
			_httpGetFile.exit();
	}
	private LoadingView _busyView;
	private void hideBusyAnimation() {
		BusyAnimator.getInstance().hideBusyAnimation(_containerView, _busyView);
	}
	
	private void showBusyAnimation() {
		// The returned view is stored so the same one is hidden later and reused on the next show.
		_busyView = BusyAnimator.getInstance().showBusyAnimation(_containerView, _busyView);
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// position indexes _items directly because the adapter was given that same vector.
		// Separator and title rows fall through with no action.
		SearchItem item = _items.elementAt(position);
		if (item.itemType == ItemType.ShowMore) {
			showSearchDetails((Vector<SongInfo>) item.dataInfo, item.searchType);
		}
		else if (item.itemType == ItemType.Song) {
			PreSingFragment songDetailFragment = PreSingFragment.newInstance((SongInfo)item.dataInfo);
			MainActivity.getInstance().launchFragment(songDetailFragment);
			
		}
		
	}
	
	private View _viewReload;
	/**
	 * Shows a full-screen retry layout over the container, inflating and adding it only once. A
	 * touch on it removes it and reruns the last query; the listener returns false, so the touch
	 * is not reported as consumed.
	 */
	private void initReloadEvent() {
		


		try {
			
			LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
			if (_viewReload == null) {
				_viewReload = (ViewGroup) inflater.inflate(R.layout.retry, null);
				Utils.setFullScreen(_viewReload);
				_containerView.addView(_viewReload);
			}
			_viewReload.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					try {
						if (_viewReload != null) {
							_viewReload.setOnTouchListener(null);
							_containerView.removeView(_viewReload);
							_viewReload = null;
						}
						search(_query);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					return false;
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public LeftTitleType getLeftTitleType() {
		return LeftTitleType.None;
	}

	@Override
	public String getTitle() {
		return MainActivity.getInstance().getString(R.string.search);
	}
	
	
	/**
	 * True while the main list is shown, false while a SearchDetailsView replaces it.
	 */
	private boolean _isRoot = true;

	
	public boolean isRoot() {
		return _isRoot;
	}

	public void doBack() {
		if (!_isRoot) {
			_isRoot = true;
			// The main view is re-added rather than rebuilt, so the earlier results are still
			// there.
			_containerView.removeAllViews();
			_containerView.addView(_mainView);
		}
		
	}



	public Tab getITab() {
		
		return _isRoot ? this : _searchDetailsView;
	}


	@Override
	public RightTitleType getRightTitleType() {
		return RightTitleType.None;
	}

	@Override
	public String getRightTitle() {
		return null;
	}

	@Override
	public View.OnClickListener getOnClickListener() {
		return null;
	}

	/**
	 * Replaces everything in the container, including the spinner and the no-item view, with a
	 * details view for the given results, then asks the activity to refresh its title.
	 */
	public void showSearchDetails(Vector<SongInfo> songs, SearchType searchType) {
		_searchDetailsView = new SearchDetailsView(getActivity(), this, songs, searchType);
		_isRoot = false;
		_containerView.removeAllViews();
		_containerView.addView(_searchDetailsView);
		MainActivity.getInstance().updateHomeTitle();
		
	}
	
}
