package unnamed;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.main.UserProfileView;

import java.util.Vector;

/**
 * Adapter of a user's page: row 0 is the profile header (UserProfileView), then the user's
 * activities as shared-song rows, with a trailing null element drawn as the next-page row.
 * (The pull-to-refresh list adds its own header before row 0.)
 */
public final class UserDetailsAdapter extends BaseAdapter {

	public boolean mIsNetworkError;
	private UserInfo _userInfo;
	private UserSongListAdapter _activities;
	private UserProfileView _profileView;
	private String _profileThumbUrl;

	public UserDetailsAdapter(UserInfo userInfo, Vector<SharedRecord> activities, PagedTab host) {
		_userInfo = userInfo;
		_activities = new UserSongListAdapter(activities, host);
	}

	public void setDataSource(Vector<SharedRecord> activities) {
		_activities.setDataSource(activities);
		notifyDataSetChanged();
	}

	/**
	 * The header is built again from the new user data.
	 */
	public void setDataSource(UserInfo userInfo) {
		_userInfo = userInfo;
		// Dropping the cached header makes the next getView build one from the new user.
		_profileView = null;
		notifyDataSetChanged();
	}

	public int getCount() {
		// One more than the activities, because position 0 is the header.
		return _activities.getCount() + 1;
	}

	public Object getItem(int position) {
		// Later positions shift down by one into the activities adapter.
		return position == 0 ? _userInfo : _activities.getItem(position - 1);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// The header has its own view type, so it is never handed to song rows as a recycled view.
		return position == 0 ? 0 : 1;
	}

	public View getView(int position, View view, ViewGroup parent) {
		if (position == 0) {
			// Kept while the user data stays the same, so the banner is not fetched on every bind;
			// a new picture of the user (EditProfileView) shows when the list is drawn again.
			if (_profileView == null || !TextUtils.equals(_profileThumbUrl, _userInfo.thumbUrl)) {
				_profileThumbUrl = _userInfo.thumbUrl;
				_profileView = new UserProfileView(MainActivity.getInstance(), _userInfo);
			}
			return _profileView;
		}
		// The error flag is copied on each bind so the next-page row shows the retry state set on
		// this adapter.
		_activities.mIsNetworkError = mIsNetworkError;
		return _activities.getView(position - 1, view, parent);
	}
}
