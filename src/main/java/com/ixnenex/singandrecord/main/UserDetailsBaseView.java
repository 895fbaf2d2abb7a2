/*
 * Shows one user's details above a paged list of that user's shared records, with pull-to-refresh,
 * load-more on scroll and retry on failure. loadData resets the offset and fires two downloads:
 * one for the profile and one for the first page of 20 activities. Each callback moves to the UI
 * thread and pushes its result into the adapter. _activityList holds the loaded records and, when
 * the last page was full, a trailing null that marks more to load. _activityIndex is the offset of
 * the next page, and _isLoading keeps at most one page request in flight. A failure on the first
 * page shows a full-screen reload overlay; a failure on a later page sets a flag that a tap
 * clears.
 */
package com.ixnenex.singandrecord.main;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.views.LoadingView;

import java.util.Vector;

import unnamed.SymbolTable;
import unnamed.UserInfoParser;
import unnamed.UserInfo;
import unnamed.SharedRecord;
import unnamed.BusyAnimator;
import unnamed.AppData;
import unnamed.DownloadCallback;
import unnamed.Utils;
import unnamed.UserDetailsAdapter;
import unnamed.PagedTab;
import unnamed.SongPlayerFragment;

public class UserDetailsBaseView extends FrameLayout implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, PagedTab {

	private ListView _listView;
	private UserDetailsAdapter _adapter;
	private PullToRefreshListView _pullToRefreshListView;
	/**
	 * Records in display order. A trailing null means the last page had exactly 20 items, so
	 * another page may exist.
	 */
	private Vector<SharedRecord> _activityList = new Vector<SharedRecord>();
	private UserInfo _userInfo;
	private ViewGroup _containerView;
	private boolean _isLoading;
	/**
	 * Count of real records loaded, sent as the offset of the next page request. The null marker
	 * is not counted.
	 */
	private int _activityIndex;
	private LoadingView _busyView;
	private View _viewReload;
	/**
	 * While set, scrolling to the end loads nothing more. Only a tap on the marker row retries.
	 */
	private boolean _isNetworkError;
	
	public UserDetailsBaseView(Context context, UserInfo userInfo) {
		super(context);
		_userInfo = userInfo;
		_containerView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
		Utils.setFullScreen(_containerView);
		createView(_containerView);
		loadData(true);
		addView(_containerView);
	}

	public void loadData(boolean isShowBusy) {
		// A next page still loading is let finish first, or its reply would be taken for the first page.
		if (_isLoading && _activityIndex > 0) return;
		// A refresh restarts from offset 0, so the callback replaces the list instead of appending
		// to it.
		_activityIndex = 0;
		loadUserInfo();
		loadActivities(isShowBusy);
	}
	
	private void createView(ViewGroup view) {
		_pullToRefreshListView = (PullToRefreshListView) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.swipe_refresh_view, null);
		_listView = _pullToRefreshListView.getRefreshableView();
		// Pulling down reloads both the profile and the first page without the busy overlay. The
		// header is stamped with the time of this refresh.
		_pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				try {
					String label = DateUtils.formatDateTime(getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

					loadData(false);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});


		_adapter = new UserDetailsAdapter(_userInfo, _activityList, this);
		_listView.setAdapter(_adapter);
		_listView.setOnScrollListener(this);
		_listView.setOnItemClickListener(this);
		
		// The list is still empty when the view is built, so dividers start hidden.
		if (_activityList.size() == 0) {
			_listView.setDividerHeight(0);
		}

		view.addView(_pullToRefreshListView);
	}

	private void loadActivities(boolean isShowBusy) {
		// A request already in flight is not repeated. The callback clears the flag on success and
		// on failure alike.
		if (!_isLoading) {
			_isLoading = true;
			// Arguments are the user id, the offset and a page size of 20, which has to match the
			// full-page test in the callback.
			String url = String.format(AppData.getSignal().getUserActivitiesApi, _userInfo.id, _activityIndex, 20);
			Utils.download(downloadActivitiesCompleted, url);
			if (_activityIndex == 0 && isShowBusy) {
				// Only a first-page request made with isShowBusy shows the busy overlay.
				showBusyAnimation();
			}
		}
	}
	
	private void loadUserInfo() {
		// With nobody signed in, an empty string is sent in place of the viewer's id.
		final Object currentUserId = AppData.getCurrentUser() == null ? "" : AppData.getCurrentUser().id;
		String url = String.format(AppData.getSignal().getUserInfoApi, _userInfo.id, currentUserId);
		Utils.download(downloadCompleted, url);
	}
	
	private DownloadCallback downloadActivitiesCompleted = new DownloadCallback() {
		@Override
		public void returnResult(Object sender, DownloadCallback.ResultType returnType, byte[] returnData) {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_isLoading = false;

					hideBusyAnimation();

					if (_pullToRefreshListView != null) {
						_pullToRefreshListView.onRefreshComplete();
					}

					if (returnType == DownloadCallback.ResultType.Success) {
						try {
							String text = new String(returnData);
							if (Utils.isSuccess(returnData)) {
								Vector<SharedRecord> activityList = SymbolTable.RecordStore.parseActivities(text);
								
								// Each record gets the profile owner's name and thumbnail.
								for (SharedRecord activity : activityList) {
									activity.actorName = _userInfo.name;
									activity.actorThumbUrl = _userInfo.thumbUrl;
								}
								
								// Drops the old null marker before appending, so the marker never
								// ends up in the middle of the list.
								if (_activityList.size() > 0) {
									if (_activityList.lastElement() == null) {
										_activityList.remove(_activityList.size() - 1);
									}
								}
								
								// On a refresh a new vector replaces the old one, and
								// setDataSource below hands it to the adapter.
								if (_activityIndex == 0) {
									_activityList = new Vector<SharedRecord>();
								}
								
								_activityList.addAll(activityList);
								// Example: a first page of 20 gives offset 20 and an appended
								// null, 21 entries in all. A second page of 7 gives offset 27 and
								// no marker, which stops further loading.
								_activityIndex = _activityList.size();

								if (activityList.size() == 20) {
									_activityList.add(null);
								}
								
								_adapter.setDataSource(_activityList);
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}

					if (returnType != DownloadCallback.ResultType.Success) {
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));

						// With no records loaded yet, the whole area is covered by the reload
						// overlay. Otherwise the adapter is flagged so it can show the error.
						if (_activityIndex == 0) {
							initReloadEvent();
						} else {
							_isNetworkError = true;
							_adapter.mIsNetworkError = true;
							_adapter.notifyDataSetChanged();
						}
					}
				}
			});
		}
	};
	
	private DownloadCallback downloadCompleted = new DownloadCallback() {
		@Override
		public void returnResult(Object sender, DownloadCallback.ResultType returnType, byte[] returnData) {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (returnType == DownloadCallback.ResultType.Success) {
						try {
							String text = new String(returnData);
							UserInfo userInfo = UserInfoParser.parseUserInfo(text);
							
							if (userInfo != null) {
								boolean isRefreshCurrentUserInfo = false;
								if (AppData.getCurrentUser() != null) {
									// When the profile shown is the signed-in user, the shared
									// current-user object is updated instead and then saved.
									if (AppData.getCurrentUser().id.equals(_userInfo.id)) {
										//update current user info
										isRefreshCurrentUserInfo = true;
										_userInfo = AppData.getCurrentUser();
									}
								}
								
								// Only these six fields are copied. The id and every other field
								// of _userInfo stay as they were.
								_userInfo.name = userInfo.name;
								_userInfo.recordedCount = userInfo.recordedCount;
								_userInfo.followingCount = userInfo.followingCount;
								_userInfo.followerCount = userInfo.followerCount;
								_userInfo.isFollowing = userInfo.isFollowing;
								_userInfo.thumbUrl = userInfo.thumbUrl;
								
								if (isRefreshCurrentUserInfo) {
									UserInfoParser.saveCurrentUser(_userInfo);
								}
								
								_adapter.setDataSource(_userInfo);
								MainActivity.getInstance().updateHomeTitle();
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}

					if (returnType != DownloadCallback.ResultType.Success) {
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
						// A profile failure shows the same overlay as a first-page failure. The
						// null check in initReloadEvent keeps the two from adding it twice.
						initReloadEvent();
					}
				}
			});
		}
	};
	
	private void initReloadEvent() {
		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
		
		if (_viewReload == null) {
			_viewReload = (ViewGroup) inflater.inflate(R.layout.retry, null);
			Utils.setFullScreen(_viewReload);
			// The overlay is added once and reused until a touch removes it.
			_containerView.addView(_viewReload);
		}
		
		_viewReload.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if (_viewReload != null) {
						_viewReload.setOnTouchListener(null);
						_containerView.removeView(_viewReload);
						_viewReload = null;
					}
					
					// Refetches both the profile and the activities with the busy overlay.
					// Returning false lets the touch pass on.
					loadData(true);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				return false;
			}
		});
	}
	
	@Override
	public void hideBusyAnimation() {
		BusyAnimator.getInstance().hideBusyAnimation(_containerView, _busyView);
	}

	@Override
	public void showBusyAnimation() {
		_busyView = BusyAnimator.getInstance().showBusyAnimation(_containerView, _busyView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// Adapter positions run two ahead of list indices: record 0 is at position 2, and the
			// null marker at index size - 1 is at position size + 1. For example, 21 entries put
			// the marker at position 22.
			if (position == _activityList.size() + 1 && _activityList.lastElement() == null) {
				// A tap on the marker row retries only after a failed page; otherwise the tap does
				// nothing.
				if (_isNetworkError) {
					_isNetworkError = false;
					_adapter.mIsNetworkError = false;
					_adapter.notifyDataSetChanged();
					loadActivities(false);
				}
			} else {
				if (_activityList.size() != 0) {
					SharedRecord activity = _activityList.elementAt(position - 2);
					SongPlayerFragment fragment = SongPlayerFragment.newInstance(activity);
					MainActivity.getInstance().launchFragment(fragment);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// When scrolling stops with the last adapter row visible, a marker present and no pending
		// error, the next page is requested. loadActivities drops the request if a page is already
		// loading.
		if (scrollState == SCROLL_STATE_IDLE) {
			if (_listView.getLastVisiblePosition() >= _adapter.getCount() - 1
	        		&& _activityList.size() > 0 && _activityList.lastElement() == null
	        		&& !_isNetworkError) {
				loadActivities(false);
	        }
		}
	}
}
