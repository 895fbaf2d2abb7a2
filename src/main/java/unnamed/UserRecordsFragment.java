/*
 * Pages through the songs one user has shared, 20 per request from the user-records API, and opens
 * the song player for a tapped row. The user comes from newInstance or, after recreation, from the
 * id and name kept in the arguments; getUserID and getTab expose its id and name. Each response is
 * merged on the UI thread into _songList, whose trailing null marks a page to come. loadData runs
 * again on reaching the bottom, on pull-to-refresh, from the retry view, or from the trailing row
 * after a failed page. _isLoading allows one request at a time.
 */
package unnamed;

import android.os.Bundle;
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

import java.util.UUID;
import java.util.Vector;

public final class UserRecordsFragment extends BaseFragment implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, PagedTab {

	/**
	 * Songs shown so far, followed by a null when the last page came back full. The first-page
	 * path of loadData swaps in a new vector.
	 */
	Vector<SharedRecord> _songList;
	/**
	 * Offset for the next request: 0 before the first page or after a refresh, otherwise the count
	 * of real songs held.
	 */
	private int _itemIndex;
	UserSongListAdapter _adapter;
	private boolean _isLoading;
	/**
	 * Copied into the adapter's mIsNetworkError. It is true only after a later page failed over a
	 * non-empty list, and it blocks scroll loading until cleared.
	 */
	private boolean _isNetworkError;
	/**
	 * Created on the first empty result and reused; only setDataSource adds it to or removes it
	 * from the container.
	 */
	View _viewNoItem;
	private ViewGroup _containerView;
	private ListView _listView;
	private PullToRefreshListView _pullToRefreshListView;
	private View _viewReload;
	private UserInfo _userInfo;
	private LoadingView _busyView;

	public UserRecordsFragment() {
		this._songList = new Vector<SharedRecord>();
	}

	/**
	 * Stores the user's id as "FragmentId" and the name as "UserName", from which onCreate
	 * rebuilds the user of a recreated fragment; userInfo and its id must be non-null.
	 */
	public static UserRecordsFragment newInstance(UserInfo userInfo) {
		UserRecordsFragment f = new UserRecordsFragment();
		f._userInfo = userInfo;
		Bundle b = new Bundle();
		b.putString("FragmentId", userInfo.id.toString());
		b.putString("UserName", userInfo.name);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A system-recreated fragment arrives here with _userInfo null and is rebuilt from the id
		// and name strings. UUID.fromString throws if the stored id is missing or malformed.
		if (this._userInfo == null) {
			this._userInfo = new UserInfo();
			this._userInfo.id = UUID.fromString(getArguments().getString("FragmentId"));
			this._userInfo.name = getArguments().getString("UserName");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this._containerView = (ViewGroup) MainActivity.getInstance()
				.getLayoutInflater()
				.inflate(R.layout.container_view, null);
		this._pullToRefreshListView = (PullToRefreshListView) MainActivity
				.getInstance().getLayoutInflater()
				.inflate(R.layout.swipe_refresh_view, null);
		this._listView = this._pullToRefreshListView.getRefreshableView();
		// The adapter is created before loadData, because the first-page path hands it a new list
		// and clears its error flag.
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
						// Labels the header with the current time and resets the offset so the
						// first page is fetched again. Anything thrown is printed rather than
						// passed to the refresh view.
						try {
							String label = DateUtils.formatDateTime(
									getActivity(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
							_itemIndex = 0;
							loadData();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});
		return this._containerView;
	}

	/**
	 * An empty list brings up the no-item view, built once on first use; a non-empty list removes
	 * it. The adapter then receives the list either way.
	 */
	public void setDataSource(Vector<SharedRecord> dataSource) {
		this._songList = dataSource;
		if (this._songList.size() == 0) {
			if (this._viewNoItem == null) {
				this._viewNoItem = Utils.createNoItem(_containerView,
						MainActivity.getInstance().getString(R.string.no_song_found));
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
	 * Fetches 20 songs at offset _itemIndex. A first page starts from an empty list with no error
	 * row and shows the busy animation.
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
				showBusyAnimation();
			}
			// The user's id, the offset and the page size 20 fill the format string in that order.
			String url = String.format(
					AppData.getSignal().getUserRecordsApi,
					_userInfo.id, this._itemIndex, 20);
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
									if (Utils.isSuccess(data)) {
										Vector<SharedRecord> songs = SymbolTable.RecordStore
												.parseSharedSongs(responseString);
										// a trailing null marks that another page can be loaded
										if (_songList.size() > 0
												&& _songList.lastElement() == null) {
											_songList.remove(_songList.size() - 1);
										}
										_songList.addAll(songs);
										// Example: a list of 20 songs plus a null and a new page
										// of 20 gives 40 songs, offset 40 and a new trailing null.
										// A page of 19 would add no null and end paging.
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
								Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
								// With no songs shown, a failure brings up the retry view. With
								// songs shown, the adapter's trailing row turns into an error row.
								if (_songList.size() == 0)
									initReloadEvent();
								else {
									_isNetworkError = true;
									_adapter.mIsNetworkError = _isNetworkError;
									_adapter.notifyDataSetChanged();
								}
							}
							// Every outcome reaches these steps, so the busy animation and refresh
							// indicator stop and the next loadData is accepted.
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
	 * Adds the retry view only when none is present and attaches a touch listener. Its first touch
	 * removes the view and calls loadData; returning false does not consume the touch.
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
			// The trailing null row acts only in the error state: it clears the flag, redraws the
			// adapter and refetches the failed offset. Without an error it does nothing.
			if (position == this._songList.size() - 1
					&& this._songList.lastElement() == null) {
				if (this._isNetworkError) {
					this._isNetworkError = false;
					this._adapter.mIsNetworkError = this._isNetworkError;
					this._adapter.notifyDataSetChanged();
					loadData();
				}
			} else {
				SharedRecord record = this._songList
						.elementAt(position);
				// Only a non-null record opens the player. An index outside the list throws inside
				// elementAt and is only printed.
				if (record != null) {
					SongPlayerFragment f = SongPlayerFragment.newInstance(record);
					MainActivity.getInstance().launchFragment(f);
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
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// The next page is requested when scrolling stops with the last row visible, a
			// trailing null is present, and no page error is pending.
			if (this._listView.getLastVisiblePosition() >= this._adapter
					.getCount() - 1) {
				if (this._songList.size() > 0
						&& this._songList.lastElement() == null
						&& !this._isNetworkError)
					loadData();
			}
		}
	}

	/**
	 * Returns the id set by newInstance or rebuilt in onCreate.
	 */
	public UUID getUserID() {
		return this._userInfo.id;
	}

	/**
	 * Each call returns a new Tab: back on the left, no right title or click listener, the user's
	 * name as title, isRoot true, and a doBack that does nothing.
	 */
	@Override
	public Tab getTab() {
		return new Tab() {

			@Override
			public Constants.RightTitleType getRightTitleType() {
				return Constants.RightTitleType.None;
			}

			@Override
			public String getRightTitle() {
				return null;
			}

			@Override
			public Constants.LeftTitleType getLeftTitleType() {
				return Constants.LeftTitleType.Back;
			}

			@Override
			public View.OnClickListener getOnClickListener() {
				return null;
			}

			@Override
			public Tab getITab() {
				return null;
			}

			@Override
			public String getTitle() {
				return _userInfo.name;
			}

			@Override
			public boolean isRoot() {
				return true;
			}

			@Override
			public void doBack() {
			}

		};
	}
}
