package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.main.PublicSongsView;
import com.ixnenex.singandrecord.main.SignInDialogView;

import java.util.Date;

/**
 * The app's state: the version info (app_1.xml), the signal (config.xml), the signed-in user
 * (null when signed out, kept across restarts by UserInfoParser) and the usage counters, plus the
 * dialogs any screen may open.
 */
public final class AppData {
	private static AppConfig _versionInfo;
	private static SignalConfig _signal;
	private static UserInfo _currentUser;
	private static long _startedTime;

	/**
	 * Read from the cached or the bundled app_1.xml when first asked for.
	 */
	public static AppConfig getVersionInfo() {
		// Read lazily, so resetData only has to clear the field.
		if (_versionInfo == null) _versionInfo = VersionManager.getVersionInfo();
		return _versionInfo;
	}

	public static void setVersion(AppConfig versionInfo) {
		_versionInfo = versionInfo;
	}

	/**
	 * Read from the downloaded or the bundled config.xml when first asked for.
	 */
	public static SignalConfig getSignal() {
		if (_signal == null) _signal = SymbolTable.loadConfig();
		return _signal;
	}

	public static void setSignal(SignalConfig signal) {
		_signal = signal;
	}

	public static UserInfo getCurrentUser() {
		return _currentUser;
	}

	/**
	 * Null signs out.
	 */
	public static void setUserInfo(UserInfo user) {
		_currentUser = user;
		// Stored at once, so resetData reads the same user back at the next start.
		UserInfoParser.saveCurrentUser(user);
	}

	/**
	 * At start-up: the version info and the signal are read again when next asked for, and the
	 * user signed in at the last run is back.
	 */
	public static void resetData() {
		_versionInfo = null;
		_signal = null;
		String user = Utils.getSharedPrefValue("current_user");
		// A missing or empty current_user means nobody is signed in.
		_currentUser = Utils.isNullOrEmpty(user) ? null : UserInfoParser.parseUserInfo(user);
	}

	/**
	 * The play and usage-time counters count from the first start (or from the start after the
	 * app's data was cleared); that time is getStartedTime().
	 */
	public static void initNumOfPlays() {
		_startedTime = Utils.getSharedPrefLongValue("started_time", 0);
		// 0 is the default for a missing value, so it marks a first start or cleared data.
		if (_startedTime == 0) {
			_startedTime = new Date().getTime();
			// Both counters restart with the start time, so all three count from the same moment.
			Utils.saveSharedPrefLong("started_time", _startedTime);
			Utils.saveToSharedPref("num_of_plays", 0);
			Utils.saveToSharedPref("total_time", 0);
		}
	}

	public static long getStartedTime() {
		return _startedTime;
	}

	/**
	 * The sign-in screen in a dialog; after signing in, MainActivity.finishSignIn(requestAction)
	 * goes on with what the user was doing.
	 */
	public static Dialog showSignIn(int requestAction) {
		MainActivity activity = MainActivity.getInstance();
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(new SignInDialogView(activity, dialog, requestAction));
		dialog.show();
		// Sized after show(), so the dialog fills the whole screen.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The activity keeps the last sign-in dialog opened.
		activity.mDialogSignIn = dialog;
		return dialog;
	}

	/**
	 * The records on this device to make public, in a dialog.
	 */
	public static void showPublicSongs() {
		MainActivity activity = MainActivity.getInstance();
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(new PublicSongsView(activity, dialog));
		dialog.show();
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Asked at each start (VersionManager): once, when a song has been sung (num_of_plays), asks the
	 * user to rate the app in the store; true when it asks (the start-up ad then stays away).
	 */
	public static boolean showRateAndReview() {
		// Never asks twice, and never before at least one song has been sung.
		if (Utils.getSharedPrefValue("rate_and_review_setting", false) || Utils.getSharedPrefValue("num_of_plays", 0) == 0) {
			return false;
		}
		// Marked before the dialog appears, so it is asked only once even if the user dismisses it
		// or the app closes.
		Utils.saveToSharedPref("rate_and_review_setting", true);
		final MainActivity activity = MainActivity.getInstance();
		// This may be called off the UI thread, so the dialog is built on it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(activity.getString(R.string.rate_app));
				builder.setMessage("Enjoying the app? Please rate it in the store.");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
				builder.setNeutralButton("Cancel", null);
				builder.show();
			}
		});
		return true;
	}

	/**
	 * House ads (houseAdsSettings.xml) are ads, and ads show nothing in this build.
	 */
	public static void doShowHouseAds() {
	}
}
