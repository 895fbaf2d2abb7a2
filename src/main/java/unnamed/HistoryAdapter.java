package unnamed;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;

import java.util.Vector;

/**
 * Adapter for the sing history: row 0 is "clear history", song i is row i + 1 (rows from
 * Utils.getSongView). An empty history has no rows, so nothing is offered to clear.
 */
public final class HistoryAdapter extends BaseAdapter {

	public Vector<SongInfo> _items;
	private View.OnClickListener _onActionClickListener;

	public HistoryAdapter(Vector<SongInfo> data, View.OnClickListener onActionClickListener) {
		_items = data;
		_onActionClickListener = onActionClickListener;
	}

	public void setDataSource(Vector<SongInfo> data) {
		_items = data;
		notifyDataSetChanged();
	}

	public int getCount() {
		return _items.size() == 0 ? 0 : _items.size() + 1;
	}

	public Object getItem(int position) {
		// Row 0 has no item, so callers must handle null before treating the result as a SongInfo.
		return position == 0 ? null : _items.elementAt(position - 1);
	}

	/**
	 * Ids are row positions, one more than the song's index in _items.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		if (position == 0) {
			// The clear row is built new each time and ignores the recycled view.
			TextView clearView = new TextView(MainActivity.getInstance());
			clearView.setGravity(Gravity.CENTER);
			int padding = Utils.pointToPixels(10);
			clearView.setPadding(padding, padding, padding, padding);
			clearView.setText(R.string.clear_history);
			return clearView;
		}
		return Utils.getSongView(view, _items.elementAt(position - 1), false, _onActionClickListener, false);
	}
}
