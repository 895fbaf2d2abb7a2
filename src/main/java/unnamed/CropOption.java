package unnamed;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * An app that can crop the picked picture: its name, icon and the crop intent aimed at it.
 */
public final class CropOption {
	/**
	 * CropOptionAdapter shows this as the row text, with the icon on its left.
	 */
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
