/*
 * Robolectric tests for signing out, the History and Sing later lists, the Settings tab's switches
 * and links, clearing data and the rate prompt, all checked through what the screen shows. The
 * tests drive the UI by visible text: click finds a shown TextView with the given text and taps
 * its first clickable ancestor, header reads the title bar with a "<Back" mark, and rowTitles
 * reads each list row's first text. sing adds to History by opening a song's sing screen and
 * starting the karaoke activity. restart finishes the activity and starts a new one, so anything
 * asserted afterwards had to be stored, not just kept in memory.
 */
package com.ixnenex.singandrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppData;
import unnamed.Constants;
import unnamed.MainTabsFragment;
import unnamed.PreSingFragment;
import unnamed.SettingsFragment;
import unnamed.SignInFragment;
import unnamed.SongBookFragment;
import unnamed.SongInfo;
import unnamed.SongListManager;
import unnamed.Utils;

/** Sign out (job 6), History and Sing later (job 15) and the Settings tab (job 19). */
public class SettingsTest extends AppTestBase {

	@Test
	public void signOutForgetsTheUserAndShowsTheTabsWithoutOne() throws Exception {
		final MainActivity activity = start(false);
		// System.nanoTime makes each run sign up with a new address, so an account left by an
		// earlier run cannot get in the way.
		activity.signUp(2, "sign.out." + System.nanoTime() + "@example.org", "Sam Signout", 0, "secret", "");
		waitFor("the signed-up user's tabs", new Callable<Boolean>() {
			public Boolean call() {
				return AppData.getCurrentUser() != null && screen(activity).contains("Account");
			}
		});
		click(activity, "Settings");
		// While signed in, the Settings tab offers no "Sign in".
		assertFalse(screen(activity).contains("Sign in"));

		click(activity, "Sign out");
		// ok answers the sign-out confirmation with its positive button.
		ok();
		assertNull(AppData.getCurrentUser());
		assertTrue(screen(activity).containsAll(Arrays.asList("Records", "Sign in")));
		assertFalse(screen(activity).contains("Account"));

		// The signed-out state must survive a restart.
		MainActivity next = restart(activity);
		assertNull(AppData.getCurrentUser());
		assertTrue(next.getCurrentFrag() instanceof MainTabsFragment);
		assertTrue(screen(next).contains("Records"));
	}

	@Test
	public void historyListsTheSungSongsAndOpensThem() throws Exception {
		MainActivity activity = start(false);
		sing(activity, song("s2001", "Open Road"));
		sing(activity, song("s1001", "Morning Light"));
		click(activity, "Settings");
		click(activity, "History");
		assertEquals("History <Back", header(activity));
		ListView list = settingsList(activity);
		// History opens with a "Clear history" row, then the songs newest first.
		assertEquals(Arrays.asList("Clear history", "Morning Light", "Open Road"), rowTitles(list));

		// Position 2 is "Open Road", after "Clear history" and "Morning Light".
		tap(list, 2);
		assertTrue(activity.getCurrentFrag() instanceof PreSingFragment);
		assertEquals("Open Road <Back", header(activity));
		activity.onBackPressed();
		idle();
		assertEquals("History <Back", header(activity));
		assertEquals(Arrays.asList("Clear history", "Morning Light", "Open Road"), rowTitles(settingsList(activity)));

		// The "Back" text in the header returns from History to the Settings page itself.
		click(activity, "Back");
		assertEquals("Settings", header(activity));
		assertTrue(screen(activity).contains("Privacy policy"));
	}

	@Test
	public void singLaterKeepsTheAddedSongsAcrossRestarts() throws Exception {
		MainActivity activity = start(false);
		final ListView genres = SongBookTest.listIn(tab(activity, SongBookFragment.class).getView());
		// Row 1 of the genre list opens a genre whose song list is filled asynchronously, hence
		// the wait for two rows.
		tap(genres, 1);
		final ListView songs = SongBookTest.listIn(tab(activity, SongBookFragment.class).getView());
		waitFor("the songs of Rock", new Callable<Boolean>() {
			public Boolean call() {
				return songs.getAdapter().getCount() == 2;
			}
		});
		// The first song row, "Open Road", is added to Sing later.
		menu(songs, 0, R.id.menu_item_add_to_sing_later);
		assertEquals("Added to Sing later", ShadowToast.getTextOfLatestToast());

		// The restart proves the Sing later list is read back from storage.
		activity = restart(activity);
		click(activity, "Settings");
		click(activity, "Sing later");
		assertEquals("Sing later <Back", header(activity));
		assertEquals(Arrays.asList("Open Road"), rowTitles(settingsList(activity)));
		tap(settingsList(activity), 0);
		assertEquals("Open Road <Back", header(activity));
		activity.onBackPressed();
		idle();

		menu(settingsList(activity), 0, R.id.menu_item_remove);
		// After Remove the list is empty and the empty text shows instead.
		assertTrue(rowTitles(settingsList(activity)).isEmpty());
		assertTrue(screen(activity).contains("No song found"));
	}

	@Test
	public void historyKeepsEachSongOnceNewestFirstAndRemovesOrClears() throws Exception {
		MainActivity activity = start(false);
		sing(activity, song("s2001", "Open Road"));
		sing(activity, song("s1001", "Morning Light"));
		// Singing "Open Road" again moves it to the top without a second entry.
		sing(activity, song("s2001", "Open Road"));
		click(activity, "Settings");
		click(activity, "History");
		assertEquals(Arrays.asList("Clear history", "Open Road", "Morning Light"), rowTitles(settingsList(activity)));

		// Row 1 is the first song under "Clear history", here "Open Road".
		menu(settingsList(activity), 1, R.id.menu_item_remove);
		assertEquals(Arrays.asList("Clear history", "Morning Light"), rowTitles(settingsList(activity)));
		menu(settingsList(activity), 1, R.id.menu_item_add_to_sing_later);
		assertEquals("Morning Light", SongListManager.getSongList(Constants.SongListType.Later).get(0).title);

		// Row 0 is "Clear history", which asks for confirmation first.
		tap(settingsList(activity), 0);
		assertEquals("Clear the whole history?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ok();
		assertTrue(rowTitles(settingsList(activity)).isEmpty());
		assertTrue(screen(activity).contains("No song found"));
	}

	@Test
	public void settingsSwitchTheBackgroundsAndOpenShareRatePrivacyAndFeedback() throws Exception {
		MainActivity activity = start(false);
		click(activity, "Settings");
		click(activity, "Animated karaoke backgrounds");
		assertFalse(((CheckBox) activity.findViewById(R.id.chk_animated_karaoke_backgrounds)).isChecked());
		// The stored preference is read with true as its default, so false here means the tap
		// wrote it.
		assertFalse(Utils.getSharedPrefValue("animated_karaoke_bg_setting", true));

		click(activity, "Share app");
		// Share app goes through the system chooser; chosen unwraps the intent it carries.
		Intent share = chosen(activity);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Sing karaoke with me", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I sing and record karaoke songs with this app.\nCome and sing along!", share.getStringExtra(Intent.EXTRA_TEXT));

		click(activity, "Rate app");
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// Rate app opens the market page of this package.
		assertEquals("market://details?id=com.ixnenex.singandrecord", rate.getDataString());

		click(activity, "Privacy policy");
		Intent privacy = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals("http://app-vendor.example/ad_apps/karaoke//privacy_statement.html", privacy.getDataString());

		click(activity, "About");
		assertEquals("About <Back", header(activity));
		assertTrue(screen(activity).contains("Tell us what you think: write to the support address below."));
		click(activity, "Send feedback");
		Intent mail = chosen(activity);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Arrays.asList("support@app-vendor.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("[Android] Feedback for Sing and Record v3.5.1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void afterTheActivityIsRecreatedTheHeaderAndBackFollowTheShownTab() throws Exception {
		ActivityController<MainActivity> controller = RecordsTest.startInTabs();
		click(controller.get(), "Settings");
		// recreate rebuilds the activity while the Settings tab is shown; the wait lets start-up
		// downloads end before the UI is used.
		controller.recreate();
		waitForDownloads();
		MainActivity activity = controller.get();
		click(activity, "History");
		assertEquals("History <Back", header(activity));
		activity.onBackPressed();
		idle();
		// Back from History must still return to Settings after the rebuild.
		assertEquals("Settings", header(activity));
		assertTrue(screen(activity).contains("Privacy policy"));
	}

	@Test
	public void rateAppWithNoStoreInstalledLeavesTheSettingsShown() throws Exception {
		MainActivity activity = start(false);
		// With checkActivities on, starting an activity that nothing resolves throws, so the app
		// has to handle the missing store itself.
		shadowOf(activity.getApplication()).checkActivities(true); // nothing handles market:// here
		click(activity, "Settings");
		click(activity, "Rate app");
		assertEquals("Settings", header(activity));
		assertTrue(screen(activity).contains("Rate app"));
	}

	@Test
	public void clearDataDeletesRecordsAndListsAndTurnsTheBackgroundsBackOn() throws Exception {
		MainActivity activity = start(false);
		sing(activity, song("s2001", "Open Road"));
		SongListManager.add(song("s1001", "Morning Light"), Constants.SongListType.Later);
		// A record file put straight under FOLDER_RECORDS must be deleted by Clear data.
		File record = new File(Constants.FOLDER_RECORDS, "rec1/song.m4a");
		record.getParentFile().mkdirs();
		assertTrue(record.createNewFile());
		click(activity, "Settings");
		// The backgrounds are switched off first so Clear data can be seen to turn them back on.
		click(activity, "Animated karaoke backgrounds");

		click(activity, "Clear data");
		ok();
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertTrue(((CheckBox) activity.findViewById(R.id.chk_animated_karaoke_backgrounds)).isChecked());
		assertFalse(record.exists());
		assertTrue(SongListManager.getSongList(Constants.SongListType.History).isEmpty());
		assertTrue(SongListManager.getSongList(Constants.SongListType.Later).isEmpty());
		// config.xml in FOLDER_APP is kept by Clear data.
		assertTrue(new File(Constants.FOLDER_APP, "config.xml").exists());
		click(activity, "History");
		assertTrue(screen(activity).contains("No song found"));
	}

	@Test
	public void theRatePromptComesOnceAfterASongWasSung() throws Exception {
		MainActivity activity = start(false);
		waitFor("the start-up version check", new Callable<Boolean>() {
			public Boolean call() {
				// The check writes app_1.xml, so waiting for it keeps the prompt decision from
				// racing the start-up.
				return new File(Constants.FOLDER_APP, "app_1.xml").exists();
			}
		});
		// No song sung yet, so no prompt and no dialog.
		assertFalse(AppData.showRateAndReview());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		sing(activity, song("s2001", "Open Road"));
		// One sung song makes the prompt due; idle lets the dialog appear.
		assertTrue(AppData.showRateAndReview());
		idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate app", shadowOf(prompt).getTitle().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.ixnenex.singandrecord", shadowOf(activity).getNextStartedActivity().getDataString());
		// After the prompt was accepted it is no longer due, so it comes only once.
		assertFalse(AppData.showRateAndReview());
	}

	@Test
	public void theTitleBarIsOffOnTheFirstRunScreenAndOnOnTheTabs() throws Exception {
		// true starts on the first-run screen; going to email sign-up and back returns to
		// SignInFragment, whose screen hides the header.
		MainActivity activity = start(true);
		activity.findViewById(R.id.button_email_signup).performClick();
		idle();
		activity.onBackPressed();
		idle();
		assertTrue(activity.getCurrentFrag() instanceof SignInFragment);
		assertFalse(activity.findViewById(R.id.layout_header).isShown());

		click(activity, "Sign in later");
		// "Sign in later" leads to the tabs, which show the header with the Song book title.
		assertTrue(activity.findViewById(R.id.layout_header).isShown());
		assertEquals("Song book", header(activity));
	}


	private MainActivity restart(MainActivity activity) throws Exception {
		activity.finish();
		idle();
		return start(false);
	}

	private static SongInfo song(String myID, String title) {
		SongInfo song = new SongInfo();
		song.myID = myID;
		song.title = title;
		return song;
	}

	/** Opens the song's sing screen, sings it (the karaoke activity is started) and goes back. */
	private static void sing(MainActivity activity, SongInfo song) {
		activity.launchFragment(PreSingFragment.newInstance(song));
		idle();
		activity.findViewById(R.id.button_sing_only).performClick();
		assertEquals(SingKaraokeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onBackPressed();
		idle();
	}

	/** The header: the title, and "<Back" when the back arrow shows. */
	private static String header(MainActivity activity) {
		// The title is followed by " <Back" only while the back arrow is shown, so one string
		// checks both.
		return ((TextView) activity.findViewById(R.id.tv_title)).getText() + (activity.findViewById(R.id.img_back).isShown() ? " <Back" : "");
	}

	/** The app chooser's intent, from the next activity started. */
	private static Intent chosen(MainActivity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real share or mail intent in EXTRA_INTENT.
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A tap on the shown view with this text (on its first clickable ancestor). */
	private static void click(MainActivity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		// The error message lists the screen's texts to show what could be tapped instead.
		if (view == null) throw new AssertionError("no " + text + " in " + screen(activity));
		while (!view.isClickable()) view = (View) view.getParent();
		view.performClick();
		idle();
	}

	private static View find(View view, String text) {
		// Hidden subtrees are skipped, so the same text in a tab that is not shown is never
		// matched.
		if (!view.isShown()) return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static Fragment tab(MainActivity activity, Class<?> type) {
		// Searches the tabs hosted by the current MainTabsFragment's child fragment manager and
		// returns the first of the given type.
		for (Fragment fragment : ((MainTabsFragment) activity.getCurrentFrag()).getChildFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) return fragment;
		}
		throw new AssertionError("no tab " + type);
	}

	private static ListView settingsList(MainActivity activity) {
		return SongBookTest.listIn(tab(activity, SettingsFragment.class).getView());
	}

	/** The rows' first texts: a song's title, or the text of a plain row. */
	private static java.util.List<String> rowTitles(ListView list) {
		java.util.List<String> titles = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, so its first text is read without laying
			// the list out.
			titles.add(firstText(list.getAdapter().getView(i, null, list)));
		}
		return titles;
	}

	private static String firstText(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		// Depth-first: the first TextView found wins even if its text is empty; a view that is
		// neither a TextView nor a group gives null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = firstText(((ViewGroup) view).getChildAt(i));
			if (text != null) return text;
		}
		return null;
	}

	/** A tap on a row, as the list reports it. */
	private static void tap(ListView list, int position) {
		// The row's position is also passed as its id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** Picks an item of the row's action menu. */
	private static void menu(ListView list, int position, int item) {
		// The popup opened by the row's action button is the latest one, and its listener is
		// called directly with the chosen item.
		list.getAdapter().getView(position, null, list).findViewById(R.id.img_action).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		idle();
	}
}
