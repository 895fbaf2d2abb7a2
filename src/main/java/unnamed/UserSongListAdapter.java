package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;

import java.util.Vector;

/**
 * Adapter for a paged list of shared songs (a user's records, popular, new, search results); rows
 * come from Utils.getUserSongView. A trailing null element is the next-page row: a loading row, or
 * a retry row after a network error (mIsNetworkError), which the list's click handler retries.
 */
public final class UserSongListAdapter extends BaseAdapter {

	public Vector<SharedRecord> _items;
	public boolean mIsNetworkError;

	/**
	 * The host is the paged list showing the rows; the rows need nothing from it.
	 */
	public UserSongListAdapter(Vector<SharedRecord> data, PagedTab host) {
		_items = data;
	}

	public void setDataSource(Vector<SharedRecord> data) {
		// The Vector is held, not copied. Callers that change it afterwards must call
		// notifyDataSetChanged.
		_items = data;
		notifyDataSetChanged();
	}

	public int getCount() {
		return _items.size();
	}

	public Object getItem(int position) {
		return _items.elementAt(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		SharedRecord record = _items.elementAt(position);
		// A null anywhere is drawn as the next-page row, although UserRecordsFragment puts it only
		// last.
		if (record == null) {
			return getMoreView(mIsNetworkError);
		}
		// Song rows pass the recycled view on to getUserSongView. The next-page row never reuses
		// it.
		return Utils.getUserSongView(view, record, onActionClickListener);
	}

	/**
	 * The row drawn for a trailing null element: "loading" while the next page may come, "tap to
	 * retry" after a network error. It has no item_* id, so no row recycles it.
	 */
	static View getMoreView(boolean isNetworkError) {
		// Inflated anew on every bind, without a parent.
		return MainActivity.getInstance().getLayoutInflater().inflate(isNetworkError ? R.layout.retry : R.layout.item_loading_view, null);
	}

	/**
	 * The row's "more" button opens the song's player, whose title bar holds the song's menu (share, sing now,
	 * add to sing later). getUserSongView tags the button with its record.
	 */
	private View.OnClickListener onActionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The cast fails if the button's tag is not a SharedRecord.
			MainActivity.getInstance().launchFragment(SongPlayerFragment.newInstance((SharedRecord) view.getTag()));
		}
	};
}
