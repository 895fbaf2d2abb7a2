/*
 * Builds each row of a crop-app chooser list as one TextView showing the app's icon left of its
 * name, reusing recycled rows.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the "Choose Crop App" dialog: each crop app's icon and name.
 */
public final class CropOptionAdapter extends ArrayAdapter<CropOption> {

	public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
		// Resource id 0 is safe here only because getView is overridden and never inflates a
		// layout.
		super(context, 0, options);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
		CropOption option = getItem(position);
		// The same converted 8-point value sets both the row padding and the icon-to-text gap.
		int padding = Utils.pointToPixels(8);
		view.setPadding(padding, padding, padding, padding);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setCompoundDrawablePadding(padding);
		view.setCompoundDrawablesWithIntrinsicBounds(option.icon, null, null, null);
		view.setText(option.title);
		return view;
	}
}
