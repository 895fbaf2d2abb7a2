/*
 * Tests the karaoke sing screens under Robolectric, along with the lyric parsing, WAV merging,
 * audio mixing and highlight-animation helpers those screens use. Each screen test starts
 * MainActivity with both setup flags off and opens a PreSingFragment. It then clicks a button,
 * builds the sing activity from the intent that click queued, and waits until the download layout
 * is hidden. While a song plays, playUntil idles the main looper by the wall time that has passed,
 * so the shadow player's position keeps pace with the real-time timers. Every screen opened is
 * kept in singScreens and destroyed in the @After method.
 */
package com.ixnenex.singandrecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Constants;
import unnamed.FinishSingFragment;
import unnamed.LyricDocument;
import unnamed.PreSingFragment;
import unnamed.SongInfo;
import unnamed.SymbolTable;
import unnamed.Utils;

/**
 * The sing screens (jobs 9-11). The app times the lyrics with java.util.Timer (real time) against the media player's
 * position (Robolectric's clock), so the tests run both clocks together and check that nothing shows before its time.
 */
public class SingTest extends AppTestBase {

	/** The sing screens a test opened; closed after it, as finishing them does in the app. */
	private final List<ActivityController<?>> singScreens = new ArrayList<ActivityController<?>>();

	@Test
	public void singAlongShowsPagesAndWordsInTimeWithPauseRestartAndDone() throws Exception {
		MainActivity main = startMain().get();
		// The 12000 ms becomes the duration the shadow player reports for the downloaded track.
		final SingKaraokeActivity sing = openSing(main, "s1001", "Morning Light", R.id.button_sing_only, 12000);
		sing.findViewById(R.id.button_start).performClick();
		assertTrue(texts(sing.findViewById(R.id.scroll_view)).containsAll(Arrays.asList("Morning Light", "The Placeholders")));

		// Page 1 must not appear before 2500 ms of play, and page 0 must be hidden once it does.
		playUntil("page 1", shown(sing, 1));
		assertFalse(isShown(sing, 0));
		assertTrue(position(sing) >= 2500);
		playUntil("'bright ', the last word of page 1, highlighted", shown(sing, "1_1_3"));
		assertTrue(position(sing) >= 6436);
		for (String word : new String[] {"1_0_0", "1_0_5", "1_1_0", "1_1_2"}) assertTrue(word, isShown(sing, word));

		// The page and word state is captured when the pause dialog opens, so the 700 ms of both
		// clocks that follow can show that the position and the display stay frozen.
		sing.findViewById(R.id.button_pause).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		int paused = position(sing);
		boolean page2 = isShown(sing, 2), word20 = isShown(sing, "2_0_0");
		play(700);
		assertEquals(paused, position(sing));
		assertEquals(page2, isShown(sing, 2));
		assertEquals(word20, isShown(sing, "2_0_0"));
		// After resuming, page 2 must replace page 1, and not before 7000 ms.
		dialog.findViewById(R.id.button_resume).performClick();
		playUntil("page 2", shown(sing, 2));
		assertFalse(isShown(sing, 1));
		assertTrue(position(sing) >= 7000);

		// Restart must rewind: page 0 shows again, later pages and highlights are hidden, and the
		// player is playing from under one second.
		sing.findViewById(R.id.button_pause).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_restart).performClick();
		idle();
		assertTrue(isShown(sing, 0));
		assertFalse(isShown(sing, 2));
		assertFalse(isShown(sing, "1_0_0"));
		assertTrue(player(sing).isPlaying() && position(sing) < 1000);

		// In sing-only mode, Done finishes with RESULT_CANCELED; the record test expects RESULT_OK
		// instead.
		sing.findViewById(R.id.tv_done).performClick();
		assertTrue(sing.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sing).getResultCode());
	}

	@Test
	public void singAndRecordMergesThePartsAndOpensTheFinishScreen() throws Exception {
		ActivityController<MainActivity> controller = startMain();
		MainActivity main = controller.get();
		final SingKaraokeActivity sing = openSing(main, "s2001", "Open Road", R.id.button_sing_and_record, 12000);
		// MainActivity is paused while the sing screen is in front, so the receiveResult and
		// resume further down follow the order in which an activity result arrives.
		controller.pause();
		sing.findViewById(R.id.button_start).performClick();
		play(1500);
		sing.findViewById(R.id.button_pause).performClick();
		// After 1500 ms of recording, tmp.wav must hold more than its 44-byte header.
		File temp = new File(Constants.FOLDER_RECORDS + "/s2001/Temp");
		long first = new File(temp, "tmp.wav").length();
		assertTrue(first > 44);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_resume).performClick();
		play(1000);
		// After a second take, only tmp.wav may remain in Temp. It must have a valid header and
		// more data than after the first take, so the takes were merged into it.
		sing.findViewById(R.id.tv_done).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(sing).getResultCode());
		assertEquals(Arrays.asList("tmp.wav"), Arrays.asList(temp.list()));
		assertValidWav(new File(temp, "tmp.wav"));
		assertTrue(new File(temp, "tmp.wav").length() > first);
		// The result is passed back for the exact intent MainActivity started; after resume,
		// MainActivity must show FinishSingFragment.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		controller.resume();
		idle();
		assertTrue(main.getCurrentFrag() instanceof FinishSingFragment);
	}

	@Test
	public void singOverAYoutubeVideoRecordsTheVoiceUntilTheVideoEnds() throws Exception {
		// The test waits for the screen to finish at the end of the video, with
		// stub.youtube.duration set to 3000. The finally block clears the property so later tests
		// do not see it.
		System.setProperty("stub.youtube.duration", "3000");
		try {
			MainActivity main = startMain().get();
			SongInfo song = new SongInfo();
			song.myID = "s1002";
			song.youtubeId = "stubVideo01";
			song.title = "Paper Boats";
			main.launchFragment(PreSingFragment.newInstance(song));
			idle();
			main.findViewById(R.id.button_sing_and_record).performClick();
			Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
			ActivityController<YoutubeSingKaraokeActivity> controller = Robolectric.buildActivity(YoutubeSingKaraokeActivity.class, intent).setup();
			singScreens.add(controller);
			final YoutubeSingKaraokeActivity sing = controller.get();
			assertTrue(texts(sing.getWindow().getDecorView()).contains("Paper Boats"));
			play(1000);
			// Back opens the pause dialog. Resuming must keep recording until the video's end
			// finishes the screen with RESULT_OK.
			sing.onBackPressed();
			idle();
			ShadowDialog.getLatestDialog().findViewById(R.id.button_resume).performClick();
			playUntil("the end of the video", new Callable<Boolean>() {
				public Boolean call() {
					return sing.isFinishing();
				}
			});
			assertEquals(Activity.RESULT_OK, shadowOf(sing).getResultCode());
			// The Temp folder is keyed by youtubeId, not by myID.
			File temp = new File(Constants.FOLDER_RECORDS + "/stubVideo01/Temp");
			assertEquals(Arrays.asList("tmp.wav"), Arrays.asList(temp.list()));
			assertValidWav(new File(temp, "tmp.wav"));
			assertTrue(new File(temp, "tmp.wav").length() > 44);
		} finally {
			System.clearProperty("stub.youtube.duration");
		}
	}

	@Test
	public void lyricsKeepOnlyPagesWithATitleOrLines() {
		// Of the three pages, the one with neither a title nor lines is dropped. The title page
		// keeps its Style, and the word keeps its trailing space and its start time.
		LyricDocument doc = SymbolTable.Bucket.parseLyrics("{\"Id\":\"x\",\"Pages\":["
				+ page("title_page", "Song", 0, "[]") + "," + page("empty", "", 0, "[]") + "," + page("p1", "", 3000, line(3200, "Hello ")) + "]}");
		assertEquals(2, doc.pages.size());
		assertEquals("title_page", doc.pages.get(0).id);
		assertEquals("Artist", doc.pages.get(0).style);
		assertEquals("Hello ", doc.pages.get(1).lines.get(0).lyricList.get(0).word);
		assertEquals(3200, doc.pages.get(1).lines.get(0).lyricList.get(0).startTime);
		// A page holding only Id and Title makes parseLyrics return null instead of a document.
		assertNull(SymbolTable.Bucket.parseLyrics("{\"Id\":\"x\",\"Pages\":[{\"Id\":\"p\",\"Title\":\"t\"}]}"));
	}

	@Test
	public void mergingRecordedPartsKeepsOneValidHeaderOverTheSummedData() throws Exception {
		File dir = Files.createTempDirectory("wav").toFile();
		// main is the running recording, part is the new take and scratch is a working file; after
		// the merge only main may remain.
		String main = dir + "/tmp.wav", part = dir + "/tmp1.wav", scratch = dir + "/tmp2.wav";
		write(main, wav(1000, (byte) 1));
		write(part, wav(600, (byte) 2));
		SymbolTable.Bucket.mergeWavFiles(main, part, scratch);
		assertEquals(Arrays.asList("tmp.wav"), Arrays.asList(dir.list()));
		byte[] merged = Files.readAllBytes(new File(main).toPath());
		// The 1000 + 600 data bytes sit under one 44-byte header. Byte 44 is the first byte of
		// main (value 1) and byte 1044 is the first byte of part (value 2), so main comes before
		// part.
		assertEquals(44 + 1600, merged.length);
		assertValidWav(new File(main));
		assertEquals(1, merged[44]);
		assertEquals(2, merged[44 + 1000]);

		// With no main file yet, the merge must turn the part into main (44 + 600 bytes) and leave
		// no part file behind.
		new File(main).delete();
		write(part, wav(600, (byte) 2));
		SymbolTable.Bucket.mergeWavFiles(main, part, scratch);
		assertEquals(44 + 600, new File(main).length());
		assertFalse(new File(part).exists());
	}

	@Test
	public void mixingAddsTheVoiceToTheMusicSampleBySample() throws Exception {
		File dir = Files.createTempDirectory("mix").toFile();
		// Each file holds two 16-bit samples, written little-endian at offsets 44 and 46: the
		// music is 1000 and -1000, the voice is 300 and 300.
		byte[] music = wav(4, (byte) 0), voice = wav(4, (byte) 0);
		ByteBuffer.wrap(music).order(ByteOrder.LITTLE_ENDIAN).putShort(44, (short) 1000).putShort(46, (short) -1000);
		ByteBuffer.wrap(voice).order(ByteOrder.LITTLE_ENDIAN).putShort(44, (short) 300).putShort(46, (short) 300);
		write(dir + "/music.wav", music);
		write(dir + "/voice.wav", voice);
		// With 1f as the last argument, the mix must be the plain sum per sample, 1000 + 300 =
		// 1300 and -1000 + 300 = -700, within a delta of 1.
		assertTrue(Utils.mixFiles(dir + "/music.wav", dir + "/voice.wav", dir + "/mixed.wav", 1f));
		ByteBuffer mixed = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "mixed.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1300, mixed.getShort(44), 1);
		assertEquals(-700, mixed.getShort(46), 1);
	}

	@Test
	public void aHighlightShownWholeCollapsesAndExpandsAgainFromItsStart() throws Exception {
		// The word starts with a width of 0, so the expand animation has to grow the width from
		// nothing.
		FrameLayout line = new FrameLayout(RuntimeEnvironment.getApplication());
		TextView word = new TextView(RuntimeEnvironment.getApplication());
		word.setText("Morning");
		line.addView(word, new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT));
		// No window draws the line here: each animation's frames are run by hand, at its start and ms later.
		runTo(Utils.expandCollapse(word, true, 1000), 1000);
		// A finished expand leaves an explicit positive width, which serves below as the full
		// width.
		int full = word.getLayoutParams().width;
		assertTrue(full > 0);

		// At 300 of 1000 ms, a collapse must have shrunk the width to at least 1 and below full;
		// at its end the view is GONE.
		runTo(Utils.expandCollapse(word, false, 1000), 300);
		assertBetween(1, full, word.getLayoutParams().width);
		runTo(word.getAnimation(), 1000);
		assertEquals(View.GONE, word.getVisibility());

		// Expanding again from GONE must restart from a small width rather than jump to full, so
		// at 300 ms the width is still below full.
		runTo(Utils.expandCollapse(word, true, 1000), 300);
		assertBetween(1, full, word.getLayoutParams().width);
	}

	/**
	 * An animation that has not started has START_ON_FIRST_FRAME as its start time. The call at
	 * time 0 fixes its start there, so the second call lands exactly ms into it. An animation that
	 * already has a start time keeps it.
	 */
	private static void runTo(Animation animation, long ms) {
		if (animation.getStartTime() == Animation.START_ON_FIRST_FRAME) animation.getTransformation(0, new Transformation());
		animation.getTransformation(ms, new Transformation());
	}

	@Test
	public void aPartlyDownloadedTrackIsResumedAndRenamed() throws Exception {
		MainActivity main = startMain().get();
		// A .tmp file with the first 5000 bytes of the track is left behind. Opening the screen
		// must finish the download: the .m4a must equal the served file byte for byte, and the
		// .tmp must be gone.
		byte[] track = Files.readAllBytes(new File("stubs/server/data/songs/s3002.m4a").toPath());
		write(Constants.FOLDER_DATA + "/s3002.tmp", Arrays.copyOf(track, 5000));
		openSing(main, "s3002", "Lanterns", R.id.button_sing_only, 12000);
		assertFalse(new File(Constants.FOLDER_DATA + "/s3002.tmp").exists());
		assertArrayEquals(track, Files.readAllBytes(new File(Constants.FOLDER_DATA + "/s3002.m4a").toPath()));
	}

	@Test
	public void aPauseKeepsTheRemainingWaitAndRestartWorksAfterTheLastPage() throws Exception {
		MainActivity main = startMain().get();
		// These lyrics have a title page, then page 1 at 1000 ms and page 2 at 10000 ms, each with
		// one word at its start.
		write(Constants.FOLDER_DATA + "/s3001.json", ("{\"Id\":\"s3001\",\"Pages\":[" + page("title_page", "Quiet River", 0, "[]") + ","
				+ page("p1", "", 1000, line(1000, "One ")) + "," + page("p2", "", 10000, line(10000, "Two ")) + "]}").getBytes());
		final SingKaraokeActivity sing = openSing(main, "s3001", "Quiet River", R.id.button_sing_only, 30000);
		sing.findViewById(R.id.button_start).performClick();
		// At the 8000 ms pause, page 2 is 2000 ms away.
		playUntil("8 s into the wait for page 2", new Callable<Boolean>() {
			public Boolean call() {
				return position(sing) >= 8000;
			}
		});
		assertTrue(isShown(sing, "1_0_0"));
		sing.findViewById(R.id.button_pause).performClick();
		play(1000);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_resume).performClick();
		// page 2 is due at 10 s: with the time already waited forgotten it comes at 16.5 s, with the wait lost at 8 s
		playUntil("page 2", shown(sing, 2));
		assertBetween(10000, 13000, position(sing));

		// With three pages, _indexPage at 3 is past the last page; restart must still work from
		// that state.
		playUntil("the words run out", new Callable<Boolean>() {
			public Boolean call() {
				return ReflectionHelpers.<Integer>getField(sing, "_indexPage") == 3;
			}
		});
		sing.findViewById(R.id.button_pause).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_restart).performClick();
		idle();
		assertTrue(isShown(sing, 0));
		assertFalse(isShown(sing, 2));
		assertTrue(player(sing).isPlaying() && position(sing) < 1000);
	}

	@Test
	public void aNetworkErrorBeforeTheTrackDownloadOffersARetry() throws Exception {
		MainActivity main = startMain().get();
		// the lyrics are in already: the network error meets the track's download
		write(Constants.FOLDER_DATA + "/s3002.json", Files.readAllBytes(new File("stubs/server/data/songs/s3002.json").toPath()));
		// Binding port 0 takes a free port, and closing the socket leaves nothing listening on it,
		// so connections through that proxy port are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		String port = System.getProperty("http.proxyPort");
		final SingKaraokeActivity sing;
		try {
			// The refused port is needed only until the dialog shows. The finally block restores
			// the earlier value so the retry below can reach the server.
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
			sing = launchSing(main, "s3002", "Lanterns", R.id.button_sing_only);
			waitFor("the retry dialog", new Callable<Boolean>() {
				public Boolean call() {
					return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
				}
			});
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals(sing.getString(R.string.connection_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The positive button is the retry; it must fetch the track after all and hide the
		// download layout.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the track fetched", new Callable<Boolean>() {
			public Boolean call() {
				return sing.findViewById(R.id.layout_download).getVisibility() == View.GONE;
			}
		});
		assertTrue(new File(Constants.FOLDER_DATA + "/s3002.m4a").exists());
	}

	@Test
	public void closingTheSingScreenEndsItsUsageTimer() throws Exception {
		MainActivity main = startMain().get();
		SingKaraokeActivity sing = openSing(main, "s1001", "Morning Light", R.id.button_sing_only, 12000);
		// _timerAds is read by reflection while the screen still exists.
		Timer usage = ReflectionHelpers.getField(sing, "_timerAds");
		// Taking the controller out of singScreens keeps @After from running the lifecycle a
		// second time on a destroyed screen.
		singScreens.remove(0).pause().stop().destroy();
		// Timer.schedule throws IllegalStateException on a cancelled timer, so the test reaches
		// fail only if destroying the screen left the timer running.
		try {
			usage.schedule(new TimerTask() {
				public void run() {
				}
			}, 1000);
			fail("the usage timer runs on after the screen is gone");
		} catch (IllegalStateException cancelled) {
		}
	}

	@After
	public void closeSingScreens() {
		// Each screen goes through pause, stop and destroy in lifecycle order after every test,
		// whether the test passed or failed.
		for (ActivityController<?> controller : singScreens) controller.pause().stop().destroy();
		singScreens.clear();
	}

	/** MainActivity on a later run (AppTestBase.start(false) needs a MainActivity already made). */
	private ActivityController<MainActivity> startMain() throws Exception {
		// Both flags are stored false with commit, so they are on disk before setup reads the
		// preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences("AppPref", 0).edit().putBoolean("first_time_setting", false)
				.putBoolean("animated_karaoke_bg_setting", false).commit();
		// External storage is reported as mounted before the activity is set up.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitForDownloads();
		return controller;
	}

	/** The song's sing screen, as its PreSingFragment button opens it, once lyrics and track are fetched. */
	private SingKaraokeActivity openSing(MainActivity main, String myID, String title, int button, int duration) throws Exception {
		final SingKaraokeActivity sing = launchSing(main, myID, title, button);
		// the player knows the downloaded file only: the screen must play that
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Constants.FOLDER_DATA + "/" + myID + ".m4a"),
				new ShadowMediaPlayer.MediaInfo(duration, 0));
		// The media info must be registered before this wait, because the hidden download layout
		// is the sign that both files are in.
		waitFor("lyrics and backing track fetched", new Callable<Boolean>() {
			public Boolean call() {
				return sing.findViewById(R.id.layout_download).getVisibility() == View.GONE;
			}
		});
		return sing;
	}

	/** The song's sing screen, as its PreSingFragment button opens it, while it fetches lyrics and track. */
	private SingKaraokeActivity launchSing(MainActivity main, String myID, String title, int button) throws Exception {
		SongInfo song = new SongInfo();
		song.myID = myID;
		song.title = title;
		main.launchFragment(PreSingFragment.newInstance(song));
		idle();
		main.findViewById(button).performClick();
		// peek leaves the intent in the started list, so a test can still take it later with
		// getNextStartedActivityForResult.
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		ActivityController<SingKaraokeActivity> controller = Robolectric.buildActivity(SingKaraokeActivity.class, intent).setup();
		singScreens.add(controller);
		return controller.get();
	}

	/** Runs the app's timers (real time) and the media player's clock together until the condition holds. */
	private static void playUntil(String what, Callable<Boolean> condition) throws Exception {
		// Each pass sleeps 10 ms of real time, then idles the main looper by exactly the time
		// since the last pass. A 30 s wall-clock cap turns a hang into a failure that names what
		// was awaited.
		long end = System.currentTimeMillis() + 30000;
		long last = System.currentTimeMillis();
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
			long now = System.currentTimeMillis();
			ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
			last = now;
		}
	}

	private static void play(long ms) throws Exception {
		// The condition is checked before any sleep, so an ms of zero or less returns at once.
		final long end = System.currentTimeMillis() + ms;
		playUntil(ms + " ms", new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		});
	}

	/** A lyric page (tagged with its index) or a word's highlight (tagged page_line_word) is showing. */
	private static boolean isShown(Activity sing, Object tag) {
		// Only views inside scroll_view count. findViewWithTag compares with equals, so pages must
		// be looked up by Integer and words by String. A missing, INVISIBLE or GONE view counts as
		// not shown.
		View v = sing.findViewById(R.id.scroll_view).findViewWithTag(tag);
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	private static Callable<Boolean> shown(final Activity sing, final Object tag) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return isShown(sing, tag);
			}
		};
	}

	private static MediaPlayer player(Activity sing) {
		return ReflectionHelpers.getField(sing, "_mediaPlayer");
	}

	/**
	 * The position is in ms and moves only when the main looper is idled.
	 */
	private static int position(Activity sing) {
		return player(sing).getCurrentPosition();
	}

	private static String page(String id, String title, long startTime, String lines) {
		// Every page gets Duration 500 and Style Artist. lines must be an already-built JSON
		// array, such as line() returns, and title goes in unescaped.
		return "{\"Id\":\"" + id + "\",\"StartTime\":" + startTime + ",\"Duration\":500,\"Title\":\"" + title
				+ "\",\"Style\":\"Artist\",\"Lines\":" + lines + "}";
	}

	/** Lines holding one word of 500 ms. */
	private static String line(long startTime, String word) {
		// The word goes in unescaped, so it must not contain a double quote.
		return "[{\"LyricList\":[{\"StartTime\":" + startTime + ",\"Duration\":500,\"Word\":\"" + word + "\"}]}]";
	}

	private static void write(String path, byte[] data) throws Exception {
		// Parent folders are created first because the app's folders may not exist yet in a new
		// test.
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		out.write(data);
		out.close();
	}

	private static void assertBetween(long low, long high, long value) {
		// low is inclusive and high is exclusive.
		assertTrue(value + " not in " + low + ".." + high, value >= low && value < high);
	}

	/** A mono 16-bit 44100 Hz WAV of the given number of data bytes, all set to value. */
	private static byte[] wav(int dataLength, byte value) {
		// The RIFF size is 36 + data length, which is the file size minus 8. The header then
		// declares a 16-byte format chunk, PCM format 1, one channel, 44100 Hz, a byte rate of
		// 88200 (44100 × 2 bytes), block align 2 and 16 bits. For 600 data bytes the file is 644
		// bytes and the RIFF size is 636.
		ByteBuffer b = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(dataLength);
		while (b.hasRemaining()) b.put(value);
		return b.array();
	}

	/** One canonical 44-byte header (mono, 16-bit, 44100 Hz) whose sizes match the file. */
	private static void assertValidWav(File file) throws Exception {
		// Both size fields are checked against the real file length, so data appended under an old
		// header fails. Offset 22 is the channel count, 24 the sample rate and 34 the bits per
		// sample. For a 1644-byte file the RIFF size must be 1636 and the data size 1600.
		byte[] head = new byte[44];
		RandomAccessFile in = new RandomAccessFile(file, "r");
		in.readFully(head);
		in.close();
		ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(head, 0, 4));
		assertEquals(file.length() - 8, b.getInt(4));
		assertEquals("WAVEfmt ", new String(head, 8, 8));
		assertEquals(1, b.getShort(22));
		assertEquals(44100, b.getInt(24));
		assertEquals(16, b.getShort(34));
		assertEquals("data", new String(head, 36, 4));
		assertEquals(file.length() - 44, b.getInt(40));
	}
}
