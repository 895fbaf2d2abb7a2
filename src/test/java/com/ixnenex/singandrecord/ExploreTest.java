package com.ixnenex.singandrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import unnamed.AppData;
import unnamed.ExploreFragment;
import unnamed.SharedRecord;
import unnamed.SongPlayerFragment;
import unnamed.SymbolTable;
import unnamed.UserInfo;

public class ExploreTest extends SharedSongTestBase {

	/** The Explore tab's page now shown (POPULAR, SEARCH or NEW), after tapping its title. */
	static Fragment explorePage(MainActivity activity, String title) {
		// Tapping the title changes the pager's current item, which the next lines read.
		clickText(activity.findViewById(R.id.explore_indicator), title);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.explore_pager);
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
	}

	static ListView listIn(Fragment page) {
		View list = page.getView().findViewById(android.R.id.list);
		// Falls back to the first ListView under the page when there is no android.R.id.list.
		return list != null ? (ListView) list : (ListView) find(page.getView(), ListView.class);
	}

	static void searchFor(Fragment page, String query) {
		EditText edit = (EditText) page.getView().findViewById(R.id.edit_text_search);
		edit.setText(query);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void newSongsComeOnRefreshAndSearchFindsOneThatOpensItsPlayer() throws Exception {
		final MainActivity activity = start(false);
		UserInfo ann = signUp("Ann");
		final String title = unique("Morning Light ");
		upload(ann, title, "s1001", 2);
		clickText(activity.getWindow().getDecorView(), "Explore");

		final Fragment news = explorePage(activity, "NEW");
		pullToRefresh((PullToRefreshListView) find(news.getView(), PullToRefreshListView.class));
		waitFor("the new song at the top", shows(listIn(news), title));
		// A row's first five texts are the singer, " sang ...", the title, the views and the
		// likes, so index 1 is only checked for its start.
		List<String> row = texts(listIn(news)).subList(0, 5);
		assertEquals(Arrays.asList("Ann", title, "0 view", "0 like"), Arrays.asList(row.get(0), row.get(2), row.get(3), row.get(4)));
		assertTrue(row.get(1).startsWith(" sang "));

		final Fragment search = explorePage(activity, "SEARCH");
		// Only the unique suffix is searched, so this song is the one match and the count below is
		// exactly 1.
		searchFor(search, title.substring("Morning Light ".length()));
		waitFor("the search result", new Callable<Boolean>() {
			public Boolean call() {
				return listIn(search).getCount() == 1;
			}
		});
		ListView list = listIn(search);
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		assertTrue(activity.getCurrentFrag() instanceof SongPlayerFragment);
		assertEquals(title, ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
	}

	/**
	 * Pages of 20: a full page ends in the next-page row, which a scroll to the end fills with the next page; a
	 * network error turns it into a retry row that a tap retries; the short last page ends the list.
	 */
	@Test
	public void aFullPageOf20MeansMoreAndAFailedPageCanBeRetried() throws Exception {
		final MainActivity activity = start(false);
		UserInfo bob = signUp("Bob");
		String word = unique("p");
		// 21 songs make one full page of 20 and a second page holding the last one.
		for (int i = 0; i < 21; i++) upload(bob, word + " " + i, "s2001", 2);
		clickText(activity.getWindow().getDecorView(), "Explore");
		final Fragment search = explorePage(activity, "SEARCH");
		final ListView list = listIn(search);
		searchFor(search, word);
		waitFor("the first page", new Callable<Boolean>() {
			public Boolean call() {
				// 21 rows means 20 songs plus the next-page row.
				return list.getCount() == 21;
			}
		});
		// The next-page row holds no item, which tells it apart from a song row.
		assertNull(list.getItemAtPosition(20));
		list.setSelection(20);
		idle();
		assertTrue(texts(list).contains(activity.getString(R.string.loading)));

		failNextPage(search, list);
		assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		// The retry row is the last child and sits at position 20.
		list.performItemClick(list.getChildAt(list.getChildCount() - 1), 20, 20);
		waitFor("the second page", new Callable<Boolean>() {
			public Boolean call() {
				// Still 21 rows: 20 songs plus the 1 from the short second page, with no next-page
				// row after it.
				return list.getCount() == 21 && list.getItemAtPosition(20) != null;
			}
		});
		// The second page's only song is the first one uploaded (" 0"), so the list runs newest
		// first.
		assertEquals(word + " 0", texts(list.getChildAt(list.getChildCount() - 1)).get(2));
	}

	/** A scroll to the end of the list, whose next page meets a closed port instead of the server: the retry row. */
	static void failNextPage(Fragment page, ListView list) throws Exception {
		String port = System.getProperty("http.proxyPort");
		// A port opened and then closed has no listener, so the proxy connection is refused at
		// once rather than timing out.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		try {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
			((AbsListView.OnScrollListener) page).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			waitFor("the retry row", shows(list, list.getContext().getString(R.string.retry)));
		} finally {
			// Restored in finally, so that even after a timeout the downloads that follow, and
			// later tests, still reach the server.
			System.setProperty("http.proxyPort", port);
		}
	}

	/** The first page is back (the rows before the next-page row given): it shows the next-page row and pages on. */
	static void pagesOnFrom(Fragment page, final ListView list, final int nextRow) throws Exception {
		waitForDownloads();
		// The item at nextRow is null, so the next-page row is back in place of the retry row.
		assertNull(list.getItemAtPosition(nextRow));
		list.setSelection(nextRow);
		idle();
		assertFalse(texts(list).contains(list.getContext().getString(R.string.retry)));
		assertTrue(texts(list).contains(list.getContext().getString(R.string.loading)));
		((AbsListView.OnScrollListener) page).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("the second page", new Callable<Boolean>() {
			public Boolean call() {
				return list.getItemAtPosition(nextRow) != null;
			}
		});
	}

	/**
	 * A pull-to-refresh list of pages of 20 (its header, then the rows): a next page fails, then a pull brings the
	 * first page again, which pages on.
	 */
	static void refreshAfterAFailedPage(Fragment page) throws Exception {
		PullToRefreshListView view = (PullToRefreshListView) find(page.getView(), PullToRefreshListView.class);
		ListView list = listIn(page);
		pullToRefresh(view);
		waitForDownloads();
		// 21 rather than 20, because the pull-to-refresh header takes position 0 and shifts every
		// row down by one.
		list.setSelection(21);
		idle();
		failNextPage(page, list);
		pullToRefresh(view);
		pagesOnFrom(page, list, 21);
	}

	/** A failed next page leaves no retry row behind once a new search or a pull brings the first page again. */
	@Test
	public void aFirstPageAfterAFailedNextPageDropsTheRetryRowAndPagesOn() throws Exception {
		final MainActivity activity = start(false);
		UserInfo bob = signUp("Bob");
		String word = unique("r");
		for (int i = 0; i < 21; i++) upload(bob, word + " " + i, "s2001", 2);
		clickText(activity.getWindow().getDecorView(), "Explore");
		Fragment search = explorePage(activity, "SEARCH");
		ListView list = listIn(search);
		searchFor(search, word);
		waitForDownloads();
		list.setSelection(20);
		idle();
		failNextPage(search, list);
		// Searching the same word again brings back the first page, which has to replace the retry
		// row.
		searchFor(search, word);
		pagesOnFrom(search, list, 20);

		refreshAfterAFailedPage(explorePage(activity, "NEW"));
	}

	/** The system recreates the app on the Explore tab: the popular page comes back as the popular page. */
	@Test
	public void thePopularPageStaysPopularWhenTheSystemRecreatesTheApp() throws Exception {
		MainActivity activity = start(false);
		UserInfo ann = signUp("Ann");
		String top = unique("Top ");
		String id = upload(ann, top, "s1001", 2);
		// 20 counted plays put this song first on the popular page, ahead of the newer one
		// uploaded next.
		for (int i = 0; i < 20; i++) get(String.format(AppData.getSignal().increaseNumOfPlaysApi, id, ann.id, "Ann"));
		upload(ann, unique("New "), "s1001", 2);
		clickText(activity.getWindow().getDecorView(), "Explore");
		controller.recreate();
		waitForDownloads();
		for (Fragment tab : controller.get().getCurrentFrag().getChildFragmentManager().getFragments()) {
			if (tab instanceof ExploreFragment) {
				// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
				// this finds the restored popular page at position 0, not a new one.
				Fragment popular = tab.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.explore_pager + ":0");
				// Index 2 is the title, as in the row layout above.
				assertEquals(top, texts(listIn(popular)).get(2));
				return;
			}
		}
		throw new AssertionError("no Explore tab");
	}

	static JSONObject record(String id, String title) throws Exception {
		return new JSONObject().put("ID", id).put("Title", title).put("Artist", "Lena Sample").put("NumOfPlays", 3)
				.put("NumOfLikes", 2).put("NumOfDislikes", 1).put("ShareType", 1).put("Type", 1).put("MappingID", "s1002")
				.put("RecordVolume", 0.5).put("UserID", "00000000-0000-0000-0000-00000000000a").put("UserName", "Ann")
				.put("UserThumbUrl", "http://api.example/avatars/a.png").put("SongThumbUrl", "http://api.example/images/s.png")
				.put("RecordFilePath", "http://api.example/records/x.m4a").put("CreatedDate", "2024-03-05T10:20:30")
				.put("ActionName", "liked");
	}

	/**
	 * Shared songs are sung by their singer ("sang"); activities keep the action the server names and leave the
	 * actor to the page showing them; a refused reply gives nothing, and a bad item ends the list.
	 */
	@Test
	public void sharedSongsAndActivitiesAreReadUpToTheFirstBadItem() throws Exception {
		// The second record's id is not a valid id, so reading stops there, and the valid third
		// record is never reached.
		String id = "00000000-0000-0000-0000-000000000001";
		String reply = new JSONObject().put("Result", true).put("Content", new JSONArray().put(record(id, "Paper Boats"))
				.put(record("not an id", "Lost")).put(record(id, "Never read"))).toString();

		Vector<SharedRecord> songs = SymbolTable.RecordStore.parseSharedSongs(reply);
		assertEquals(1, songs.size());
		SharedRecord song = songs.firstElement();
		// For shared songs the actor is the singer (userName) and the action is always "sang",
		// whatever ActionName says.
		assertEquals(Arrays.asList(id, "Paper Boats", "Ann", "Ann", "http://api.example/avatars/a.png", "sang", "s1002"),
				Arrays.asList(song.id.toString(), song.title, song.userName, song.actorName, song.actorThumbUrl, song.actionName, song.mappingId));
		assertEquals(Arrays.asList(3, 2, 1, 1, 1), Arrays.asList(song.numOfPlays, song.numOfLikes, song.numOfDislikes, song.shareType, song.type));
		// CreatedDate is read in the default zone with no shift, so it equals the same wall time
		// parsed here.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 10:20:30"), song.createdDate);

		Vector<SharedRecord> activities = SymbolTable.RecordStore.parseActivities(reply);
		assertEquals(1, activities.size());
		assertEquals("liked", activities.firstElement().actionName);
		// Activities keep "liked" but leave actorName null.
		assertNull(activities.firstElement().actorName);

		String refused = new JSONObject().put("Result", false).put("Message", "No such user").toString();
		assertTrue(SymbolTable.RecordStore.parseSharedSongs(refused).isEmpty());
		assertTrue(SymbolTable.RecordStore.parseActivities(refused).isEmpty());
	}
}
