package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the player's quality popup, 30 points high each (the popup's offset counts on it); the
 * quality now playing is shown in bold.
 */
public final class QualityAdapter extends ArrayAdapter<String> {

	private String _currentQuality;

	public QualityAdapter(Context context, ArrayList<String> qualities, String currentQuality) {
		// Resource 0 is passed because getView builds the TextView itself.
		super(context, 0, qualities);
		_currentQuality = currentQuality;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
		String quality = getItem(position);
		view.setHeight(Utils.pointToPixels(30));
		view.setGravity(Gravity.CENTER);
		view.setText(quality);
		// A null _currentQuality leaves every row in normal weight.
		view.setTypeface(null, quality.equals(_currentQuality) ? Typeface.BOLD : Typeface.NORMAL);
		return view;
	}
}
