/*
 * Shows a paged list of shared songs, fetched 20 at a time from either the top-songs API or the
 * new-songs API, as the explore type selects. onCreateView builds the pull-to-refresh list and
 * calls loadData. Each response is merged on the UI thread into _songList, where a trailing null
 * row marks that one more page exists. A page is fetched again when the list comes to rest at its
 * last row, after a pull-to-refresh (which restarts at offset 0), from the retry view shown when a
 * first page fails, or by tapping the trailing row after a later page fails. _isLoading lets only
 * one request run at a time.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.views.LoadingView;

import java.util.Vector;

public final class ExploreSongsFragment extends Fragment implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, PagedTab {
	/**
	 * Rows for the adapter: the songs loaded so far, plus a null as the last element when the
	 * latest page was full. loadData replaces it with a new vector on each first page.
	 */
	Vector<SharedRecord> _songList;
	UserSongListAdapter _adapter;
	/**
	 * Offset sent with the next request. After each successful page it equals the number of songs
	 * held, not counting the trailing null. Zero means the next load starts over.
	 */
	private int _itemIndex;
	/**
	 * Set when a request starts and cleared at the end of its UI-thread callback, so loadData
	 * ignores calls from scrolling, refresh or retry while one is running.
	 */
	private boolean _isLoading;
	/**
	 * True after a later page failed while songs were shown. It is copied into the adapter's
	 * mIsNetworkError and blocks scroll loading until the trailing row is tapped or a first page
	 * reloads.
	 */
	private boolean _isNetworkError;
	private ViewGroup _containerView;
	private ListView _listView;
	private PullToRefreshListView _pullToRefreshListView;
	private View _viewNoItem;
	private View _viewReload;
	private Constants.ExploreType _exploreType;
	private LoadingView _busyView;

	public ExploreSongsFragment() {
		this._songList = new Vector<SharedRecord>();
	}

	/**
	 * Keeps the explore type in the arguments too, for onCreate to read back when the system
	 * recreates the fragment.
	 */
	public static ExploreSongsFragment newInstance(Constants.ExploreType exploreType) {
		ExploreSongsFragment f = new ExploreSongsFragment();
		f._exploreType = exploreType;
		Bundle b = new Bundle();
		b.putSerializable("ExploreType", exploreType);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the system recreates the fragment through the empty constructor, this field is
		// null, so the type is read back from the arguments written by newInstance.
		if (this._exploreType == null)
			this._exploreType = (Constants.ExploreType) getArguments().getSerializable("ExploreType");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both views come from the activity's inflater with no parent. The container passed in is
		// not used, and _containerView becomes the fragment's view.
		this._containerView = (ViewGroup) MainActivity.getInstance()
				.getLayoutInflater().inflate(R.layout.container_view, null);
		this._pullToRefreshListView = (PullToRefreshListView) MainActivity
				.getInstance().getLayoutInflater()
				.inflate(R.layout.swipe_refresh_view, null);
		this._listView = this._pullToRefreshListView.getRefreshableView();
		// The adapter and the pull-to-refresh view must exist before loadData below, which resets
		// the adapter and starts the refresh indicator on a first page.
		this._adapter = new UserSongListAdapter(this._songList, this);
		this._listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this._listView.setAdapter(_adapter);
		this._listView.setOnItemClickListener(this);
		this._listView.setOnScrollListener(this);
		this._containerView.addView(this._pullToRefreshListView);
		Utils.setFullScreen(this._containerView);
		loadData();

		this._pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Stamps the refresh header with the current date and time, then resets
						// the offset so loadData takes its first-page path. If a request is still
						// running, loadData does nothing, and that request's callback ends the
						// indicator.
						String label = DateUtils.formatDateTime(getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						_itemIndex = 0;
						loadData();
					}
				});
		return this._containerView;
	}

	/**
	 * Swaps in the given list and shows the no-item view only when the list is empty. That view is
	 * built once and kept; a non-empty list takes it out of the container again.
	 */
	public void setDataSource(Vector<SharedRecord> dataSource) {
		this._songList = dataSource;
		if (this._songList.size() == 0) {
			if (this._viewNoItem == null) {
				this._viewNoItem = Utils
						.createNoItem(_containerView, MainActivity
								.getInstance().getString(
										R.string.no_song_found));
			}

			// The one no-item view may be shown already (a second empty list) or sit in an older
			// view: it is moved, not added twice.
			if (this._viewNoItem.getParent() != null)
				((ViewGroup) this._viewNoItem.getParent()).removeView(this._viewNoItem);
			_containerView.addView(this._viewNoItem);
		} else if (this._viewNoItem != null)
			_containerView.removeView(this._viewNoItem);
		this._adapter.setDataSource(this._songList);
	}

	/**
	 * Requests one page of 20 at offset _itemIndex. For the first page it first empties the list,
	 * clears any error row and starts the refresh indicator.
	 */
	private void loadData() {
		if (!this._isLoading) {
			this._isLoading = true;
			if (_itemIndex == 0) {
				// A fresh first page drops an error row left by a failed next page.
				this._isNetworkError = false;
				this._adapter.mIsNetworkError = false;
				this._songList = new Vector<SharedRecord>();
				this._adapter.setDataSource(this._songList);
				if (this._pullToRefreshListView != null)
					this._pullToRefreshListView.setRefreshing();
			}
			String url;
			// Popular uses the top-songs API and every other explore type uses the new-songs API.
			// The offset and the page size 20 are filled into the format string.
			if (this._exploreType == Constants.ExploreType.Popular) {
				url = String.format(AppData.getSignal().getTopUserSongsApi,
						this._itemIndex, 20);
			} else {
				url = String.format(AppData.getSignal().getNewUserSongsApi,
						this._itemIndex, 20);
			}

			Utils.download(new DownloadCallback() {
				@Override
				public void returnResult(Object sender, DownloadCallback.ResultType type,
						byte[] data) {
					MainActivity.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (type == DownloadCallback.ResultType.Success) {
								try {
									String responseString = new String(data);
									// When Utils.isSuccess rejects the response, nothing is
									// merged, but the shared steps after this branch still end the
									// busy state.
									if (Utils.isSuccess(data)) {
										Vector<SharedRecord> songs = SymbolTable.RecordStore
												.parseSharedSongs(responseString);
										// a trailing null marks that another page can be loaded
										if (_songList.size() > 0
												&& _songList.lastElement() == null) {
											_songList.remove(_songList.size() - 1);
										}
										_songList.addAll(songs);
										// Example: a first page of 20 gives 20 songs plus a null,
										// at offset 20. A next page of 7 drops the null and leaves
										// 27 songs at offset 27. No null is added, so scrolling
										// loads no more.
										_itemIndex = _songList.size();
										if (songs.size() == 20) {
											_songList.add(null);
										}
										setDataSource(_songList);
									}
								} catch (Throwable e) {
									e.printStackTrace();
								}
							} else {
								Utils.showMessageToast(MainActivity
										.getInstance()
										.getString(R.string.network_error));
								// With nothing shown, a full-screen retry view takes the list's
								// place. Otherwise the songs stay and the adapter is told to show
								// its error state.
								if (_songList.size() == 0)
									initReloadEvent();
								else {
									_isNetworkError = true;
									_adapter.mIsNetworkError = _isNetworkError;
									_adapter.notifyDataSetChanged();
								}
							}
							// Runs after every outcome, so the indicators stop and loadData is
							// open to the next call.
							hideBusyAnimation();
							if (_pullToRefreshListView != null)
								_pullToRefreshListView.onRefreshComplete();
							_isLoading = false;
						}
					});
				}
			}, url);
		}
	}

	/**
	 * Adds the retry view once and sets its touch listener on every call. The first touch removes
	 * the view, forgets it and calls loadData; returning false leaves the event unconsumed.
	 */
	private void initReloadEvent() {
		LayoutInflater inflater = MainActivity.getInstance()
				.getLayoutInflater();
		if (this._viewReload == null) {
			this._viewReload = (ViewGroup) inflater.inflate(R.layout.retry,
					null);
			Utils.setFullScreen(this._viewReload);
			this._containerView.addView(this._viewReload);
		}
		this._viewReload.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (_viewReload != null) {
					_viewReload.setOnTouchListener(null);
					_containerView.removeView(_viewReload);
					_viewReload = null;
				}
				loadData();
				return false;
			}
		});
	}

	@Override
	public void hideBusyAnimation() {
		BusyAnimator.getInstance().hideBusyAnimation(this._containerView,
				this._busyView);
	}

	@Override
	public void showBusyAnimation() {
		this._busyView = BusyAnimator.getInstance().showBusyAnimation(
				this._containerView, this._busyView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// the list has a header row before the first item
		position--;
		try {
			// The trailing null row reloads only when the last page failed. The error flag is
			// cleared and the adapter redrawn before loadData fetches the same offset again.
			// Tapping that row without an error does nothing.
			if (position == this._songList.size() - 1
					&& this._songList.lastElement() == null) {
				if (this._isNetworkError) {
					this._isNetworkError = false;
					this._adapter.mIsNetworkError = this._isNetworkError;
					this._adapter.notifyDataSetChanged();
					loadData();
				}
			} else {
				// Any other row opens the player for that song. An index outside the list throws
				// inside elementAt and is only printed.
				SongPlayerFragment f = SongPlayerFragment.newInstance(this._songList
						.elementAt(position));
				MainActivity.getInstance().launchFragment(f);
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
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// When scrolling stops with the last adapter row visible, the next page is fetched
			// only if the trailing null says one exists and no error is pending.
			if (this._listView.getLastVisiblePosition() >= this._adapter
					.getCount() - 1) {
				if (this._songList.size() > 0
						&& this._songList.lastElement() == null
						&& !this._isNetworkError)
					loadData();
			}
		}
	}
}
