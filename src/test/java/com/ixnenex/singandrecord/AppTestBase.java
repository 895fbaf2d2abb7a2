package com.ixnenex.singandrecord;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.ReplacementServer;

import unnamed.Request;

/**
 * Base of the app's tests: the replacement server runs once per JVM and the app reaches it through the JVM's proxy
 * settings, as the start command does; the main looper and the app's download threads run until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@BeforeClass
	public static void startServer() throws Exception {
		// The proxy port doubles as the "server already started" mark: every test class in this
		// JVM then shares the one server, and the app finds it only through these two properties.
		if (System.getProperty("http.proxyPort") == null) {
			// Port 0 lets the system pick a free port, so runs never clash on a fixed one.
			ReplacementServer server = ReplacementServer.start(0, new File("stubs/server/data"));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
	}

	/** The controller of the activity the last start made: a test can have the system recreate it. */
	protected ActivityController<MainActivity> controller;

	/**
	 * Starts MainActivity; a later run (firstRun false) goes past the first-run sign-in screen. Returns once the
	 * start's downloads (the version check, the signal, the backgrounds) are in.
	 */
	protected MainActivity start(boolean firstRun) throws Exception {
		if (!firstRun) {
			// The flag has to be stored before setup(), because setup() runs the activity's
			// creation, which reads it.
			RuntimeEnvironment.getApplication().getSharedPreferences("AppPref", 0).edit().putBoolean("first_time_setting", false).commit();
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitForDownloads();
		return controller.get();
	}

	/** The downloads a test started end in it: their replies would land on the next test's screen. */
	@After
	public void finishDownloads() throws Exception {
		waitForDownloads();
	}

	/** Runs the main looper until none of the app's downloads (Request threads) runs and their replies have run. */
	protected static void waitForDownloads() throws Exception {
		waitFor("the app's downloads", new Callable<Boolean>() {
			public Boolean call() {
				// A reply run by idle() can start another download, so the check comes both before
				// and after idling, and only the second check ends the wait.
				if (downloading()) return false;
				idle();
				return !downloading();
			}
		});
	}

	private static boolean downloading() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Every live Request thread counts, including one left over from an earlier test.
			if (thread instanceof Request) return true;
		}
		return false;
	}

	/** Runs the main looper (and lets the app's threads work) until the condition holds; fails after 20 s. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) return;
			// The deadline is checked after the condition, so a condition that holds on the last
			// pass still passes.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** The texts a user sees under the view, top to bottom. */
	protected static List<String> texts(View view) {
		List<String> res = new ArrayList<String>();
		collect(view, res);
		return res;
	}

	private static void collect(View v, List<String> res) {
		// A hidden view adds nothing, and neither do its children; empty texts are skipped too.
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) res.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), res);
		}
	}

	protected static List<String> screen(MainActivity activity) {
		return texts(activity.getWindow().getDecorView());
	}
}
