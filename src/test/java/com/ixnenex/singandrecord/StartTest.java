/*
 * Robolectric tests of how MainActivity starts and how it answers system events. On a first run it
 * shows sign-in and stores a set of downloaded files under Constants.FOLDER_APP, and skipping
 * sign-in leads to the tabs, which a later start opens directly. Headset-plug broadcasts switch
 * the pre-sing hint, and phone call states pause and resume a playing SongPlayerFragment. A screen
 * with no tab gets a title and a back icon. Two presses of back on the tabs finish the activity
 * and exit, which a SecurityManager turns into an exception.
 */
package com.ixnenex.singandrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.File;
import java.security.Permission;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import unnamed.BaseFragment;
import unnamed.Constants;
import unnamed.MainTabsFragment;
import unnamed.PreSingFragment;
import unnamed.SharedRecord;
import unnamed.SignInFragment;
import unnamed.SongInfo;
import unnamed.SongPlayerFragment;
import unnamed.Tab;

public class StartTest extends AppTestBase {

	@Test
	public void firstRunShowsSignInThenLaterRunsGoToTheTabs() throws Exception {
		final MainActivity first = start(true);
		// Nothing clears first_time_setting here, unlike SongBookTest.startInTabs, so sign-in
		// comes first.
		assertTrue(first.getCurrentFrag() instanceof SignInFragment);
		assertTrue(screen(first).contains("Sign in later"));
		waitFor("app_1.xml, the signal, the player code, the animations, the house ads and the backgrounds stored", new Callable<Boolean>() {
			public Boolean call() {
				// Every listed file must exist; the poll answers false at the first one missing.
				for (String name : new String[] {"app_1.xml", "config.xml", "code.html", "js.txt", "sing_animation.xml", "houseAdsSettings.xml",
						"sing_images/main_bg.png", "sing_images/main_bg_land.png", "sing_images/bg_1.png", "sing_images/bg_3_land.png"}) {
					if (!new File(Constants.FOLDER_APP, name).exists()) return false;
				}
				return true;
			}
		});

		// Skipping sign-in leads to the tabs; after that a start in the same test goes straight to
		// them.
		first.findViewById(R.id.tv_signin_later).performClick();
		idle();
		assertTrue(first.getCurrentFrag() instanceof MainTabsFragment);
		assertTrue(screen(first).containsAll(java.util.Arrays.asList("SongBook", "Explore", "Search", "Records", "Settings")));
		first.finish();

		MainActivity second = start(true);
		assertTrue(second.getCurrentFrag() instanceof MainTabsFragment);
		assertFalse(screen(second).contains("Sign in later"));
	}

	@Test
	public void pluggingInHeadphonesChangesTheSingScreen() throws Exception {
		MainActivity activity = start(false);
		SongInfo song = new SongInfo();
		song.myID = "s2001";
		song.title = "Open Road";
		activity.launchFragment(PreSingFragment.newInstance(song));
		idle();
		assertTrue(screen(activity).contains("Plug in headphones for the best recording"));

		// The standard state extra: 1 means plugged in and 0 unplugged. The activity's flag and
		// the hint on the sing screen both follow it.
		activity.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		assertTrue(activity.getHeadphonePlugged());
		assertTrue(screen(activity).contains("Headphones plugged in"));

		activity.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
		idle();
		assertFalse(activity.getHeadphonePlugged());
		assertTrue(screen(activity).contains("Plug in headphones for the best recording"));
	}

	@Test
	public void aCallPausesThePlayingSongAndResumesItAfterwards() throws Exception {
		MainActivity activity = start(false);
		SharedRecord record = new SharedRecord();
		record.id = UUID.randomUUID();
		record.title = "Open Road";
		SongPlayerFragment player = SongPlayerFragment.newInstance(record);
		activity.launchFragment(player);
		idle();
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

		// Not playing: the call leaves the player alone.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(player.isPlaying());

		// Once the song plays, ringing and off-hook both keep it paused, and only the return to
		// idle resumes it.
		player.continuePlaying();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(player.isPlaying());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(player.isPlaying());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(player.isPlaying());
	}

	@Test
	public void aScreenWithNoTabGetsItsTitleAndABackIcon() throws Exception {
		MainActivity activity = start(false);
		activity.launchFragment(new NoTabFragment());
		idle();
		assertEquals("Lyrics", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
		assertTrue(activity.findViewById(R.id.img_back).isShown());
		// The right side of the header is hidden while the left shows the back icon.
		assertFalse(activity.findViewById(R.id.layout_right_header).isShown());

		// The left header acts as back, returning from the no-tab screen to the tabs.
		activity.findViewById(R.id.layout_left_header).performClick();
		idle();
		assertTrue(activity.getCurrentFrag() instanceof MainTabsFragment);
	}

	/** A screen that gives no tab: the header shows its mTitle. */
	public static class NoTabFragment extends BaseFragment {
		public NoTabFragment() {
			// Set in the constructor, so the title is in place before launchFragment shows the
			// screen.
			mTitle = "Lyrics";
		}

		@Override
		public Tab getTab() {
			return null;
		}
	}

	@Test
	public void backTwiceOnTheTabsExits() throws Exception {
		MainActivity activity = start(false);
		// A single back on the tabs only warns with a toast and leaves the activity running.
		activity.onBackPressed();
		idle();
		assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		SecurityManager old = System.getSecurityManager();
		// checkPermission allows everything, including putting the old manager back in the finally
		// block. checkExit throws, so System.exit becomes a SecurityException here instead of
		// ending the test JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			activity.onBackPressed();
			// Reached only if the second back returns without calling System.exit.
			fail("no exit");
		} catch (SecurityException exit) {
			// The activity must be finishing by the time exit is called.
			assertTrue(activity.isFinishing());
		} finally {
			System.setSecurityManager(old);
		}
	}
}
