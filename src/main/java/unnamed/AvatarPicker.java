/*
 * Lets the user pick an avatar from the camera or the gallery, passes it through a crop activity,
 * saves the cropped image under a random name and shows a rounded copy in the account editor.
 * takeAndCropAvatar starts the camera with request 6 or the gallery with request 8; the host
 * activity must forward results to onActivityResult, which sends both to doCrop, and doCrop starts
 * the crop with request 7. mImageCaptureUri is shared across these steps as the crop input, and
 * _fileName and _filePath from the last crop are what uploadAvatar later uploads, so it only has
 * something to send after a crop.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.main.UploadAvatarView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class AvatarPicker {

	private Uri mImageCaptureUri;
	private AlertDialog _alertDialog;
	private AccountEditor _accountEditor;	

	private String _fileName, _filePath;

	public AvatarPicker(AccountEditor accountEditor) {
		_accountEditor = accountEditor;
	}
	
	/**
	 * Results other than RESULT_OK are ignored, so a cancelled camera, gallery or crop leaves the
	 * fields unchanged.
	 */
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {

			// The camera has written its photo to the file mImageCaptureUri was set to in
			// takeAndCropAvatar, which becomes the crop input.
			case 6: // picture taken

				doCrop();

				break;

			case 7: // cropped
				try {
					// The crop returns its bitmap inline under "data" because doCrop sets
					// "return-data" to true.
					Bundle extras = data.getExtras();

					if (extras != null) {
						Bitmap bitmap = extras.getParcelable("data");
						
						// A random UUID gives each crop its own file in the avatars temp folder,
						// so an earlier avatar is not overwritten.
						_fileName = UUID.randomUUID() + ".jpg";
						_filePath = Constants.FOLDER_APP + "/Temp" + "/avatars/" + _fileName;
						
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
						
						FileUtils.save(bos.toByteArray(), _filePath);
						
						// With the 200 by 200 crop output requested in doCrop, a radius of 200
						// rounds the whole image.
						int cornerRadius = 200;

						
						Bitmap roundedBitmap = Utils.getRoundedRectBitmap(bitmap, cornerRadius);

						_accountEditor.getAvatarImage().setImageBitmap(roundedBitmap);
						
						// Name and path are kept so the upload view can find the saved file.
						_accountEditor.setAvatarInfo(_fileName, _filePath);
						
					}

					// delete the captured temp file
					File f = new File(mImageCaptureUri.getPath());

					if (f.exists()) {
						f.delete();
					}
					
				} catch (Throwable e) {	 
					e.printStackTrace();
				}

				break;

			case 8: // picked from gallery
				// For a gallery pick the returned content URI is the crop input instead of a
				// camera file.
				mImageCaptureUri = data.getData();
				doCrop();
				break;

			}

		}
	}
	
	/**
	 * Shows a dialog holding the upload view; it cannot be dismissed with the back key, so its one
	 * button is the only way out, and that button asks for confirmation before stopping the
	 * upload.
	 */
	public final void uploadAvatar() {

		final UploadAvatarView uploadView = new UploadAvatarView(MainActivity.getInstance(), _accountEditor, _filePath, _fileName);

		AlertDialog.Builder alert = new AlertDialog.Builder(
				MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);

		alert.setTitle("Uploading...");
		alert.setCancelable(false);

		alert.setView(uploadView);

		alert.setPositiveButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {

							cancelUploading(uploadView);

						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				});

		_alertDialog = alert.create();
		
		// The view gets the dialog so it holds a reference to the window it sits in.
		uploadView.mDialog = _alertDialog;

		_alertDialog.show();

	}

	/**
	 * On OK this clears the editor's loading state, cancels the upload, closes the confirmation
	 * and then the upload dialog kept in _alertDialog; on Cancel only the confirmation closes and
	 * the upload goes on.
	 */
	private void cancelUploading(final UploadAvatarView uploadView) {

		AlertDialog.Builder alert = new AlertDialog.Builder(
				MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);

		alert.setTitle(MainActivity.getInstance().getString(R.string.confirmation));
		alert.setMessage(MainActivity.getInstance().getString(R.string.confirm_cancel_uploading));

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {	
				
					_accountEditor.setLoading(false);					

					uploadView.cancelUploading();

					dialog.cancel();
					
					//cancel parent 
					_alertDialog.cancel();
					
				} catch (Throwable e) {

					e.printStackTrace();
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.cancel();
				} catch (Throwable e) {

					e.printStackTrace();
				}
			}
		});
		
		alert.show();

	}
	/**
	 * Item 0 opens the camera; any other item opens the gallery.
	 */
	public final void takeAndCropAvatar() {

		final String[] items = new String[] { "Take from camera",
				"Select from gallery" };

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				MainActivity.getInstance(), android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());

		builder.setTitle("Select Image");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					// The camera is told to write to a new file such as tmp_avatar_<current
					// millis>.jpg in the temp folder, and the URI is kept so the crop can read it
					// and the file can be deleted afterwards.
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);

					// new file
					mImageCaptureUri = Uri
							.fromFile(new File(Constants.FOLDER_APP + "/Temp", "tmp_avatar_"
									+ String.valueOf(System.currentTimeMillis()) + ".jpg"));

					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							mImageCaptureUri);

					try {
						intent.putExtra("return-data", true);

						// Request code 6 matches the picture-taken case in onActivityResult; with
						// no camera app the exception is only logged and nothing opens.
						MainActivity.getInstance().startActivityForResult(intent, 6);

					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					// Request code 8 matches the gallery case in onActivityResult.
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					MainActivity.getInstance().startActivityForResult(
							intent, 8);
				}
			}
		});

		builder.create().show();

	}

	/**
	 * Looks up activities that handle the crop action: with none it shows a toast and stops, with
	 * one it starts it directly, and with several it lets the user choose from a dialog. Each path
	 * starts the crop with request code 7.
	 */
	private void doCrop() {
		final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");

		List<ResolveInfo> list = MainActivity.getInstance().getPackageManager()
				.queryIntentActivities(intent, 0);

		int size = list.size();

		if (size == 0) {
			Utils.showMessageToast("Can not find image crop app");
			return;
		} else {
			intent.setData(mImageCaptureUri);

			// Asks for a 1:1 square scaled to 200 by 200 pixels, returned inline in the result
			// extras.
			intent.putExtra("outputX", 200);
			intent.putExtra("outputY", 200);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);

			if (size == 1) {
				// The explicit component is set on a copy so the shared intent stays free to be
				// copied again.
				Intent i = new Intent(intent);
				ResolveInfo res = list.get(0);

				i.setComponent(new ComponentName(res.activityInfo.packageName,
						res.activityInfo.name));

				MainActivity.getInstance().startActivityForResult(i, 7);
			} else {
				// Each option carries its own copy of the intent pointed at that app's crop
				// activity, along with the label and icon shown in the chooser.
				for (ResolveInfo res : list) {
					final CropOption co = new CropOption();

					co.title = MainActivity.getInstance().getPackageManager()
							.getApplicationLabel(
									res.activityInfo.applicationInfo);
					co.icon = MainActivity.getInstance().getPackageManager()
							.getApplicationIcon(res.activityInfo.applicationInfo);
					co.appIntent = new Intent(intent);
					co.appIntent
							.setComponent(new ComponentName(
									res.activityInfo.packageName,
									res.activityInfo.name));

					cropOptions.add(co);
				}

				CropOptionAdapter adapter = new CropOptionAdapter(MainActivity
						.getInstance().getApplicationContext(),
						cropOptions);

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());

				builder.setTitle("Choose Crop App");
				builder.setAdapter(adapter,	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// The clicked index selects from cropOptions, the list passed to
								// the adapter.
								MainActivity.getInstance()
										.startActivityForResult(
												cropOptions.get(item).appIntent,
												7);
							}
						});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						// Cancelling the chooser deletes the captured temp file, as a finished crop
						// does; a gallery pick's content URI names no file, so the photo stays. The
						// URI is cleared so later steps do not reuse it.
						if (mImageCaptureUri != null) {
							File f = new File(mImageCaptureUri.getPath());
							if (f.exists()) {
								f.delete();
							}
							mImageCaptureUri = null;
						}

					}
				});

				builder.create().show();
			}
		}
	}


}
