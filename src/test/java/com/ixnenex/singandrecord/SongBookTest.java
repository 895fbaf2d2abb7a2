/*
 * Robolectric tests of the SongBook tab. A tap on a genre row swaps the genre list for that
 * genre's songs, and a tap on a song opens PreSingFragment, whose Sing Only button starts
 * SingKaraokeActivity. Two presses of back then return through the song list to the same genre
 * list. The second test sends the proxy port to a closed socket so the song load fails, then taps
 * retry. The static helpers find a tab's fragment, the visible ListView in a view tree, and click
 * a row the way the list reports it.
 */
package com.ixnenex.singandrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.MainTabsFragment;
import unnamed.PreSingFragment;
import unnamed.SongBookFragment;
import unnamed.SongInfo;

public class SongBookTest extends AppTestBase {

	@Test
	public void aGenreListsItsSongsAndASongOpensItsSingScreen() throws Exception {
		final MainActivity activity = startInTabs(this);
		final ListView genres = listIn(tab(activity, SongBookFragment.class).getView());
		assertEquals("Pop", genres.getAdapter().getItem(0));
		// Row 0 is Pop and row 1 is Rock, the genre whose two songs the next checks expect.
		tap(genres, 1);
		// Fetched again because listIn skips lists that are not shown, so after the tap it finds
		// the song list, not the genre list.
		final ListView songs = listIn(tab(activity, SongBookFragment.class).getView());
		// The songs come in after the tap rather than with it, so the count is polled until both
		// Rock songs are in.
		waitFor("the songs of Rock", new Callable<Boolean>() {
			public Boolean call() {
				return songs.getAdapter().getCount() == 2;
			}
		});
		assertTrue(screen(activity).containsAll(Arrays.asList("Rock", "Open Road", "Static Hearts (Karaoke Version)")));
		tap(songs, 0);
		assertTrue(activity.getCurrentFrag() instanceof PreSingFragment);
		assertEquals("Open Road", SearchTest.title(activity));
		assertTrue(texts(activity.getCurrentFrag().getView()).contains("Plug in headphones for the best recording"));
		activity.findViewById(R.id.button_sing_only).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SingKaraokeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("s2001", ((SongInfo) started.getSerializableExtra("song_info")).myID);
		// Sing Only must send false; the default of true makes a missing extra fail the check.
		assertFalse(started.getBooleanExtra("sing_type_info", true));

		// The first back leaves the sing screen for Rock's songs, and the second returns to the
		// genres.
		activity.onBackPressed();
		idle();
		assertEquals("Rock", SearchTest.title(activity));
		activity.onBackPressed();
		idle();
		// Back must bring back the very genre ListView first found, not a rebuilt one.
		assertEquals(genres, listIn(tab(activity, SongBookFragment.class).getView()));
	}

	@Test
	public void aNetworkErrorOffersARetryThatLoadsTheSongs() throws Exception {
		final MainActivity activity = startInTabs(this);
		// Port 0 lets the system pick a free port; once it is closed, connections to it are
		// refused, so requests sent through that proxy port fail.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// Restored in the finally below; setProperty throws on a null value, so the property must
		// already be set.
		String port = System.getProperty("http.proxyPort");
		final View view = tab(activity, SongBookFragment.class).getView();
		try {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
			// Row 2 is Ballads, whose songs the retry loads below.
			tap(listIn(view), 2);
			waitFor("the network error", new Callable<Boolean>() {
				public Boolean call() {
					return texts(view).contains("Tap to retry");
				}
			});
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("Network error. Please check your connection.", ShadowToast.getTextOfLatestToast());
		// The proxy port is restored by now, so the retried load goes through.
		SearchTest.touch(view, "Tap to retry");
		waitFor("the songs of Ballads", new Callable<Boolean>() {
			public Boolean call() {
				return texts(view).containsAll(Arrays.asList("Quiet River", "Lanterns"));
			}
		});
		assertFalse(texts(view).contains("Tap to retry"));
	}

	/** A later run (the first-run screen passed): AppTestBase.start(false) needs an activity from an earlier test. */
	static MainActivity startInTabs(AppTestBase test) throws Exception {
		// commit writes the flag synchronously, before start reads it, so the sign-in screen is
		// skipped.
		RuntimeEnvironment.getApplication().getSharedPreferences("AppPref", 0).edit().putBoolean("first_time_setting", false).commit();
		return test.start(true);
	}

	static Fragment tab(MainActivity activity, Class<?> type) {
		// Expects the tabs to be the current fragment, or the cast fails. It returns the first
		// child of the type and fails the test if there is none.
		for (Fragment f : ((MainTabsFragment) activity.getCurrentFrag()).getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) return f;
		}
		throw new AssertionError("no tab " + type);
	}

	static ListView listIn(View view) {
		// isShown needs the view and all its ancestors visible, so hidden lists are passed over.
		// The search is depth first in child order and gives null when nothing matches.
		if (view instanceof ListView && view.isShown()) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = listIn(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A tap on a row, as the list reports it. */
	static void tap(ListView list, int position) {
		// The row view is built fresh, with no recycled view, and the position doubles as the id.
		// idle then runs whatever the click posted.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}
}
