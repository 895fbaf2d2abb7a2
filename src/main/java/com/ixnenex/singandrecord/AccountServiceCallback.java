/*
 * Receives the results of account lookups and passes them on to MainActivity. A fetched UserInfo
 * starts a sign-up, and a picked email is kept there for the later lookup.
 */
package com.ixnenex.singandrecord;

import unnamed.UserInfo;
import unnamed.Utils;

public class AccountServiceCallback {
	public final MainActivity activity;

    public AccountServiceCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void onServiceDoneSuccess(Object sender, Object result) {
		if (result instanceof UserInfo) {
			UserInfo user = (UserInfo) result;
			// The sender is read as the action code that finishSignIn later dispatches on.
			activity.signUp(Utils.getInt(sender), user.email, user.name, 2, "", user.thumbUrl);
		}
    }

    public void onServiceDoneFailed(Object sender, String message) {
    	
    }

    public void onServiceEmailSelected(Object sender, String email) {
    	activity._emailSelected = email;
    }
}
