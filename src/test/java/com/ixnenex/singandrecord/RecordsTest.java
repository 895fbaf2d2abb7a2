/*
 * Robolectric tests drive MainActivity from a finished recording through the finish screen's
 * preview, music-volume dialog, save and discard paths and the Records tab, then check the record
 * store directly. Each test begins with startInTabs, which empties the shared players list and
 * installs ShadowMediaPlayer hooks so every created player is collected and any source reports a
 * two-second length; waitForPlaying then scans that list for a playing player on a given source.
 * finishRecording writes a silent WAV and replays the karaoke activity's result through the
 * controller, so it needs the controller that startInTabs returns. Some helpers are also called
 * from other test classes, such as SettingsTest.
 */
package com.ixnenex.singandrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import unnamed.AppData;
import unnamed.Constants;
import unnamed.FinishSingFragment;
import unnamed.MainTabsFragment;
import unnamed.MyRecordsFragment;
import unnamed.PreSingFragment;
import unnamed.ShareSongFragment;
import unnamed.SongInfo;
import unnamed.SongListManager;
import unnamed.SymbolTable.RecordStore;
import unnamed.YoutubeAudioFragment;

/** Jobs 12 and 14: finish a recording (preview, music volume, save, discard) and My records. */
public class RecordsTest extends AppTestBase {

	@Test
	public void aRecordingIsPreviewedWithTheMusicItsVolumeSetAndSavedToMyRecords() throws Exception {
		ActivityController<MainActivity> controller = startInTabs();
		final MainActivity activity = controller.get();
		// The returned path is the temporary WAV under the song's Temp folder, which later asserts
		// check for deletion or survival.
		String wav = finishRecording(controller, song("s1001", "Morning Light", "The Placeholders"));
		assertTrue(activity.getCurrentFrag() instanceof FinishSingFragment);
		assertTrue(screen(activity).contains("Morning Light"));

		// Preview is expected to start two players, one on the temporary WAV and one on the
		// signal's data URL plus the song id and ".m4a"; the music starts at full volume 1.
		activity.findViewById(R.id.button_preview).performClick();
		waitForPlaying(wav);
		MediaPlayer music = waitForPlaying(AppData.getSignal().dataUrl + "/s1001.m4a");
		assertEquals(1f, shadowOf(music).getLeftVolume(), 0);

		activity.findViewById(R.id.button_adjust_volume).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar volume = (SeekBar) dialog.findViewById(R.id.seek_bar_volume);
		// Half of the seek bar's maximum is expected to give a music volume of 0.5, shown as the
		// text "0.5" and applied to the music player found playing afterwards.
		volume.setProgress(volume.getMax() / 2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("0.5", ((TextView) activity.findViewById(R.id.tv_music_volume)).getText().toString());
		music = waitForPlaying(AppData.getSignal().dataUrl + "/s1001.m4a");
		assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0);

		// Saving is checked only after the "saved" toast appears, because the conversion is waited
		// for rather than assumed to finish synchronously.
		activity.findViewById(R.id.button_save).performClick();
		waitForToast(activity.getString(R.string.saved));
		SongInfo record = RecordStore.loadRecords().get(0);
		assertEquals(Constants.FOLDER_RECORDS + "/s1001/record.m4a", record.recordPath);
		assertEquals(0.5f, record.volume, 0);
		// The WAV holds one second of audio, so the expected 2 agrees with the 2000 ms that every
		// shadowed player reports rather than with the file's own length.
		assertEquals(2, record.recordDuration);
		// Robolectric has no AAC encoder: the conversion's own fallback keeps the voice under the .m4a name.
		assertTrue(new File(record.recordPath).length() > 44);
		// After a save the temporary WAV must be gone, so only the record file remains.
		assertFalse(new File(wav).exists());

		activity.onBackPressed(); // saved: no question
		idle();
		assertTrue(activity.getCurrentFrag() instanceof MainTabsFragment);
		assertEquals(Arrays.asList("Morning Light"), rowTitles(myRecordsList(activity)));
	}

	@Test
	public void playingAgainAfterTheVoiceEndedPlaysTheMusicAgain() throws Exception {
		ActivityController<MainActivity> controller = startInTabs();
		MainActivity activity = controller.get();
		String wav = finishRecording(controller, song("s1001", "Morning Light", "The Placeholders"));
		activity.findViewById(R.id.button_preview).performClick();
		MediaPlayer voice = waitForPlaying(wav);
		MediaPlayer music = waitForPlaying(AppData.getSignal().dataUrl + "/s1001.m4a");
		// Idling three seconds of the main looper runs past the two-second length every source
		// reports, so the voice player has completed and stopped.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse(voice.isPlaying());

		// The pause button acts as play again here; both players restart and the music is expected
		// back near its start, under 1000 ms.
		activity.findViewById(R.id.button_audio_pause).performClick();
		assertTrue(voice.isPlaying());
		assertTrue(music.isPlaying());
		assertTrue(music.getCurrentPosition() < 1000);
	}

	@Test
	public void whenTheVideoIsGoneThePreviewPlaysTheVoiceWithoutIt() throws Exception {
		ActivityController<MainActivity> controller = startInTabs();
		MainActivity activity = controller.get();
		// An empty artist, and the song gets a YouTube id so the finish screen uses the video
		// player instead of the music file.
		SongInfo song = song("s1002", "Paper Boats", "");
		song.youtubeId = "stubVideo01";
		String wav = finishRecording(controller, song);
		activity.findViewById(R.id.button_preview).performClick();
		idle();
		// what the video player asks for when the video was deleted
		((FinishSingFragment) activity.getCurrentFrag()).changeToYoutubePlayer(true);
		// The second tap, after the switch away from the video, must still play the voice on its
		// own.
		activity.findViewById(R.id.button_preview).performClick();
		waitForPlaying(wav);
	}

	@Test
	public void aRecordingWhoseConversionFailsIsNotSavedAsDone() throws Exception {
		ActivityController<MainActivity> controller = startInTabs();
		MainActivity activity = controller.get();
		String wav = finishRecording(controller, song("s1001", "Morning Light", "The Placeholders"));
		new File(wav).delete(); // the storage lost the voice: nothing to convert
		activity.findViewById(R.id.button_save).performClick();
		waitForToast(activity.getString(R.string.error_occurred));
		// A failed conversion shows the error toast and leaves the store without any record.
		assertEquals(0, RecordStore.loadRecords().size());
	}

	@Test
	public void leavingAnUnsavedRecordingAsksFirstThenDeletesIt() throws Exception {
		ActivityController<MainActivity> controller = startInTabs();
		MainActivity activity = controller.get();
		String wav = finishRecording(controller, song("s1001", "Morning Light", "The Placeholders"));

		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // No
		idle();
		// Answering No keeps the finish screen and the temporary WAV untouched.
		assertTrue(activity.getCurrentFrag() instanceof FinishSingFragment);
		assertTrue(new File(wav).exists());

		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Yes
		idle();
		assertTrue(activity.getCurrentFrag() instanceof MainTabsFragment);
		// Answering Yes leaves for the tabs, deletes the WAV and saves nothing.
		assertFalse(new File(wav).exists());
		assertEquals(0, RecordStore.loadRecords().size());
	}

	@Test
	public void myRecordsPlaysBackOffersItsMenuAndRemovesARecord() throws Exception {
		ActivityController<MainActivity> controller = startInTabs();
		MainActivity activity = controller.get();
		// saveRecording ends back on the tabs, so the list read next already contains the saved
		// record.
		saveRecording(controller, song("s1003", "Open Road", "Miles Tester"));
		String path = RecordStore.loadRecords().get(0).recordPath;
		ListView list = myRecordsList(activity);
		assertEquals(Arrays.asList("Open Road"), rowTitles(list));

		// A tap on a saved row reopens the finish screen and plays both the saved record file and
		// the song's music.
		SongBookTest.tap(list, 0);
		assertTrue(activity.getCurrentFrag() instanceof FinishSingFragment);
		waitForPlaying(path);
		waitForPlaying(AppData.getSignal().dataUrl + "/s1003.m4a");
		activity.onBackPressed();
		idle();
		assertTrue(activity.getCurrentFrag() instanceof MainTabsFragment);

		// rowMenu always acts on the first row, which is the only record here.
		rowMenu(list, R.id.menu_item_add_to_sing_later);
		assertEquals("Open Road", SongListManager.getSongList(Constants.SongListType.Later).get(0).title);
		rowMenu(list, R.id.menu_item_sing_now);
		assertTrue(activity.getCurrentFrag() instanceof PreSingFragment);
		activity.onBackPressed();
		rowMenu(list, R.id.menu_item_share);
		assertTrue(activity.getCurrentFrag() instanceof ShareSongFragment);
		activity.onBackPressed();
		idle();

		// Remove asks first; after the positive answer the list is empty, the empty text shows and
		// the record file is deleted.
		rowMenu(list, R.id.menu_item_remove);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(screen(activity).contains(activity.getString(R.string.no_song_found)));
		assertFalse(new File(path).exists());
	}

	@Test
	public void theRecordStoreKeepsNewestFirstAndChangesOnlyTheRecordItIsGiven() throws Exception {
		// The activity is started only so the app's folders and data are set up; the store is then
		// called directly.
		startInTabs();
		// Every record uses the same song id "s1001" and differs only by recordID; r1 has no
		// sharing id, r2 is shared with type 0 and r3 has a sharing id but type 1.
		SongInfo first = record("r1", "One", null, 0);
		SongInfo second = record("r2", "Two", "shared-2", 0);
		record("r3", "Three", "shared-3", 1);
		// Saved in the order r1, r2, r3, they load as Three, Two, One, so the newest comes first.
		assertEquals(Arrays.asList("Three", "Two", "One"), titles(RecordStore.loadRecords()));
		// Only r2 is listed as shared: r1 lacks a sharing id and r3 has share type 1.
		assertEquals(Arrays.asList("Two"), titles(RecordStore.loadSharedRecords()));

		first.sharingId = "shared-1";
		assertTrue(RecordStore.updateSharingId(first));
		second.volume = 0.25f;
		assertTrue(RecordStore.updateVolume(second));
		// Once r1 gets a sharing id it joins the shared list, still newest first.
		assertEquals(Arrays.asList("Two", "One"), titles(RecordStore.loadSharedRecords()));
		// Index 1 is Two in the newest-first order; One at index 2 keeps the volume of 1 it was
		// saved with, so updateVolume touched only the record it was given.
		assertEquals(0.25f, RecordStore.loadRecords().get(1).volume, 0);
		assertEquals(1f, RecordStore.loadRecords().get(2).volume, 0);

		assertTrue(RecordStore.deleteRecord(second));
		// A second delete of the same record returns false because it is no longer stored.
		assertFalse(RecordStore.deleteRecord(second));
		assertFalse(new File(second.recordPath).exists());
		// Deleting r2 removes only its own file; r1's file is still there.
		assertTrue(new File(first.recordPath).exists());
		assertEquals(Arrays.asList("Three", "One"), titles(RecordStore.loadRecords()));
	}

	/** A recording over a YouTube video, previewed: the video's page plays in the finish screen's web player. */
	static WebView previewOverVideo(ActivityController<MainActivity> controller) throws Exception {
		SongInfo song = song("s1002", "Paper Boats", "Lena Sample");
		song.youtubeId = "stubVideo01";
		finishRecording(controller, song);
		controller.get().findViewById(R.id.button_preview).performClick();
		idle();
		// The preview's web player is the mWebView inside the finish screen.
		return (WebView) controller.get().findViewById(R.id.mWebView);
	}

	/** A message of the page's script to the app (alert with JSON). */
	static void alert(WebView page, String json) {
		// The page's alert is fed straight to the WebChromeClient with the last loaded URL as
		// origin; the JsResult's receiver does nothing, and idle lets the app handle the message.
		shadowOf(page).getWebChromeClient().onJsAlert(page, shadowOf(page).getLastLoadedUrl(), json, new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) {
			}
		}));
		idle();
	}

	@Test
	public void aVideoThatStartsWhileAnotherScreenIsOpenStaysPaused() throws Exception {
		ActivityController<MainActivity> controller = startInTabs();
		MainActivity activity = controller.get();
		WebView page = previewOverVideo(controller);
		// Opening the share screen puts another screen in front while the video page is still
		// alive.
		activity.findViewById(R.id.button_share).performClick();
		idle();
		assertTrue(activity.getCurrentFrag() instanceof ShareSongFragment);

		// A "playing" report arriving while the share screen is open must be answered by loading
		// the pauseVideo script into the page.
		alert(page, "{\"action\":\"onPlayerStateChange\",\"result\":\"playing\",\"time\":0}");
		assertEquals("javascript:pauseVideo()", shadowOf(page).getLastLoadedUrl());
	}

	/** The fallback player after the video's page reports an error: when its own page fails, its controls show the connection error. */
	@Test
	public void theFallbackPlayersControlsShowAConnectionError() throws Exception {
		ActivityController<MainActivity> controller = startInTabs();
		MainActivity activity = controller.get();
		// An onPlayerError message makes the finish screen swap in YoutubeAudioFragment as a child
		// in layout_youtube_player.
		alert(previewOverVideo(controller), "{\"action\":\"onPlayerError\",\"result\":\"\"}");
		YoutubeAudioFragment player = (YoutubeAudioFragment) activity.getCurrentFrag().getChildFragmentManager().findFragmentById(R.id.layout_youtube_player);
		WebView page = (WebView) player.getView().findViewById(R.id.mWebView);
		// The fallback player's own page is told its load failed with a refused connection.
		shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", shadowOf(page).getLastLoadedUrl());
		idle();

		// A switch to landscape is applied as a configuration change; afterwards the player's
		// controls must still be showing with the connection error text.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		idle();
		assertTrue(player.controller.isShowing());
		assertTrue(texts(player.getView()).contains(activity.getString(R.string.connection_error)));
	}

	/**
	 * Writes a one-second WAV at FOLDER_RECORDS/<id>.m4a and saves the record, returning the song
	 * object so callers can change and pass it back to the store.
	 */
	private static SongInfo record(String id, String title, String sharingId, int shareType) throws Exception {
		SongInfo song = song("s1001", title, "");
		song.recordID = id;
		song.recordPath = Constants.FOLDER_RECORDS + "/" + id + ".m4a";
		song.sharingId = sharingId;
		song.shareType = shareType;
		writeWav(song.recordPath);
		RecordStore.saveRecord(song);
		return song;
	}

	private static List<String> titles(Vector<SongInfo> songs) {
		List<String> res = new ArrayList<String>();
		for (SongInfo s : songs) res.add(s.title);
		return res;
	}

	// ---- helpers shared with ShareTest ----

	private static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/**
	 * A later run with no one signed in, kept under its controller so that the result of the singing activity can
	 * come back as it does on a device. The device's media player plays any source for two seconds.
	 */
	static ActivityController<MainActivity> startInTabs() throws Exception {
		// Emptying the list first keeps players from an earlier test from matching a source in
		// waitForPlaying.
		players.clear();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every data source gets a duration of 2000 ms and no preparation delay.
				return new ShadowMediaPlayer.MediaInfo(2000, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		// The first-time setting is marked done so the start counts as a later run and lands on
		// the tabs instead of the first-run screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("AppPref", 0).edit().putBoolean("first_time_setting", false).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup takes the activity through create, start and resume.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitForDownloads();
		return controller;
	}

	static SongInfo song(String myID, String title, String artist) {
		SongInfo song = new SongInfo();
		song.myID = myID;
		song.title = title;
		song.artist = artist;
		return song;
	}

	/**
	 * What SingKaraokeActivity leaves after "sing & record": the voice in Temp/tmp.wav, the song as the current
	 * one, RESULT_OK; MainActivity then opens the finish screen when it resumes. Returns the WAV's path.
	 */
	static String finishRecording(ActivityController<MainActivity> controller, SongInfo song) throws Exception {
		// The WAV is placed at FOLDER_RECORDS/<song id>/Temp/tmp.wav, the same folder in which a
		// save is expected to leave record.m4a.
		String wav = Constants.FOLDER_RECORDS + "/" + song.getID() + "/Temp/tmp.wav";
		writeWav(wav);
		controller.get().currentSong = song;
		// The result is delivered while the activity is paused and followed by a resume, the order
		// a device uses when the karaoke activity returns; the finish screen opens on that resume.
		controller.pause();
		controller.get().onActivityResult(1, Activity.RESULT_OK, null);
		controller.resume();
		idle();
		return wav;
	}

	/**
	 * Runs the whole save path and goes back, which needs no confirmation once saved, so the
	 * caller is left on the tabs.
	 */
	static void saveRecording(ActivityController<MainActivity> controller, SongInfo song) throws Exception {
		finishRecording(controller, song);
		controller.get().findViewById(R.id.button_save).performClick();
		waitForToast(controller.get().getString(R.string.saved));
		controller.get().onBackPressed();
		idle();
	}

	/** A second of silence as AudioRecorder writes it: the 44-byte header, then 16-bit mono PCM. */
	static void writeWav(String path) throws Exception {
		// 44100 samples of 2 bytes each, 88200 bytes, make one second of 16-bit mono audio at
		// 44100 Hz.
		writeWav(path, 44100 * 2);
	}

	static void writeWav(String path, int length) throws Exception {
		// The buffer starts zeroed, so the data part is silence; RIFF fields are little-endian.
		ByteBuffer wav = ByteBuffer.allocate(44 + length).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size 36 + length is the file size 44 + length minus the 8 bytes of the "RIFF"
		// tag and the size field itself.
		wav.put("RIFF".getBytes()).putInt(36 + length).put("WAVE".getBytes());
		// The fmt chunk: size 16, format 1 for PCM, 1 channel, 44100 Hz, byte rate 88200 (44100 ×
		// 1 channel × 2 bytes), block align 2, 16 bits per sample.
		wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200)
				.putShort((short) 2).putShort((short) 16);
		wav.put("data".getBytes()).putInt(length);
		// Creates the Temp folder and any parent folder missing on a fresh run.
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		out.write(wav.array());
		out.close();
	}

	static MediaPlayer waitForPlaying(final String source) throws Exception {
		// A one-element array lets the anonymous Callable hand its match back; if several players
		// match, the last one in the list wins.
		final MediaPlayer[] found = new MediaPlayer[1];
		waitFor(source + " playing", new Callable<Boolean>() {
			public Boolean call() {
				for (MediaPlayer player : players) {
					// The string is turned into a DataSource so that it compares with what the
					// shadow recorded from setDataSource.
					if (DataSource.toDataSource(source).equals(shadowOf(player).getDataSource()) && player.isPlaying()) found[0] = player;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	static void waitForToast(final String text) throws Exception {
		waitFor("the toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast is compared, so an earlier matching toast that a later one
				// replaced does not count.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The Records tab (signed out). */
	static ListView myRecordsList(MainActivity activity) {
		ListView list = SongBookTest.listIn(SongBookTest.tab(activity, MyRecordsFragment.class).getView());
		assertNotNull(list);
		return list;
	}

	static List<String> rowTitles(ListView list) {
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter with no convertView, so titles are read
			// without laying the list out.
			res.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_title)).getText().toString());
		}
		return res;
	}

	/** The first row's action button, then an item of the menu it pops up. */
	static void rowMenu(ListView list, int itemId) {
		list.getAdapter().getView(0, null, list).findViewById(R.id.img_action).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The listener is called directly with the item looked up by id, because the shadowed
		// popup is never shown to be clicked.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
		idle();
	}
}
