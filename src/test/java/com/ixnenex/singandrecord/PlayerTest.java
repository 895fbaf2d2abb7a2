/*
 * Drives the player of a shared record against the server the base class reaches. Each test signs
 * users up, uploads a record through share, opens its player through open, then taps views, menu
 * items and dialogs. It then waits until both the screen and the server's stored record agree with
 * the step. click and menu run the main looper after their tap so that the next check sees the
 * result, while replies from the network are awaited with waitFor. The last test only feeds
 * hand-built replies to the comment parser, with the default time zone swapped for the test and
 * restored after it.
 */
package com.ixnenex.singandrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import unnamed.AppData;
import unnamed.Comment;
import unnamed.Constants;
import unnamed.FacebookShareFragment;
import unnamed.PreSingFragment;
import unnamed.SharedRecord;
import unnamed.SongListManager;
import unnamed.SongPlayerFragment;
import unnamed.SymbolTable;
import unnamed.UserInfo;
import unnamed.UserInfoParser;

/** A tall screen, so that the whole list of the player shows. */
@Config(qualifiers = "h1200dp")
public class PlayerTest extends SharedSongTestBase {

	/** A new public record of the owner, as the lists read it. */
	static SharedRecord share(UserInfo owner, String myId) throws Exception {
		// The unique word makes the record the only search hit, so later lookups by that word find
		// exactly this record.
		String word = unique("r");
		upload(owner, "Quiet River " + word, myId, 2);
		// The record comes back as the lists parse it, so it carries the server's id and counts
		// rather than local values.
		return search(word).firstElement();
	}

	/** Opens the record's player, as a tap on its row in a list does. */
	static void open(MainActivity activity, SharedRecord record) {
		// Launches the player directly, without the list row a user would tap.
		activity.launchFragment(SongPlayerFragment.newInstance(record));
		idle();
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.getCurrentFrag().getView().findViewById(id)).getText().toString();
	}

	/**
	 * Vic is signed in as viewer and Olga owns the record, so the comment Vic adds must show his
	 * name, not the owner's.
	 */
	@Test
	public void aSharedSongPlaysCountedAndShowsItsOwnerAndComments() throws Exception {
		final MainActivity activity = start(false);
		UserInfo olga = signUp("Olga");
		AppData.setUserInfo(signUp("Vic"));
		final SharedRecord record = share(olga, "s3001");
		get(String.format(AppData.getSignal().addCommentApi, record.id, olga.id, "Olga", "Lovely"));
		open(activity, record);
		View player = activity.getCurrentFrag().getView();

		waitFor("the owner and the comments", shows(player, "Lovely", "0 follower"));
		assertEquals(record.title, text(activity, R.id.text_view_song_title));
		// Opening the player counts a play on the screen at once, which is why it reads 1 view and
		// not 0.
		assertEquals("1 view", text(activity, R.id.text_view_num_plays));
		assertEquals("Olga", text(activity, R.id.text_view_user));
		waitFor("the play counted", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// "Quiet River " is 12 characters, so substring(12) leaves the unique word that
				// search needs, and the server's count must reach 1.
				return search(record.title.substring(12)).firstElement().numOfPlays == 1;
			}
		});

		click(activity, R.id.image_view_add_comment);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_text_comment)).setText("Great");
		// Pressing the dialog's negative button is what posts the comment here: the wait below
		// sees "Great" appear with Vic as its author.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("the comment added", shows(player, "Great"));
		assertTrue(texts(player).contains("Vic"));
	}

	/** A player page that fails to load is covered by a retry view; a touch on it loads the page again. */
	@Test
	public void aPlayerPageThatFailsToLoadOffersARetry() throws Exception {
		MainActivity activity = start(false);
		SharedRecord record = share(signUp("Olga"), "s3001");
		open(activity, record);
		View player = activity.getCurrentFrag().getView();
		WebView web = (WebView) player.findViewById(R.id.mWebView);
		String page = shadowOf(web).getLastLoadedUrl();
		// A connection error is fed straight to the page's web client, as if loading the player
		// page had failed.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", page);
		idle();

		TextView retry = findText(player, activity.getString(R.string.retry));
		assertTrue("the retry view shows", retry != null);
		((View) retry.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		idle();
		assertNull(findText(player, activity.getString(R.string.retry)));
		// The same url string is loaded again, so this checks that a new load happened.
		assertNotSame("loaded again", page, shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("PlayerOnApp.aspx?id=" + record.id));
	}

	/** Signs in by e-mail in the sign-in dialog an action opened, as the user does there. */
	static void signInThroughTheDialog(MainActivity activity, UserInfo user) {
		// The sign-in dialog is read from the activity's field, which the tapped action filled.
		Dialog dialog = activity.mDialogSignIn;
		assertTrue(dialog.isShowing());
		// tv_signin is tapped before the fields are filled, and image_view_sign_up then submits
		// them.
		dialog.findViewById(R.id.tv_signin).performClick();
		((EditText) dialog.findViewById(R.id.edit_text_email)).setText(user.email);
		((EditText) dialog.findViewById(R.id.edit_text_password)).setText(user.password);
		dialog.findViewById(R.id.image_view_sign_up).performClick();
	}

	static void click(MainActivity activity, int id) {
		activity.getCurrentFrag().getView().findViewById(id).performClick();
		idle();
	}

	@Test
	public void signedOutCommentAndFollowAskToSignInFirstAndFollowingYourselfIsRefused() throws Exception {
		final MainActivity activity = start(false);
		UserInfo olga = signUp("Olga");
		UserInfo vic = signUp("Vic");
		open(activity, share(olga, "s3001"));
		waitFor("the owner", shows(activity.getCurrentFrag().getView(), "0 follower"));

		click(activity, R.id.image_view_add_comment);
		// The comment dialog opens only after sign-in succeeds, so the wait checks for its comment
		// field and not just for any dialog.
		signInThroughTheDialog(activity, vic);
		waitFor("the comment dialog after signing in", new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowAlertDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(R.id.edit_text_comment) != null;
			}
		});
		ShadowAlertDialog.getLatestDialog().dismiss();

		// Vic is signed in now, so follow goes through at once; the followers reply confirms that
		// the server saw Vic follow Olga.
		click(activity, R.id.button_follow);
		waitFor("followed", toast(activity.getString(R.string.followed_msg)));
		assertEquals(vic.id, UserInfoParser.parseUsers(get(String.format(AppData.getSignal().getFollowersApi, olga.id, 0, 20))).firstElement().id);
		// A second tap on follow unfollows, but only after the confirmation dialog's positive
		// button.
		click(activity, R.id.button_follow);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.confirm_unfollow), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("unfollowed", toast(activity.getString(R.string.unfollowed_msg)));
		assertTrue(UserInfoParser.parseUsers(get(String.format(AppData.getSignal().getFollowersApi, olga.id, 0, 20))).isEmpty());

		// Signing out makes follow open the sign-in dialog again; signing in there as the owner
		// must be refused, and the dialog must close.
		AppData.setUserInfo(null);
		click(activity, R.id.button_follow);
		signInThroughTheDialog(activity, olga);
		waitFor("following yourself refused", toast(activity.getString(R.string.can_not_follow_your_self)));
		assertFalse(activity.mDialogSignIn.isShowing());
	}

	/** Likes and dislikes go to the server as deltas: a like takes back a dislike, and a second tap takes back the first. */
	@Test
	public void likesAndDislikesSendDeltas() throws Exception {
		final MainActivity activity = start(false);
		AppData.setUserInfo(signUp("Vic"));
		final SharedRecord record = share(signUp("Olga"), "s3001");
		open(activity, record);
		// Each row is the view to tap, then the likes and dislikes expected after it. A like
		// followed by a dislike gives 0 and 1, a second dislike gives 0 and 0, and a like tapped
		// twice goes 1 then 0.
		int[][] steps = { { R.id.tab_info_like, 1, 0 }, { R.id.tab_info_dislike, 0, 1 }, { R.id.tab_info_dislike, 0, 0 },
				{ R.id.tab_info_like, 1, 0 }, { R.id.tab_info_like, 0, 0 } };
		for (final int[] step : steps) {
			click(activity, step[0]);
			waitFor("likes " + step[1] + ", dislikes " + step[2], new Callable<Boolean>() {
				public Boolean call() {
					return text(activity, R.id.text_view_num_likes).equals("" + step[1]) && text(activity, R.id.text_view_num_dislikes).equals("" + step[2]);
				}
			});
			// After each step the server's stored counts must match the screen, which shows that
			// each tap sent the right change.
			SharedRecord stored = search(record.title.substring(12)).firstElement();
			assertEquals(step[1] + " " + step[2], stored.numOfLikes + " " + stored.numOfDislikes);
		}
	}

	@Test
	public void theMenuSharesTheSongAndOpensItToSingNowOrLater() throws Exception {
		final MainActivity activity = start(false);
		UserInfo olga = signUp("Olga");
		SharedRecord record = share(olga, "s3001");
		open(activity, record);

		// The first share item opens a fragment in the app; back returns to the player before the
		// next item is tried.
		menu(activity, R.id.menu_item_share_on_fb);
		assertTrue(activity.getCurrentFrag() instanceof FacebookShareFragment);
		activity.onBackPressed();
		idle();
		menu(activity, R.id.menu_item_share_on_google);
		Intent google = shadowOf(activity).getNextStartedActivity();
		// The second share item starts an activity whose text ends with the record's player url.
		assertTrue(google.getStringExtra(Intent.EXTRA_TEXT).endsWith(String.format(AppData.getSignal().playerUrl, record.id)));
		menu(activity, R.id.menu_item_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The plain share item wraps its send intent in a chooser, so the text is read from the
		// chooser's EXTRA_INTENT.
		Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(String.format(AppData.getSignal().playerUrl, record.id), send.getStringExtra(Intent.EXTRA_TEXT));

		menu(activity, R.id.menu_item_add_to_sing_later);
		waitFor("added to sing later", toast(activity.getString(R.string.added_to_sing_later)));
		// The sing-later list keeps the song's own id from the upload, not the record's id.
		assertEquals("s3001", SongListManager.getSongList(Constants.SongListType.Later).firstElement().myID);
		menu(activity, R.id.menu_item_sing_now);
		waitFor("the song to sing", new Callable<Boolean>() {
			public Boolean call() {
				return activity.getCurrentFrag() instanceof PreSingFragment;
			}
		});
		// The sing screen shows the song's title, without the unique word that the record's title
		// carries.
		assertEquals("Quiet River", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());

		// A record on a song with a different id must also open the sing screen.
		open(activity, share(olga, "stubVideo01"));
		menu(activity, R.id.menu_item_sing_now);
		waitFor("the YouTube song to sing", new Callable<Boolean>() {
			public Boolean call() {
				return activity.getCurrentFrag() instanceof PreSingFragment;
			}
		});
	}

	/** Picks the item from the menu of the title bar's right icon. */
	static void menu(MainActivity activity, int itemId) {
		// layout_right_header opens the popup menu, and the item is then run through the shadow's
		// latest popup menu.
		activity.findViewById(R.id.layout_right_header).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
		idle();
	}

	/** Comments keep the server's order; their time (UTC) is shown in the zone's standard time. */
	@Test
	public void commentsAreReadWithTheirTimeInTheLocalZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// In a +02:00 zone each UTC time moves two hours on: 10:20:30 reads 12:20:30, and 23:50:00
		// rolls into the next day as 01:50:00.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			String reply = new JSONObject().put("Result", true).put("Content", new JSONArray()
					.put(new JSONObject().put("UserID", "u2").put("UserName", "Vic").put("Content", "Great").put("DisplayCreatedDate", "2024-03-05T10:20:30"))
					.put(new JSONObject().put("UserID", "u1").put("UserName", "Olga").put("Content", "Lovely").put("DisplayCreatedDate", "2024-03-05T23:50:00")))
					.toString();
			Vector<Comment> comments = SymbolTable.RecordStore.parseComments(reply);
			// The order stays as the server sent it, Vic before Olga, even though u2 comes after
			// u1.
			assertEquals(Arrays.asList("Vic", "Great", "Mar-05-2024 12:20:30", "Olga", "Lovely", "Mar-06-2024 01:50:00"),
					Arrays.asList(comments.get(0).userName, comments.get(0).content, comments.get(0).createdDate,
							comments.get(1).userName, comments.get(1).content, comments.get(1).createdDate));
			// A reply whose Result is false gives an empty list, with no Content read.
			assertTrue(SymbolTable.RecordStore.parseComments(new JSONObject().put("Result", false).toString()).isEmpty());
		} finally {
			// Restoring the zone in finally keeps the change from leaking into other tests, even
			// when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}
}
