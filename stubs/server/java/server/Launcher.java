/*
 * Start launcher: Robolectric stands in for the Android host. It starts the replacement server on the proxy port
 * given with -Dhttp.proxyPort, mounts the device's external storage, builds MainActivity, lets its threads and main looper run until the start-up
 * downloads are done, prints the visible texts of the first screen (top to bottom; an image's description
 * stands for the word drawn on it) and stops the server.
 */
package server;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnenex.singandrecord.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class Launcher {

	public static void main(String[] args) throws Exception {
		ReplacementServer server = ReplacementServer.start(Integer.getInteger("http.proxyPort"), new File("stubs/server/data"));
		Result result = JUnitCore.runClasses(FirstScreen.class);
		server.stop();
		if (!result.wasSuccessful()) System.out.println(result.getFailures());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class FirstScreen {
		@Test
		public void show() throws Exception {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			File app = activity.getExternalFilesDir(null);
			long quiet = 0, last = -1;
			for (int i = 0; i < 300 && quiet < 1500; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
				long now = size(app);
				quiet = now == last && new File(app, "app_1.xml").exists() ? quiet + 50 : 0;
				last = now;
			}
			print(activity.getWindow().getDecorView());
		}

		static long size(File f) {
			long n = f.isFile() ? f.length() : 0;
			File[] children = f.listFiles();
			if (children != null) for (File c : children) n += size(c) + 1;
			return n;
		}

		static void print(View v) {
			if (!v.isShown()) return;
			CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
			if (text != null && text.length() > 0) System.out.println(text);
			if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}
