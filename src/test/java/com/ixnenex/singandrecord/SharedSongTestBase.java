package com.ixnenex.singandrecord;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import unnamed.AppData;
import unnamed.SharedRecord;
import unnamed.SymbolTable;
import unnamed.UserInfo;
import unnamed.UserInfoParser;
import unnamed.Utils;

/**
 * Shared songs for the explore, player and profile tests: users and records are made on the replacement server
 * through the signal's own URLs, as the app makes them (signUpUrl, then a multipart POST to uploadUrl30).
 */
public abstract class SharedSongTestBase extends AppTestBase {

	/**
	 * Eight characters of a random UUID keep names and e-mails from clashing between tests on the
	 * same server.
	 */
	static String unique(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at the end of the stream, and never 0 while the buffer has room, so the
		// loop copies the whole body.
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	static UserInfo signUp(String name) throws Exception {
		String email = unique("u") + "@example.com";
		// The password sent here is set on the returned user below, so later sign-ins as this user
		// can use it.
		UserInfo user = UserInfoParser.parseUserInfo(get(String.format(AppData.getSignal().signUpUrl,
				Utils.urlEncode(email), Utils.urlEncode(name), 0, "secret", "")));
		user.password = "secret";
		return user;
	}

	/**
	 * Shares a recording of a song, a catalogue MyID (s1001 ...) or a YouTube video id, as the user, 2 = everyone,
	 * 1 = only me; the record's id.
	 */
	static String upload(UserInfo user, String title, String myId, int shareType) throws Exception {
		String id = UUID.randomUUID().toString();
		// Only ids of the form s plus digits, such as s1001, are sent with 1 in that slot; YouTube
		// ids get 0.
		HttpURLConnection c = (HttpURLConnection) new URL(String.format(AppData.getSignal().uploadUrl30, id,
				Utils.urlEncode(title), "", myId, myId.matches("s\\d+") ? 1 : 0, 0.5f, 1, shareType, user.id, Utils.urlEncode(user.name))).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		// The boundary must match the "--*****" lines written below; the closing one ends in "--".
		c.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
		DataOutputStream dos = new DataOutputStream(c.getOutputStream());
		dos.writeBytes("--*****\r\nContent-Disposition: form-data; name=\"r\";filename=\"r\"\r\n\r\n");
		// The file part "r" holds four bytes only: the upload is checked for acceptance, not for
		// its audio.
		dos.write(new byte[] { 1, 2, 3, 4 });
		dos.writeBytes("\r\n--*****--\r\n");
		dos.close();
		// Reading the code sends the request. Any answer but 200 fails the test and shows the
		// code.
		if (c.getResponseCode() != 200) throw new AssertionError("upload refused: " + c.getResponseCode());
		return id;
	}

	/** The public records whose title, artist or singer hold the word, as the app reads them. */
	static Vector<SharedRecord> search(String word) throws Exception {
		return SymbolTable.RecordStore.parseSharedSongs(get(String.format(AppData.getSignal().searchUserSongsApi, word, 0, 50)));
	}

	/** A user's pull on the list: the listener the pull-to-refresh view calls when it is released. */
	@SuppressWarnings("unchecked")
	static void pullToRefresh(PullToRefreshBase<ListView> view) throws Exception {
		// The field is read by its private name, so a renamed field fails here with
		// NoSuchFieldException. If no listener is set, the call below fails on null.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener<ListView>) f.get(view)).onRefresh(view);
	}

	/** The shown view under root whose text is the given one, or null. */
	static TextView findText(View root, String text) {
		// Hidden subtrees are skipped, so text that is not on screen never matches; the first
		// match in depth-first child order wins.
		if (!root.isShown()) return null;
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Unlike findText, this ignores visibility and may return the root itself.
	 */
	static View find(View v, Class<?> type) {
		if (type.isInstance(v)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The view shows all the texts. */
	static Callable<Boolean> shows(final View view, final String... text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Order and repeats are ignored; extra texts on screen do not matter.
				return texts(view).containsAll(Arrays.asList(text));
			}
		};
	}

	static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast counts; an earlier one with the text no longer matches
				// once another is shown.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/** A tap on the text: the nearest clickable view holding it gets the click. */
	static void clickText(View root, String text) {
		View v = findText(root, text);
		if (v == null) throw new AssertionError("no \"" + text + "\" on screen: " + texts(root));
		while (!v.isClickable()) v = (View) v.getParent();
		v.performClick();
		// Lets the work posted by the click run before the caller checks the screen.
		idle();
	}
}
