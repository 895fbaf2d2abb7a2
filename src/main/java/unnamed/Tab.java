package unnamed;

import android.view.View;

/**
 * The title-bar state of a screen: MainActivity.updateHomeTitle reads it to fill the header, and
 * a back press goes to doBack while isRoot is false. getITab gives the sub-view shown in place
 * of the root, if any.
 */
public interface Tab {
	String getTitle();

	Constants.LeftTitleType getLeftTitleType();

	Constants.RightTitleType getRightTitleType();

	/**
	 * With RightTitleType.Icon, the name of the drawable shown on the right.
	 */
	String getRightTitle();

	View.OnClickListener getOnClickListener();

	/**
	 * While this is false, a back press calls doBack instead of leaving the screen.
	 */
	boolean isRoot();

	void doBack();

	/**
	 * Null when no sub-view replaces the root.
	 */
	Tab getITab();
}
