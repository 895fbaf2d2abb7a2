/*
 * Lists the followers or the followed users of one user, 20 per request, and opens a user's
 * details when a row is tapped. The user and the follow type come from newInstance or, after
 * recreation, from the arguments read in onCreate. The user's id and the offset fill the request
 * URL. Responses are merged on the UI thread into _userList, where a trailing null row means a
 * further page may exist. Reaching the bottom, pulling to refresh, the retry view, or tapping the
 * trailing row after a failed page all call loadData, which _isLoading limits to one request at a
 * time.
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

public final class FollowListFragment extends BaseFragment implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, PagedTab {
	UserListAdapter _adapter;
	/**
	 * Offset of the next page: the count of real users held after the last success, or 0 to start
	 * over.
	 */
	private int _itemIndex;
	/**
	 * Users loaded so far, ending in a null when the latest page held exactly 20 entries. A
	 * first-page load replaces the vector.
	 */
	Vector<UserInfo> _userList;
	private boolean _isLoading;
	/**
	 * Mirrors the adapter's mIsNetworkError. It is set only when a later page fails over a
	 * non-empty list, and it stops scroll loading until cleared.
	 */
	private boolean _isNetworkError;
	private ViewGroup _containerView;
	private ListView _listView;
	private PullToRefreshListView _pullToRefreshListView;
	private View _viewNoItem;
	private View _viewReload;
	/**
	 * Chosen in newInstance or read back from the arguments; Follower selects the followers API,
	 * anything else the following API.
	 */
	private Constants.FollowType _followType;
	private UserInfo _userInfo;
	private LoadingView _busyView;

	public FollowListFragment() {
		this._userList = new Vector<UserInfo>();
	}

	/**
	 * Stores the user's id as "FragmentId", the name and the follow type in the arguments, from
	 * which onCreate rebuilds a recreated fragment; userInfo must be non-null with a non-null id
	 * or this throws.
	 */
	public static FollowListFragment newInstance(UserInfo userInfo, Constants.FollowType type) {
		FollowListFragment f = new FollowListFragment();
		f._userInfo = userInfo;
		f._followType = type;
		Bundle b = new Bundle();
		b.putString("FragmentId", userInfo.id.toString());
		b.putString("UserName", userInfo.name);
		b.putSerializable("FollowType", type);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// _userInfo is null only when the system built the fragment through the empty constructor.
		// The user is then rebuilt from the stored id and name, and UUID.fromString throws if the
		// id string is missing or malformed.
		if (this._userInfo == null) {
			this._userInfo = new UserInfo();
			this._userInfo.id = UUID.fromString(getArguments().getString("FragmentId"));
			this._userInfo.name = getArguments().getString("UserName");
			this._followType = (Constants.FollowType) getArguments().getSerializable("FollowType");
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
		// The adapter must exist before loadData below, which hands it a fresh list and clears its
		// error flag on the first page.
		this._adapter = new UserListAdapter(this._userList);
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
						// Anything thrown while labelling or reloading is printed, so the refresh
						// callback itself does not throw. Setting the offset to 0 makes loadData
						// fetch the first page unless a request is already running.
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
	 * Shows the no-item view when the list is empty and hides it otherwise, then passes the list
	 * to the adapter. The no-item view is created lazily on the first empty result.
	 */
	public void setDataSource(Vector<UserInfo> userList) {
		this._userList = userList;
		if (_userList.size() == 0) {
			if (this._viewNoItem == null) {
				this._viewNoItem = Utils.createNoItem(_containerView,
						MainActivity.getInstance().getString(R.string.no_user_found));
			}

			// The one no-item view may be shown already (a second empty list) or sit in an older
			// view: it is moved, not added twice.
			if (_viewNoItem.getParent() != null)
				((ViewGroup) _viewNoItem.getParent()).removeView(_viewNoItem);
			_containerView.addView(_viewNoItem);
		} else if (this._viewNoItem != null)
			_containerView.removeView(this._viewNoItem);
		this._adapter.setDataSource(this._userList);
	}

	/**
	 * Fetches one page of 20 starting at _itemIndex. For the first page it replaces the list,
	 * clears the error row and shows the busy animation in the container.
	 */
	private void loadData() {
		if (!this._isLoading) {
			this._isLoading = true;
			if (_itemIndex == 0) {
				// A fresh first page drops an error row left by a failed next page.
				this._isNetworkError = false;
				this._adapter.mIsNetworkError = false;
				this._userList = new Vector<UserInfo>();
				this._adapter.setDataSource(this._userList);
				showBusyAnimation();
			}
			String getFollowApi;
			if (_followType == Constants.FollowType.Follower)
				getFollowApi = AppData.getSignal().getFollowersApi;
			else
				getFollowApi = AppData.getSignal().getFollowingApi;
			// The format string receives the user's id, the offset and the page size 20, in that
			// order.
			String url = String.format(getFollowApi, _userInfo.id,
					this._itemIndex, 20);
			Utils.download(new DownloadCallback() {

				@Override
				public void returnResult(Object sender, DownloadCallback.ResultType type,
						byte[] data) {
					// The result is applied on the UI thread, where the list, the adapter and the
					// views are changed.
					MainActivity.getInstance().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (type == DownloadCallback.ResultType.Success) {
								try {
									String responseString = new String(data);
									if (Utils.isSuccess(data)) {
										Vector<UserInfo> channels = UserInfoParser.parseUsers(responseString);
										// a trailing null marks that another page can be loaded
										if (_userList.size() > 0
												&& _userList.lastElement() == null) {
											_userList.remove(_userList.size() - 1);
										}
										_userList.addAll(channels);
										_itemIndex = _userList.size();
										// Example: two pages of 20 end as 40 users plus a null, at
										// offset 40. An empty third page removes the null and
										// leaves 40 users at offset 40, so no further load is
										// triggered.
										if (channels.size() == 20) {
											_userList.add(null);
										}
										setDataSource(_userList);
									}
								} catch (Throwable e) {
									e.printStackTrace();
								}
							} else {
								Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
								// A failure with no users shown puts up the retry view. With users
								// shown, they stay, and the adapter switches its trailing row to
								// the error state.
								if (_userList.size() == 0)
									initReloadEvent();
								else {
									_isNetworkError = true;
									_adapter.mIsNetworkError = _isNetworkError;
									_adapter.notifyDataSetChanged();
								}
							}
							// Reached after success, rejection, parse failure or network failure
							// alike, so the busy animation and refresh indicator always stop and
							// _isLoading is released.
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
	 * Inflates and adds the retry view only if none is present, then sets its touch listener. The
	 * first touch detaches the view and calls loadData; returning false does not consume the
	 * touch.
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
			// A tap on the trailing null row retries only after a failed page: the error flag is
			// cleared on both fragment and adapter, then the same offset is requested. Without an
			// error the tap is ignored.
			if (position == this._userList.size() - 1
					&& this._userList.lastElement() == null) {
				if (this._isNetworkError) {
					this._isNetworkError = false;
					this._adapter.mIsNetworkError = this._isNetworkError;
					this._adapter.notifyDataSetChanged();
					loadData();
				}
			} else {
				// Any other row opens that user's details. A position outside the list throws and
				// is only printed.
				UserDetailsFragment f = UserDetailsFragment
						.newInstance(this._userList.elementAt(position));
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
			// Only when scrolling stops with the last row on screen, a further page is marked by
			// the trailing null, and no error is pending, is the next page requested.
			if (this._listView.getLastVisiblePosition() >= this._adapter
					.getCount() - 1) {
				if (this._userList.size() > 0
						&& this._userList.lastElement() == null
						&& !this._isNetworkError)
					loadData();
			}
		}
	}

	/**
	 * Builds a new Tab on each call: a back button on the left, no right title or click listener,
	 * and the user's name as the title, read from _userInfo at call time. isRoot is true and
	 * doBack does nothing.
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
