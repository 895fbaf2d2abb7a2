package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixnenex.singandrecord.AccountServiceCallback;

/**
 * The Google accounts on the device, for signing in with one of them.
 */
public final class GoogleAccounts {

	public static final class Picker {

		/**
		 * Shows a dialog listing the device's Google accounts; a tap hands the chosen e-mail and
		 * requestAction to the callback (AccountItemClickListener).
		 */
		public static void select(Activity activity, int requestAction, AccountServiceCallback callback) {
			Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
			String[] emails = new String[accounts.length];
			// emails keeps the order of the list rows, so a tapped position maps straight back to
			// an account. No accounts gives an empty dialog.
			for (int i = 0; i < accounts.length; i++)
				emails[i] = accounts[i].name;

			Dialog dialog = new Dialog(activity);
			dialog.setTitle("Choose a Google account");
			ListView list = new ListView(activity);
			list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, emails));
			list.setOnItemClickListener(new AccountItemClickListener(dialog, callback, requestAction, emails));
			dialog.setContentView(list);
			dialog.show();
		}
	}
}
