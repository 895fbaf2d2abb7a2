/*
 * Robolectric tests for the Search tab and for the JSON parsers behind it. search opens the tab
 * through the indicator, types a query, sends Enter and waits until no LoadingView remains in the
 * fragment's view; the tests then read the list as text through titles and rows, which build each
 * row from the adapter. Section headers, "Show more" rows and separators share one list with the
 * songs, so positions are looked up by title instead of counted. The parser test calls the record
 * and YouTube parsers directly on literal JSON.
 */
package com.ixnenex.singandrecord;

import static com.ixnenex.singandrecord.SongBookTest.listIn;
import static com.ixnenex.singandrecord.SongBookTest.startInTabs;
import static com.ixnenex.singandrecord.SongBookTest.tab;
import static com.ixnenex.singandrecord.SongBookTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import static org.junit.Assert.assertFalse;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppData;
import unnamed.Constants;
import unnamed.Pair;
import unnamed.SymbolTable;
import unnamed.YoutubeParserHolder;
import unnamed.PreSingFragment;
import unnamed.SearchFragment;
import unnamed.SongInfo;
import unnamed.SongListManager;

public class SearchTest extends AppTestBase {

	@Test
	public void aSearchShowsSongsAndVideosThatCanBeKeptForLaterAndSung() throws Exception {
		MainActivity activity = startInTabs(this);
		View view = search(activity, "stone");
		ListView list = listIn(view);
		// The catalogue results come under "Recommends" and the videos under "From Youtube"; the
		// same title can appear in both.
		assertEquals(Arrays.asList("Recommends", "Open Road", "Static Hearts (Karaoke Version)", "From Youtube",
				"Static Hearts (Karaoke Version)"), rows(list));
		// lastIndexOf picks the occurrence in the "From Youtube" section, the video.
		int video = titles(list).lastIndexOf("Static Hearts (Karaoke Version)");
		// The video's duration is shown as minutes and seconds, "00:13".
		assertEquals("00:13", ((TextView) list.getAdapter().getView(video, null, list).findViewById(R.id.tv_duration)).getText().toString());

		list.getAdapter().getView(positionOf(list, "Open Road"), null, list).findViewById(R.id.img_action).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// A search result's menu holds a single item, add to Sing later.
		assertEquals(1, menu.getMenu().size());
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_item_add_to_sing_later));
		idle();
		assertEquals("Added to Sing later", ShadowToast.getTextOfLatestToast());
		assertEquals("Open Road", SongListManager.getSongList(Constants.SongListType.Later).get(0).title);

		tap(list, video);
		assertTrue(activity.getCurrentFrag() instanceof PreSingFragment);
		activity.findViewById(R.id.button_sing_and_record).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(YoutubeSingKaraokeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("stubVideo02", ((SongInfo) started.getSerializableExtra("song_info")).youtubeId);
		// The started intent carries the tapped video's id in song_info and true for
		// sing_type_info.
		assertTrue(started.getBooleanExtra("sing_type_info", false));
	}

	@Test
	public void eachSectionShowsThreeRowsAndShowMoreListsAllUntilBack() throws Exception {
		MainActivity activity = startInTabs(this);
		ListView list = listIn(search(activity, "e"));
		// Each section shows at most three songs followed by "Show more"; the YouTube section has
		// only two matches here, so no "Show more" follows it.
		assertEquals(Arrays.asList("Recommends", "Morning Light", "Paper Boats (Karaoke Version)", "Open Road", "Show more",
				"From Youtube", "Paper Boats (Karaoke Version)", "Static Hearts (Karaoke Version)"), rows(list));

		tap(list, positionOf(list, "Show more"));
		assertEquals("Songs", title(activity));
		ListView all = listIn(tab(activity, SearchFragment.class).getView());
		// The full list holds all six catalogue matches for "e".
		assertEquals(6, all.getAdapter().getCount());
		tap(all, positionOf(all, "Lanterns"));
		assertEquals("Lanterns", title(activity));

		activity.onBackPressed();
		idle();
		assertEquals("Songs", title(activity));
		activity.onBackPressed();
		idle();
		assertEquals("Search", title(activity));
		// Two backs return to the very same ListView object, so the first result list was kept
		// rather than rebuilt.
		assertEquals(list, listIn(tab(activity, SearchFragment.class).getView()));
	}

	@Test
	public void aSearchWithNoResultSaysSoUntilTheNextSearch() throws Exception {
		MainActivity activity = startInTabs(this);
		View view = search(activity, "qqqzz");
		assertTrue(texts(view).contains("No song found"));
		view = search(activity, "lanterns");
		assertFalse(texts(view).contains("No song found"));
		assertEquals(Arrays.asList("Recommends", "Lanterns"), rows(listIn(view)));
	}

	@Test
	public void aNetworkErrorInTheYoutubeSearchOffersARetry() throws Exception {
		MainActivity activity = startInTabs(this);
		String url = AppData.getSignal().youtubeSearchApiUrl;
		// A changed path makes the YouTube search fail; the finally block restores the URL even if
		// search throws, so later tests see the real one.
		AppData.getSignal().youtubeSearchApiUrl = url.replace("/youtube/v3/", "/missing/");
		final View view;
		try {
			view = search(activity, "river");
		} finally {
			AppData.getSignal().youtubeSearchApiUrl = url;
		}
		assertEquals("Network error. Please check your connection.", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(view).contains("Tap to retry"));
		// The retry overlay reacts to a touch down, not to a click.
		touch(view, "Tap to retry");
		waitFor("the search to run again", new Callable<Boolean>() {
			public Boolean call() {
				return busyGone(view);
			}
		});
		// After the retry ends the retry text is gone and the results for "river" are listed.
		assertFalse(texts(view).contains("Tap to retry"));
		assertEquals(Arrays.asList("Recommends", "Quiet River"), rows(listIn(view)));
	}

	@Test
	public void theParsersReadCatalogueAndYoutubeReplies() throws Exception {
		Vector<SongInfo> songs = SymbolTable.RecordStore.parseRecords("{\"Result\":true,\"Content\":["
				+ "{\"MyID\":\"a%2F1\",\"Artist\":\"A\",\"Title\":\"T\",\"Duration\":75,\"ThumbUrl\":\"u\",\"YoutubeId\":null,\"YoutubeTitle\":\"\",\"ThumbUrlYoutube\":\"\"},"
				+ "{\"MyID\":\"b\",\"Artist\":\"B\",\"Title\":\"S\",\"Duration\":9,\"ThumbUrl\":\"u\",\"YoutubeId\":\"v1\",\"YoutubeTitle\":\"S (Karaoke)\",\"ThumbUrlYoutube\":\"y\"}]}");
		// The percent-encoded id "a%2F1" comes back decoded as "a/1".
		assertEquals("a/1", songs.get(0).myID);
		assertEquals("T", songs.get(0).title);
		assertEquals(null, songs.get(0).youtubeId);
		// With a YouTube id present, title and thumbnail come from the YouTube fields and getID
		// returns the video id.
		assertEquals("S (Karaoke)", songs.get(1).title);
		assertEquals("y", songs.get(1).thumbUrl);
		assertEquals("v1", songs.get(1).getID());
		// A reply with Result false yields an empty vector rather than null.
		assertEquals(0, SymbolTable.RecordStore.parseRecords("{\"Result\":false,\"Message\":\"No such genre\"}").size());

		String snippet = "\"snippet\":{\"title\":\"X\",\"channelTitle\":\"C\",\"thumbnails\":{\"default\":{\"url\":\"t\"}}}";
		Pair<String, Vector<SongInfo>> page = YoutubeParserHolder.parser.parseSearchResult("{\"items\":["
				+ "{\"id\":{\"videoId\":\"v1\"}," + snippet + "},{\"id\":{\"videoId\":\"v2\"}," + snippet + "}]}");
		// The details reply only names v2, so only the second item is updated and the first keeps
		// the snippet title "X".
		YoutubeParserHolder.parser.populateVideoDetails(page.getValue(), "{\"items\":[{\"id\":\"v2\","
				+ snippet.replace("X", "Long one") + ",\"contentDetails\":{\"duration\":\"PT1H2M5S\"}}]}");
		assertEquals("X", page.getValue().get(0).title);
		assertEquals("Long one", page.getValue().get(1).title);
		// PT1H2M5S is 3600 + 120 + 5 = 3725 seconds.
		assertEquals(3725, page.getValue().get(1).duration);
	}

	static String title(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.layout_header).findViewById(R.id.tv_title)).getText().toString();
	}

	/** A finger put down on the overlay that shows the text. */
	static void touch(View root, String text) {
		((View) find(root, text).getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Only an ACTION_DOWN at (1, 1) is sent, to the text's parent, which holds the touch
		// listener.
		idle();
	}

	static TextView find(View view, String text) {
		// Depth-first with the first match winning; unlike SettingsTest's find it also matches
		// views that are not shown.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Opens the Search tab, types the query and presses Enter; returns the tab's view once the results are in. */
	static View search(MainActivity activity, String query) throws Exception {
		ViewGroup indicator = (ViewGroup) activity.findViewById(R.id.indicator);
		clickText(indicator, "Search");
		// The tab is looked up after the click so the fragment whose view is returned is the one
		// showing the results.
		final SearchFragment fragment = (SearchFragment) tab(activity, SearchFragment.class);
		EditText edit = (EditText) fragment.getView().findViewById(R.id.edit_text_search);
		edit.setText(query);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor("the search to end", new Callable<Boolean>() {
			public Boolean call() {
				return busyGone(fragment.getView());
			}
		});
		return fragment.getView();
	}

	static boolean busyGone(View view) {
		// Any LoadingView left in the tree counts as busy, whether it is visible or not.
		if (view instanceof com.ixnenex.singandrecord.views.LoadingView) return false;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (!busyGone(((ViewGroup) view).getChildAt(i))) return false;
			}
		}
		return true;
	}

	static void clickText(View root, String text) {
		View clickable = find(root, text);
		while (!clickable.hasOnClickListeners()) clickable = (View) clickable.getParent();
		clickable.performClick();
		idle();
	}

	/** The titles of the list's rows (section titles, songs, "Show more"), scrolled through top to bottom. */
	static List<String> rows(ListView list) {
		List<String> res = titles(list);
		// removeAll drops every empty entry, so separators disappear from the list of titles.
		res.removeAll(Arrays.asList(""));
		return res;
	}

	/** The title of each row ("" for a separator). */
	static List<String> titles(ListView list) {
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A row that is itself a TextView, such as a section title, is read directly; other
			// rows use their tv_title, and a row without one gives "".
			TextView tv = (TextView) (row instanceof TextView ? row : row.findViewById(R.id.tv_title));
			res.add(tv == null ? "" : tv.getText().toString());
		}
		return res;
	}

	static int positionOf(ListView list, String title) {
		// Returns -1 when no row has the title.
		return titles(list).indexOf(title);
	}
}
