package unnamed;

import android.util.Log;

/**
 * Logs an error that the code goes on from.
 */
public final class ErrorHandler {

	public static void handle(Throwable t) {
		Log.e("ErrorHandler", t.toString(), t);
	}
}
