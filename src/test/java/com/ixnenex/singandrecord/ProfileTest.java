/*
 * Checks profiles against the server the base class reaches. A user's own account tab is checked
 * for its counts and activities, and its follower and record lists are opened from it. Another
 * user's profile is checked for following from the title bar, for paging of activities, records
 * and followers, for recovery after the system recreates the activity, and for the profile
 * editor's picture upload. signIn keeps the user as the current one before finishSignIn, as the
 * app does, and idles so that the tabs redraw. Paging checks for records and followers reuse
 * ExploreTest's refresh helpers, which expect a pull-to-refresh list of pages of 20.
 */
package com.ixnenex.singandrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ixnenex.singandrecord.main.UserDetailsBaseView;

import unnamed.AppData;
import unnamed.Constants;
import unnamed.MainTabsFragment;
import unnamed.UserDetailsFragment;
import unnamed.UserInfo;
import unnamed.FollowListFragment;
import unnamed.UserRecordsFragment;

/** A tall screen, so that a profile's header and its activities show together. */
@Config(qualifiers = "h1200dp")
public class ProfileTest extends SharedSongTestBase {

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static int rightIcon(MainActivity activity) {
		// Reads the resource id the right header icon's drawable was made from, so a test can tell
		// the follow icon from the unfollow icon.
		return shadowOf(((ImageView) activity.findViewById(R.id.img_right)).getDrawable()).getCreatedFromResId();
	}

	/** Signs in as the app does once sign-in succeeds (the current user kept, then finishSignIn(2)). */
	static void signIn(MainActivity activity, UserInfo user) {
		AppData.setUserInfo(user);
		activity.finishSignIn(2);
		idle();
	}

	@Test
	public void theAccountShowsCountsAndActivitiesAndOpensFollowersAndRecords() throws Exception {
		final MainActivity activity = start(false);
		UserInfo ann = signUp("Ann");
		UserInfo bob = signUp("Bob");
		final String shared = unique("Open Road ");
		final String mine = unique("Static Hearts ");
		upload(ann, shared, "s2001", 2);
		upload(ann, mine, "s2002", 1);
		get(String.format(AppData.getSignal().followApi, ann.id, bob.id));
		// Bob follows Ann before she signs in, so her account must show 1 follower and 0
		// following.
		signIn(activity, ann);
		clickText(activity.findViewById(R.id.indicator), "Account");
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		final View account = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
		// The counts come with the user's info, the records with the activities: two replies.
		waitFor("the account's counts and activities", new Callable<Boolean>() {
			public Boolean call() {
				// Both uploads count as shared, giving 2, and the single-count labels must be
				// "follower" and "following".
				return Arrays.asList("2", "1", "follower", "0", "following").equals(Arrays.asList(text(account, R.id.text_view_num_shared),
						text(account, R.id.text_view_num_followers), text(account, R.id.text_view_num_followers_label),
						text(account, R.id.text_view_num_followings), text(account, R.id.text_view_num_followings_label)))
						&& texts(account).containsAll(Arrays.asList(mine, shared));
			}
		});
		assertEquals("Ann", text(activity.getWindow().getDecorView(), R.id.tv_title));
		// The banner is filled in later as a bitmap, so it is awaited apart from the text.
		waitFor("the banner", new Callable<Boolean>() {
			public Boolean call() {
				return account.findViewById(R.id.my_profile_body).getBackground() instanceof BitmapDrawable;
			}
		});

		account.findViewById(R.id.layout_followers).performClick();
		idle();
		final View followers = activity.getCurrentFrag().getView();
		assertTrue(activity.getCurrentFrag() instanceof FollowListFragment);
		waitFor("the followers", shows(followers, "Bob"));
		// Bob now follows one more: the list's copy of Bob still says 1, so "2" tells that the profile's own reply
		// (whose following flag a tap on follow must not meet later) has come.
		get(String.format(AppData.getSignal().followApi, signUp("Cyd").id, bob.id));
		ListView list = (ListView) followers.findViewById(android.R.id.list);
		// Position 0 holds the pull-to-refresh header, so Bob's row is at position 1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		assertTrue(activity.getCurrentFrag() instanceof UserDetailsFragment);
		assertEquals("Bob", text(activity.getWindow().getDecorView(), R.id.tv_title));
		final View bobs = activity.getCurrentFrag().getView();
		waitFor("Bob's counts", new Callable<Boolean>() {
			public Boolean call() {
				return bobs.findViewById(R.id.text_view_num_followings) != null && text(bobs, R.id.text_view_num_followings).equals("2");
			}
		});
		// Vic follows nobody here, so the right icon starts as add-user, turns to remove-user
		// after the follow toast, and turns back after a confirmed unfollow.
		assertEquals(R.drawable.ic_add_user, rightIcon(activity));
		activity.findViewById(R.id.layout_right_header).performClick();
		waitFor("followed", toast(activity.getString(R.string.followed_msg)));
		assertEquals(R.drawable.ic_remove_user, rightIcon(activity));
		activity.findViewById(R.id.layout_right_header).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("unfollowed", toast(activity.getString(R.string.unfollowed_msg)));
		assertEquals(R.drawable.ic_add_user, rightIcon(activity));

		// Two backs leave Bob's profile and the followers list, returning to the account tab.
		activity.onBackPressed();
		activity.onBackPressed();
		idle();
		account.findViewById(R.id.layout_shared).performClick();
		idle();
		assertTrue(activity.getCurrentFrag() instanceof UserRecordsFragment);
		waitFor("Ann's records", shows(activity.getCurrentFrag().getView(), mine));
		// The record uploaded with the other share setting shows the private label in Ann's
		// records.
		assertTrue(texts(activity.getCurrentFrag().getView()).containsAll(Arrays.asList(shared, activity.getString(R.string.private_song))));
	}

	/** A pull to refresh while the next page of activities loads leaves the pages already shown in place. */
	@Test
	public void aRefreshDuringLoadMoreKeepsTheActivities() throws Exception {
		final MainActivity activity = start(false);
		UserInfo cara = signUp("Cara");
		for (int i = 0; i < 21; i++) upload(cara, unique("Lanterns "), "s3002", 2);
		activity.launchFragment(UserDetailsFragment.newInstance(cara));
		idle();
		final PullToRefreshListView view = (PullToRefreshListView) find(activity.getCurrentFrag().getView(), PullToRefreshListView.class);
		// Rows: the pull-to-refresh header, the profile, 20 activities, the next-page row, the footer.
		final ListView list = view.getRefreshableView();
		waitFor("the first page", new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 24 && list.getItemAtPosition(22) == null;
			}
		});
		list.setSelection(22);
		idle();
		((AbsListView.OnScrollListener) find(activity.getCurrentFrag().getView(), UserDetailsBaseView.class))
				.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The pull comes while the next page is still loading.
		pullToRefresh(view);
		waitFor("the next page's reply", new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends on any change, so the two checks below can tell which change came.
				return list.getCount() != 24 || list.getItemAtPosition(22) != null;
			}
		});
		// The 21st activity replaces the next-page row at 22 and the short page adds no new one,
		// so the count stays 24; a reset to the first page would leave 22 empty.
		assertEquals(24, list.getCount());
		assertTrue(list.getItemAtPosition(22) != null);
	}

	/** A user's records and followers: after a failed next page, a pull brings the first page again, which pages on. */
	@Test
	public void aRefreshAfterAFailedNextPagePagesTheRecordsAndFollowersOn() throws Exception {
		final MainActivity activity = start(false);
		UserInfo eve = signUp("Eve");
		for (int i = 0; i < 21; i++) {
			upload(eve, unique("Lanterns "), "s3002", 2);
			get(String.format(AppData.getSignal().followApi, eve.id, signUp("Fan").id));
		}
		activity.launchFragment(UserRecordsFragment.newInstance(eve));
		waitForDownloads();
		// The records list and then the followers list each go through a failed next page, a pull,
		// and paging on.
		ExploreTest.refreshAfterAFailedPage(activity.getCurrentFrag());
		activity.launchFragment(FollowListFragment.newInstance(eve, Constants.FollowType.Follower));
		waitForDownloads();
		ExploreTest.refreshAfterAFailedPage(activity.getCurrentFrag());
	}

	/** The system recreates the app with a user's profile, following and records open: it comes back at its tabs. */
	@Test
	public void theAppComesBackWhenTheSystemRecreatesItOnAProfile() throws Exception {
		final MainActivity activity = start(false);
		UserInfo gus = signUp("Gus");
		activity.launchFragment(UserDetailsFragment.newInstance(gus));
		idle();
		activity.launchFragment(FollowListFragment.newInstance(gus, Constants.FollowType.Following));
		idle();
		activity.launchFragment(UserRecordsFragment.newInstance(gus));
		waitForDownloads();
		// Three fragments are stacked on the profile before the system recreates the activity, and
		// the recreated one must start again at its main tabs.
		controller.recreate();
		waitForDownloads();
		assertTrue(controller.get().getCurrentFrag() instanceof MainTabsFragment);
	}

	/** The profile editor takes a cropped picture, uploads it and keeps its address on the signed-in user and on the server. */
	@Test
	public void editingTheProfileUploadsTheNewPicture() throws Exception {
		final MainActivity activity = start(false);
		signIn(activity, signUp("Dora"));
		clickText(activity.findViewById(R.id.indicator), "Account");
		activity.findViewById(R.id.layout_right_header).performClick();
		idle();
		assertEquals(activity.getString(R.string.edit_profile), text(activity.getWindow().getDecorView(), R.id.tv_title));
		activity.findViewById(R.id.button_save).performClick();
		// Saving before a picture is chosen only shows a toast asking for one.
		assertEquals(activity.getString(R.string.choose_photo), ShadowToast.getTextOfLatestToast());

		ResolveInfo cropApp = new ResolveInfo();
		cropApp.activityInfo = new ActivityInfo();
		cropApp.activityInfo.packageName = "crop.example";
		cropApp.activityInfo.name = "crop.example.Crop";
		// A crop activity is registered for the crop intent with an image type, so the app finds
		// one to start after the pick.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), cropApp);
		activity.findViewById(R.id.user_profile_thumb).performClick();
		// The dialog's second item starts a picker; its result, a file address, then leads to the
		// crop request.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/dora.png")));
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals("crop.example.Crop", crop.getComponent().getClassName());
		// The crop returns a 60 by 60 bitmap in the "data" extra, which is the picture that save
		// uploads.
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)));
		activity.findViewById(R.id.button_save).performClick();
		waitFor("saved", toast(activity.getString(R.string.saved)));
		String thumbUrl = AppData.getCurrentUser().thumbUrl;
		assertTrue(thumbUrl.startsWith(AppData.getSignal().avatarsUrl));
		// The new address must serve content, which shows the upload reached the server.
		assertTrue(get(thumbUrl).length() > 0);
		assertEquals("Dora", text(activity.getWindow().getDecorView(), R.id.tv_title));

		// The own profile's next load copies the server's user over the current one: the picture stays.
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		pullToRefresh((PullToRefreshListView) find(((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView(), PullToRefreshListView.class));
		waitForDownloads();
		assertEquals(thumbUrl, AppData.getCurrentUser().thumbUrl);
		String id = AppData.getCurrentUser().id.toString();
		// The server's copy of the user keeps the same picture address as the current user.
		assertEquals(thumbUrl, new JSONObject(get(String.format(AppData.getSignal().getUserInfoApi, id, id))).getJSONObject("Content").getString("ThumbUrl"));
	}
}
