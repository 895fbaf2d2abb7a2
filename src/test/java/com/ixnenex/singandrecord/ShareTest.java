/*
 * Drives MainActivity under Robolectric through sharing recordings and checks each outcome in two
 * places. In the app it checks the fragment shown, the saved records and the share chooser's
 * intent; on the server it fetches the signal's URLs with get. sharedId is the common sync point:
 * it waits until the chooser intent starts, which follows the upload's answer, and cuts the
 * sharing id out of its text. uploadingDialog and busy read progress and loading state from the
 * dialog and view trees. Tests that need failing requests point http.proxyPort at a closed port
 * and put the old value back in a finally block.
 */
package com.ixnenex.singandrecord;

import static com.ixnenex.singandrecord.RecordsTest.finishRecording;
import static com.ixnenex.singandrecord.RecordsTest.myRecordsList;
import static com.ixnenex.singandrecord.RecordsTest.rowMenu;
import static com.ixnenex.singandrecord.RecordsTest.song;
import static com.ixnenex.singandrecord.RecordsTest.startInTabs;
import static com.ixnenex.singandrecord.RecordsTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.ixnenex.singandrecord.views.LoadingView;

import unnamed.AppData;
import unnamed.Constants;
import unnamed.FacebookShareFragment;
import unnamed.FinishSingFragment;
import unnamed.MainTabsFragment;
import unnamed.SharedRecord;
import unnamed.ShareSongFragment;
import unnamed.SongInfo;
import unnamed.SymbolTable.RecordStore;
import unnamed.UserInfo;
import unnamed.UserInfoParser;
import unnamed.Utils;

/** Jobs 13 and 20: share a recording (upload, reshare, publish private records) and share on Facebook. */
public class ShareTest extends AppTestBase {

	@Test
	public void aRecordingIsSharedWithOnlyMeThenResharedWithEveryoneAfterSigningIn() throws Exception {
		// finishRecording, from RecordsTest, leaves the activity on a screen with a share button;
		// the click below opens ShareSongFragment.
		ActivityController<MainActivity> controller = startInTabs();
		final MainActivity activity = controller.get();
		finishRecording(controller, song("s1001", "Morning Light", "The Placeholders"));
		activity.findViewById(R.id.button_share).performClick();
		idle();
		assertTrue(activity.getCurrentFrag() instanceof ShareSongFragment);
		// The share screen starts on the private choice, so this first upload is "only me".
		assertTrue(view(activity, R.id.radio_private, RadioButton.class).isChecked());
		// A random suffix keeps the title unique, so the contains check on the server's reply can
		// only match this run's upload.
		String title = "Morning " + UUID.randomUUID();
		view(activity, R.id.edit_text_song_name, EditText.class).setText(title);
		view(activity, R.id.button_share, View.class).performClick();

		// sharedId blocks until the chooser opens, so past this line the upload has answered.
		String sharingId = sharedId(activity);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(activity.getCurrentFrag() instanceof FinishSingFragment);
		// Index 0 is the only record, the one just finished; reading the store shows the id and
		// title were persisted, not just held on screen.
		SongInfo record = RecordStore.loadRecords().get(0);
		assertEquals(sharingId, record.sharingId);
		assertEquals(title, record.title);
		String onServer = get(String.format(AppData.getSignal().getUserSongUrl, sharingId));
		// ShareType 1 is "only me" and 2 "everyone"; "Guest" is the uploader's name while no one
		// is signed in.
		assertTrue(onServer.contains("\"ShareType\":1") && onServer.contains(title) && onServer.contains("Guest"));
		// Sharing already saved the record, so the save button only reports it and the store still
		// holds one record, not two.
		activity.findViewById(R.id.button_save).performClick(); // saved when shared
		waitForToast(activity.getString(R.string.my_record_saved));
		assertEquals(1, RecordStore.loadRecords().size());

		activity.onBackPressed();
		idle();
		// Back leads to the tabs; rowMenu picks "share" from a row's menu in the records list.
		rowMenu(myRecordsList(activity), R.id.menu_item_share);
		// The reopened share screen fills the title field after it opens, so wait for text before
		// comparing it with the first title.
		waitFor("the shared title", new Callable<Boolean>() {
			public Boolean call() {
				return view(activity, R.id.edit_text_song_name, EditText.class).getText().length() > 0;
			}
		});
		assertEquals(title, view(activity, R.id.edit_text_song_name, EditText.class).getText().toString());
		view(activity, R.id.radio_public, RadioButton.class).setChecked(true);
		view(activity, R.id.button_share, View.class).performClick();
		// Sharing with everyone while signed out asks to sign in first; the positive button opens
		// the activity's sign-in dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // sign in
		idle();
		Dialog signIn = activity.mDialogSignIn;
		// The Facebook stub reads "id:name" from this property; clearing it in finally keeps later
		// tests from signing in with it.
		System.setProperty("stub.facebook.user", UUID.randomUUID() + ":Ria Record");
		try {
			signIn.findViewById(R.id.button_fb_signin).performClick();
			// The same sharing id shows the reshare updated the existing server record instead of
			// uploading a new one.
			assertEquals(sharingId, sharedId(activity));
		} finally {
			System.clearProperty("stub.facebook.user");
		}
		assertFalse(signIn.isShowing());
		onServer = get(String.format(AppData.getSignal().getUserSongUrl, sharingId));
		// After signing in, the record is public and carries the new user's name in place of the
		// guest one.
		assertTrue(onServer.contains("\"ShareType\":2") && onServer.contains("Ria Record"));
	}

	@Test
	public void recordsSharedWithOnlyMeAreOfferedOnceToBeMadePublic() throws Exception {
		ActivityController<MainActivity> controller = startInTabs();
		MainActivity activity = controller.get();
		// Saved but not shared, then signed in directly as a user made on the server, so the share
		// below is that user's and private by default.
		RecordsTest.saveRecording(controller, song("s1003", "Open Road", "Miles Tester"));
		AppData.setUserInfo(signUpOnServer("Pia Public"));
		rowMenu(myRecordsList(activity), R.id.menu_item_share);
		view(activity, R.id.button_share, View.class).performClick();
		String sharingId = sharedId(activity);

		// publicRecords offers to publish the private records; the offer's message holds the
		// count, here "1 record ".
		activity.publicRecords();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("1 record "));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button opens a dialog listing the private songs; tapping a thumbnail
		// publishes them and closes it, which the wait below watches for.
		final Dialog publicSongs = ShadowDialog.getLatestDialog();
		assertTrue(texts(publicSongs.getWindow().getDecorView()).contains("Open Road"));
		publicSongs.findViewById(R.id.image_view_song_thumb).performClick();
		waitFor("the records made public", new Callable<Boolean>() {
			public Boolean call() {
				return !publicSongs.isShowing();
			}
		});
		assertTrue(get(String.format(AppData.getSignal().getUserSongUrl, sharingId)).contains("\"ShareType\":2"));

		// A second call shows no new alert: the latest is still the first offer, so the offer is
		// made once.
		activity.publicRecords();
		assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aSongIsSharedOnFacebookThroughItsSharePage() throws Exception {
		MainActivity activity = startInTabs().get();
		// A record built in memory with a random id and a title; it is never uploaded.
		SharedRecord song = new SharedRecord();
		song.id = UUID.randomUUID();
		song.title = "Morning Light";
		Utils.shareOnFacebook(song);
		idle();
		assertTrue(activity.getCurrentFrag() instanceof FacebookShareFragment);
		WebView web = view(activity, R.id.webview, WebView.class);
		String url = shadowOf(web).getLastLoadedUrl();
		// The share page's URL carries the song's player URL in URL-encoded form.
		assertTrue(url.contains(URLEncoder.encode(String.format(AppData.getSignal().playerUrl, song.id), "utf-8")));
		WebViewClient client = shadowOf(web).getWebViewClient();
		View switchUser = view(activity, R.id.layout_sign_out, View.class);

		// The shadow WebView loads nothing, so the client's callbacks are called by hand; once the
		// page finishes, the loading view is gone and the switch-user row shows.
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		assertFalse(busy(activity));
		assertTrue(switchUser.isShown());

		// A cookie to watch: confirming the switch of user must clear it and reload the page
		// exactly once.
		CookieManager.getInstance().setCookie(url, "user=1");
		switchUser.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(CookieManager.getInstance().getCookie(url));
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// The page is fetched straight from the server to find its Share link; the href's &amp; is
		// HTML escaping, undone before handing the link to the client.
		Matcher share = Pattern.compile("<a href=\"([^\"]*)\">Share</a>").matcher(get(url));
		assertTrue(share.find());
		// The client returns false, leaving the load to the WebView, yet it acts on the link: back
		// to the tabs with the success toast.
		assertFalse(client.shouldOverrideUrlLoading(web, share.group(1).replace("&amp;", "&")));
		idle();
		assertTrue(activity.getCurrentFrag() instanceof MainTabsFragment);
		waitForToast(activity.getString(R.string.shared_success));
	}

	@Test
	public void aRefusedUploadSaysSoAndOffersToRetry() throws Exception {
		ActivityController<MainActivity> controller = startInTabs();
		MainActivity activity = controller.get();
		// The server doesn't know this random id, so the upload below is refused.
		UserInfo gone = new UserInfo(); // signed in here, unknown to the server
		gone.id = UUID.randomUUID();
		gone.name = "Gone";
		AppData.setUserInfo(gone);
		finishRecording(controller, song("s1001", "Morning Light", "The Placeholders"));
		activity.findViewById(R.id.button_share).performClick();
		idle();
		// The uploading dialog is the latest alert until the error dialog replaces it.
		final AlertDialog uploading = uploadingDialog(activity);
		waitFor("the upload error", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != uploading;
			}
		});
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.title_upload_error), shadowOf(error).getTitle().toString());
		// Declining the retry closes both dialogs and leaves the record with no sharing id.
		error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(uploading.isShowing());
		assertTrue(Utils.isNullOrEmpty(RecordStore.loadRecords().get(0).sharingId));
	}

	@Test
	public void theUploadOfALongRecordingCountsUpTo100Percent() throws Exception {
		ActivityController<MainActivity> controller = startInTabs();
		MainActivity activity = controller.get();
		SongInfo song = song("s1001", "Morning Light", "The Placeholders");
		finishRecording(controller, song);
		// Overwrites the temporary recording with a bigger wav: 44100 * 2 * 250 = 22,050,000,
		// about 22 MB as the note says.
		RecordsTest.writeWav(Constants.FOLDER_RECORDS + "/s1001/Temp/tmp.wav", 44100 * 2 * 250); // over 4 minutes: 22 MB
		activity.findViewById(R.id.button_share).performClick();
		idle();
		AlertDialog uploading = uploadingDialog(activity);
		// Only the wait matters here: once the chooser opens the upload is done, and the progress
		// text must read exactly 100%.
		sharedId(activity);
		assertEquals("100%", ((TextView) uploading.findViewById(R.id.tv_progress)).getText().toString());
	}

	@Test
	public void aFailedReshareOrARefusedPublishingLeavesTheScreenUsable() throws Exception {
		final MainActivity activity = startInTabs().get();
		AppData.setUserInfo(signUpOnServer("Nia Network"));
		// A saved record with an empty artist and a sharing id this user didn't make.
		SongInfo record = song("s1001", "Morning Light", "");
		record.recordID = UUID.randomUUID().toString();
		record.recordPath = Constants.FOLDER_RECORDS + "/s1001/record.m4a";
		record.sharingId = UUID.randomUUID().toString(); // shared by someone else
		RecordsTest.writeWav(record.recordPath);
		RecordStore.saveRecord(record);

		// Port 0 binds any free port; closing the socket leaves nothing listening, so requests
		// through the proxy fail with a network error until the old port is set back.
		String proxyPort = System.getProperty("http.proxyPort");
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			// Opening the share screen for an already shared record makes a request of its own,
			// which fails first; resetting the toast lets the next wait see only the reshare's.
			activity.launchFragment(ShareSongFragment.newInstance(record));
			waitForToast(activity.getString(R.string.network_error));
			ShadowToast.reset();
			view(activity, R.id.button_share, View.class).performClick();
			// The reply's thread shows the toast, then hides the busy view in a second post.
			waitFor("the reshare's error", new Callable<Boolean>() {
				public Boolean call() {
					return activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()) && !busy(activity);
				}
			});
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}

		// With the proxy back, publishing reaches the server, which refuses a record shared by
		// someone else; the dialog must stay open.
		AppData.showPublicSongs();
		final Dialog publicSongs = ShadowDialog.getLatestDialog();
		publicSongs.findViewById(R.id.image_view_song_thumb).performClick();
		// As above: the refusal's toast and the busy view's end come in two posts.
		waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return "None of these records is yours".equals(ShadowToast.getTextOfLatestToast()) && !hasLoadingView(publicSongs.getWindow().getDecorView());
			}
		});
		assertTrue(publicSongs.isShowing());
	}

	// ---- helpers ----

	private static <T extends View> T view(MainActivity activity, int id, Class<T> type) {
		// Looks only in the current fragment's view, so the same id in another fragment doesn't
		// match; cast throws ClassCastException on a wrong type.
		return type.cast(activity.getCurrentFrag().getView().findViewById(id));
	}

	/**
	 * Called on the share screen, where this click starts the upload; the uploading dialog is the
	 * shown dialog holding tv_progress, and a one-slot array lets the anonymous callback hand it
	 * back.
	 */
	private static AlertDialog uploadingDialog(MainActivity activity) throws Exception {
		view(activity, R.id.button_share, View.class).performClick();
		final AlertDialog[] found = new AlertDialog[1];
		waitFor("the upload dialog", new Callable<Boolean>() {
			public Boolean call() {
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					if (dialog.findViewById(R.id.tv_progress) != null) found[0] = (AlertDialog) dialog;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** The sharing id in the text the share chooser was opened with, once it opens. */
	private static String sharedId(final MainActivity activity) throws Exception {
		final Intent[] chooser = new Intent[1];
		waitFor("the share chooser", new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so each share's chooser is
				// read once.
				chooser[0] = shadowOf(activity).getNextStartedActivity();
				return chooser[0] != null;
			}
		});
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		String text = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The share URL template formatted with an empty id gives the text before the id, with the
		// word "newline" turned into a line break; what follows the prefix is the id.
		String prefix = String.format(AppData.getSignal().shareUserSongUrl, "").replace("newline", "\n");
		assertTrue(text, text.startsWith(prefix));
		return text.substring(prefix.length());
	}

	private static boolean busy(MainActivity activity) {
		return hasLoadingView(activity.getCurrentFrag().getView());
	}

	/**
	 * Depth-first search of the whole tree; true on the first LoadingView found.
	 */
	private static boolean hasLoadingView(View view) {
		if (view instanceof LoadingView) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (hasLoadingView(((ViewGroup) view).getChildAt(i))) return true;
			}
		}
		return false;
	}

	private static UserInfo signUpOnServer(String name) throws Exception {
		// A random 8-character local part gives a fresh address each run, so the server doesn't
		// refuse it as taken.
		String email = UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		return UserInfoParser.parseUserInfo(get(String.format(AppData.getSignal().signUpUrl, URLEncoder.encode(email, "utf-8"),
				URLEncoder.encode(name, "utf-8"), 0, "pw", "")));
	}

	private static String get(String url) throws Exception {
		// Reads the whole body, stopping when read returns -1; decoding as UTF-8 only once all
		// bytes are in keeps multi-byte characters whole.
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return new String(out.toByteArray(), "utf-8");
	}
}
