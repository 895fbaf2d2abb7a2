/*
 * Tests sign-up and sign-in under Robolectric through the e-mail screens, the sign-in dialog that
 * a signed-out follow opens, and the Google and Facebook stubs, which read a user from system
 * properties. Each test checks AppData.getCurrentUser and, where it matters, the server through
 * the signal's URLs, with other users made there by signUpOnServer. The avatar flow is played by
 * hand: the camera or gallery request the activity starts is answered with receiveResult, then the
 * crop request with a bitmap. Network failures come from a closed proxy port, restored in finally.
 */
package com.ixnenex.singandrecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppData;
import unnamed.MainTabsFragment;
import unnamed.SignInEmailFragment;
import unnamed.SignUpFragment;
import unnamed.UserDetailsFragment;
import unnamed.UserInfo;
import unnamed.UserInfoParser;

/** Jobs 2-5: sign up and sign in by e-mail, with Google and with Facebook. */
public class SignInTest extends AppTestBase {

	@Test
	public void signUpByEmailWithAnAvatarFromTheCamera() throws Exception {
		final MainActivity activity = start(true);
		activity.findViewById(R.id.button_email_signup).performClick();
		idle();
		assertTrue(activity.getCurrentFrag() instanceof SignUpFragment);

		activity.findViewById(R.id.user_profile_thumb).performClick();
		idle();
		// Item 0 of the avatar picker is the camera; pickAvatar answers its request with an empty
		// intent, then answers the crop.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Take from camera
		idle();
		pickAvatar(activity, new Intent());

		String email = unique("sam") + "@example.com";
		fill(activity, R.id.edit_text_name, "Sam Singer");
		fill(activity, R.id.edit_text_email, email);
		fill(activity, R.id.edit_text_password, "secret");
		fill(activity, R.id.edit_text_verify_password, "secret");
		activity.findViewById(R.id.image_view_sign_up).performClick();
		waitForUser(activity);
		// The avatar upload must not have failed on the way to signing in.
		assertFalse(uploadErrorShown(activity));

		UserInfo user = AppData.getCurrentUser();
		assertEquals(email, user.email);
		// The thumb URL must be avatarsUrl plus a file name, and the bytes served there must equal
		// the file kept under Temp/avatars.
		String fileName = user.thumbUrl.substring(user.thumbUrl.lastIndexOf('/') + 1);
		assertEquals(AppData.getSignal().avatarsUrl + fileName, user.thumbUrl);
		byte[] saved = Files.readAllBytes(new File(unnamed.Constants.FOLDER_APP + "/Temp/avatars/" + fileName).toPath());
		assertArrayEquals(saved, bytes(user.thumbUrl));
		// Reads the user back from the server, with an empty second argument, to check the name
		// and avatar were stored there too.
		UserInfo onServer = UserInfoParser.parseUserInfo(get(String.format(AppData.getSignal().getUserInfoApi, user.id, "")));
		assertEquals("Sam Singer", onServer.name);
		assertEquals(user.thumbUrl, onServer.thumbUrl);
		activity.finish();

		// A fresh start after finish must open straight on the tabs with the same user, so the
		// sign-in outlives the activity.
		MainActivity restarted = start(true);
		assertTrue(restarted.getCurrentFrag() instanceof MainTabsFragment);
		assertEquals(user.id, AppData.getCurrentUser().id);
		assertEquals("Sam Singer", AppData.getCurrentUser().name);
	}

	@Test
	public void signInByEmailFromTheDialogCarriesOnWithTheFollow() throws Exception {
		final MainActivity activity = startSignedOut();
		// Both users are made on the server; the app stays signed out until the dialog below.
		UserInfo singer = signUpOnServer(unique("singer") + "@example.com", "Sid Star", "pw");
		String email = unique("fan") + "@example.com";
		signUpOnServer(email, "Fran Fan", "pw");
		activity.launchFragment(UserDetailsFragment.newInstance(singer));
		idle();

		// Following while signed out opens the activity's sign-in dialog; tv_signin switches it to
		// the e-mail sign-in form.
		activity.findViewById(R.id.layout_right_header).performClick(); // follow, signed out
		idle();
		final Dialog dialog = activity.mDialogSignIn;
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.tv_signin).performClick();
		idle();
		((EditText) dialog.findViewById(R.id.edit_text_email)).setText(email);
		((EditText) dialog.findViewById(R.id.edit_text_password)).setText("pw");
		dialog.findViewById(R.id.image_view_sign_up).performClick();
		// The followed toast appears only if the follow carried on after signing in; the singer's
		// followers list on the server then holds the fan's address.
		waitForToast(activity.getString(R.string.followed_msg));

		assertFalse(dialog.isShowing());
		assertEquals("Fran Fan", AppData.getCurrentUser().name);
		assertEquals(email, AppData.getCurrentUser().email);
		assertTrue(get(String.format(AppData.getSignal().getFollowersApi, singer.id, 0, 20)).contains(email));
	}

	@Test
	public void signInWithGoogle() throws Exception {
		final MainActivity activity = start(true);
		String email = unique("gina") + "@gmail.example";
		// The shadow AccountManager gets a Google account for the chooser to list; the Google stub
		// reads "email:name" from the property.
		shadowOf(AccountManager.get(activity)).addAccount(new Account(email, "com.google"));
		System.setProperty("stub.google.user", email + ":Gina Google");
		try {
			activity.findViewById(R.id.button_google_signin).performClick();
			idle();
			// The account chooser's content view holds the ListView as its first child; position 0
			// is the account added above.
			ListView accounts = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
			accounts.performItemClick(null, 0, 0);
			waitForUser(activity);
		} finally {
			System.clearProperty("stub.google.user");
		}
		// Type 2 here and 1 after Facebook tell the two sign-in kinds apart.
		assertEquals(2, AppData.getCurrentUser().type);
		assertEquals(email, AppData.getCurrentUser().email);
		assertEquals("Gina Google", AppData.getCurrentUser().name);
	}

	@Test
	public void signInWithFacebook() throws Exception {
		final MainActivity activity = start(true);
		String id = unique("fb");
		System.setProperty("stub.facebook.user", id + ":Fay Book");
		try {
			activity.findViewById(R.id.button_fb_signin).performClick();
			waitForUser(activity);
		} finally {
			System.clearProperty("stub.facebook.user");
		}
		assertEquals(1, AppData.getCurrentUser().type);
		// For Facebook the id from the stub lands in the email field.
		assertEquals(id, AppData.getCurrentUser().email);
		assertEquals("Fay Book", AppData.getCurrentUser().name);
	}

	@Test
	public void signUpChecksItsFieldsThenShowsTheServersRefusal() throws Exception {
		MainActivity activity = start(true);
		String taken = unique("taken") + "@example.com";
		signUpOnServer(taken, "Tess Taken", "pw");
		activity.findViewById(R.id.button_email_signup).performClick();
		idle();

		// Each check answers at once, so the toast is read right after idle with no wait: empty
		// e-mail first, then its format, then the two passwords.
		submit(activity);
		assertEquals(activity.getString(R.string.email_is_required), ShadowToast.getTextOfLatestToast());
		fill(activity, R.id.edit_text_email, "tess.example.com");
		submit(activity);
		assertEquals(activity.getString(R.string.email_is_not_valid), ShadowToast.getTextOfLatestToast());
		fill(activity, R.id.edit_text_email, taken);
		fill(activity, R.id.edit_text_name, "Tess Two");
		fill(activity, R.id.edit_text_password, "pw");
		fill(activity, R.id.edit_text_verify_password, "px");
		submit(activity);
		assertEquals(activity.getString(R.string.password_and_verify_password_not_match), ShadowToast.getTextOfLatestToast());

		fill(activity, R.id.edit_text_verify_password, "pw");
		submit(activity);
		// Once every field passes, the request goes out; the server's refusal text comes back as
		// the toast, no one is signed in, and the form stays.
		waitForToast("This e-mail address is already registered");
		assertNull(AppData.getCurrentUser());
		assertTrue(activity.getCurrentFrag() instanceof SignUpFragment);
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndTheRightOneSignsIn() throws Exception {
		MainActivity activity = start(true);
		String email = unique("wes") + "@example.com";
		signUpOnServer(email, "Wes Word", "right");
		activity.findViewById(R.id.tv_signin).performClick();
		idle();
		assertTrue(activity.getCurrentFrag() instanceof SignInEmailFragment);

		fill(activity, R.id.edit_text_email, email);
		fill(activity, R.id.edit_text_password, "wrong");
		submit(activity);
		// The server's own message is shown, and the same screen then signs in with the right
		// password.
		waitForToast("Wrong password");
		assertNull(AppData.getCurrentUser());

		fill(activity, R.id.edit_text_password, "right");
		submit(activity);
		waitForUser(activity);
		assertEquals("Wes Word", AppData.getCurrentUser().name);
	}

	@Test
	public void aFailedAvatarUploadCancelledLeavesSignUpUsable() throws Exception {
		final MainActivity activity = start(true);
		// The avatar comes from the gallery this time: the photo's URI answers the gallery
		// request.
		pickAvatar(activity, new Intent().setData(selectFromGallery(activity)));
		fill(activity, R.id.edit_text_name, "Una Upload");
		fill(activity, R.id.edit_text_email, unique("una") + "@example.com");
		fill(activity, R.id.edit_text_password, "pw");
		fill(activity, R.id.edit_text_verify_password, "pw");

		String port = System.getProperty("http.proxyPort");
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// With a closed port as proxy, the avatar upload fails and shows the upload error dialog.
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			submit(activity);
			waitFor("the upload error", new Callable<Boolean>() {
				public Boolean call() {
					return uploadErrorShown(activity);
				}
			});
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// Cancel must leave the form usable: with the proxy back, a second submit uploads the
		// avatar and signs in, so the picked avatar was kept.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Cancel
		idle();

		submit(activity);
		waitForUser(activity);
		assertTrue(AppData.getCurrentUser().thumbUrl.startsWith(AppData.getSignal().avatarsUrl));
	}

	@Test
	public void signUpInTheDialogTakesTheAvatarThroughTheActivityAndCarriesOnWithTheFollow() throws Exception {
		final MainActivity activity = startSignedOut();
		UserInfo singer = signUpOnServer(unique("idol") + "@example.com", "Ida Idol", "pw");
		activity.launchFragment(UserDetailsFragment.newInstance(singer));
		idle();
		activity.findViewById(R.id.layout_right_header).performClick(); // follow, signed out
		idle();
		final Dialog dialog = activity.mDialogSignIn;
		// The dialog switches to sign-up in place, and its title says so.
		dialog.findViewById(R.id.button_email_signup).performClick();
		idle();
		assertEquals(activity.getString(R.string.sign_up), ((TextView) dialog.findViewById(R.id.text_view_title)).getText().toString());

		dialog.findViewById(R.id.user_profile_thumb).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Take from camera
		idle();
		// The camera and crop results reach the activity, which must pass the avatar on to the
		// dialog's form.
		pickAvatar(activity, new Intent());
		String email = unique("dan") + "@example.com";
		((EditText) dialog.findViewById(R.id.edit_text_name)).setText("Dan Dialog");
		((EditText) dialog.findViewById(R.id.edit_text_email)).setText(email);
		((EditText) dialog.findViewById(R.id.edit_text_password)).setText("pw");
		((EditText) dialog.findViewById(R.id.edit_text_verify_password)).setText("pw");
		dialog.findViewById(R.id.image_view_sign_up).performClick();
		// As with sign-in, the follow carries on: the toast, the closed dialog and the server's
		// followers list show it.
		waitForToast(activity.getString(R.string.followed_msg));

		assertFalse(dialog.isShowing());
		assertEquals(email, AppData.getCurrentUser().email);
		assertTrue(AppData.getCurrentUser().thumbUrl.startsWith(AppData.getSignal().avatarsUrl));
		assertTrue(get(String.format(AppData.getSignal().getFollowersApi, singer.id, 0, 20)).contains(email));
	}

	@Test
	public void dismissingTheCropAppChooserKeepsTheGalleryPhoto() throws Exception {
		MainActivity activity = start(true);
		Uri photo = selectFromGallery(activity);
		// With two crop apps, the app asks which one to use.
		addCropApp(activity, "com.example.crop");
		addCropApp(activity, "com.example.crop2");
		// The pending request is the gallery's from selectFromGallery; answering it with the photo
		// leads to the crop chooser.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(photo));
		idle();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose Crop App", shadowOf(chooser).getTitle().toString());
		chooser.cancel();
		idle();
		// Cancelling the chooser deletes nothing through the content resolver, so the gallery
		// photo stays.
		assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().isEmpty());
	}

	/** Sign-up's avatar, "Select from gallery": a photo put in the media store, whose URI the gallery is to answer. */
	private static Uri selectFromGallery(MainActivity activity) {
		activity.findViewById(R.id.button_email_signup).performClick();
		idle();
		activity.findViewById(R.id.user_profile_thumb).performClick();
		idle();
		// Item 1 of the picker is the gallery; the photo is inserted afterwards, and its URI is
		// returned for the caller to answer the request with.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Select from gallery
		idle();
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DISPLAY_NAME, "me.png");
		image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
	}

	private static void addCropApp(MainActivity activity, String packageName) {
		ResolveInfo crop = new ResolveInfo();
		crop.activityInfo = new ActivityInfo();
		crop.activityInfo.packageName = packageName;
		crop.activityInfo.name = packageName + ".CropActivity";
		crop.activityInfo.applicationInfo = new ApplicationInfo();
		crop.activityInfo.applicationInfo.packageName = packageName;
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.android.camera.action.CROP").setType("image/*"), crop);
	}

	/** The camera or gallery answers with the given result, then the crop app with a 200x200 bitmap. */
	private static void pickAvatar(MainActivity activity, Intent picked) throws Exception {
		addCropApp(activity, "com.example.crop");
		// The first pending request is the camera or gallery; its answer makes the app start the
		// crop.
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked);
		idle();
		IntentForResult cropRequest = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(7, cropRequest.requestCode);
		// The crop's answer is a 200x200 bitmap in the "data" extra; the fill gives it non-blank
		// pixels.
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xff3366cc);
		shadowOf(activity).receiveResult(cropRequest.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		idle();
	}

	/** A later run (the tabs) with no one signed in; start(false) needs an activity of an earlier test. */
	private MainActivity startSignedOut() throws Exception {
		// Committed before the activity starts so the flag is in place at launch; with
		// first_time_setting false, start(true) opens on the tabs.
		RuntimeEnvironment.getApplication().getSharedPreferences("AppPref", 0).edit().putBoolean("first_time_setting", false).commit();
		return start(true);
	}

	private static boolean uploadErrorShown(MainActivity activity) {
		// The latest alert may be an older, dismissed one, so it must also be showing and carry
		// the upload error title.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog.isShowing() && activity.getString(R.string.title_upload_error).equals(shadowOf(dialog).getTitle().toString());
	}

	private static void waitForUser(final MainActivity activity) throws Exception {
		// Waits for both a current user and the tabs, the end state of each successful sign-in
		// here.
		waitFor("signed in, main tabs", new Callable<Boolean>() {
			public Boolean call() {
				return AppData.getCurrentUser() != null && activity.getCurrentFrag() instanceof MainTabsFragment;
			}
		});
	}

	private static void submit(MainActivity activity) {
		// The sign-up and sign-in forms share this button id.
		activity.findViewById(R.id.image_view_sign_up).performClick();
		idle();
	}

	private static void waitForToast(final String text) throws Exception {
		waitFor("the toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static void fill(MainActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String unique(String name) {
		// An 8-character random suffix keeps names and addresses new each run.
		return name + UUID.randomUUID().toString().substring(0, 8);
	}

	private static UserInfo signUpOnServer(String email, String name, String password) throws Exception {
		// Signs up through the signal's URL directly, outside the app, with the password as given.
		return UserInfoParser.parseUserInfo(get(String.format(AppData.getSignal().signUpUrl, URLEncoder.encode(email, "utf-8"),
				URLEncoder.encode(name, "utf-8"), 0, password, "")));
	}

	private static String get(String url) throws Exception {
		// bytes stays separate because the avatar check compares raw image bytes; only text
		// replies are decoded.
		return new String(bytes(url), "utf-8");
	}

	private static byte[] bytes(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// The loop ends when read returns -1 at the end of the body.
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
