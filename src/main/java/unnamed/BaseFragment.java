package unnamed;

import android.support.v4.app.Fragment;

import com.ixnenex.singandrecord.MainActivity;

/**
 * A screen MainActivity shows in its content frame. The header is filled from getTab; mTitle is
 * the title shown when getTab gives none.
 */
public abstract class BaseFragment extends Fragment {
	public String mTitle;

	public abstract Tab getTab();

	/**
	 * A screen coming to the front puts its own title in the header.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// This runs on every return too, so the header never keeps the title of a screen that was
		// on top.
		MainActivity.getInstance().updateHomeTitle();
	}

	/**
	 * Keeps the title of the tab now shown as mTitle, so the header keeps it while no tab answers.
	 */
	public void resetTitle() {
		Tab tab = getTab();
		// With no tab, mTitle keeps its last value.
		if (tab != null) {
			mTitle = tab.getTitle();
		}
	}
}
