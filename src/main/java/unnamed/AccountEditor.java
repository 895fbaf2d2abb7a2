package unnamed;

import android.widget.ImageView;

/**
 * A view that edits an account with an avatar: AvatarPicker shows the cropped picture in
 * getAvatarImage and hands its file over, and UploadAvatarView calls signUp once it is uploaded.
 */
public interface AccountEditor {
	ImageView getAvatarImage();

	void setAvatarInfo(String fileName, String filePath);

	void setLoading(boolean loading);

	/**
	 * Called after the upload, to send or keep the picture's address.
	 */
	void signUp();
}
