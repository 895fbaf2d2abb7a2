/*
 * Handles a tap in the account chooser list: it closes the dialog, tells the callback which
 * account was picked, then starts a background GetUserInfoTask for that account so the same
 * callback later gets the profile result.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.ixnenex.singandrecord.AccountServiceCallback;

public final class AccountItemClickListener implements AdapterView.OnItemClickListener{

    private final String[] availAccounts;
    private final AccountServiceCallback accountServiceListener;
    private final int requestAction;
    private final Dialog accountDialog;

    public AccountItemClickListener(Dialog accountDialog, AccountServiceCallback accountServiceListener, int requestAction, String[] availableAccounts) {
        this.accountDialog = accountDialog;
        this.accountServiceListener = accountServiceListener;
        this.requestAction = requestAction;
        this.availAccounts = availableAccounts;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        accountDialog.hide();
        try {
            // The position indexes straight into the account array, so the list must show these
            // accounts in the same order.
            accountServiceListener.onServiceEmailSelected(requestAction, availAccounts[position]);

            new GetUserInfoTask(requestAction, accountServiceListener, availAccounts[position]).execute();
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }
}
