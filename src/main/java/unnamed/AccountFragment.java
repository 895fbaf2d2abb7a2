/*
 * Shows a SignInBaseView as the Account screen, built with the flag false and the request action
 * passed to newInstance. The action travels in the arguments bundle and is read back in
 * onCreateView. getTab describes a root screen with a back button, the fixed title Account and
 * nothing on the right.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnenex.singandrecord.main.SignInBaseView;

public final class AccountFragment extends BaseFragment {
	private SignInBaseView _signInBaseView;
	private int _requestAction;
	
	/**
	 * As with the email screen, the action is kept in the arguments bundle, so a system-recreated
	 * instance still has it.
	 */
	public static AccountFragment newInstance(int requestAction) {
		AccountFragment fragment = new AccountFragment();
		Bundle args = new Bundle();
		args.putInt("RequestAction", requestAction);
		fragment.setArguments(args);
		return fragment;
	}
	
	public AccountFragment(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only newInstance sets arguments, so a fragment made with the empty constructor alone
		// gets null from getArguments() here.
		_requestAction = getArguments().getInt("RequestAction");
		_signInBaseView = new SignInBaseView(getActivity(), false, _requestAction);
		return _signInBaseView;
	}
	
	@Override
	public Tab getTab() {
		return new Tab() {
			@Override
			public boolean isRoot() {
				return true;
			}

			@Override
			public String getTitle() {
				return "Account";
			}

			@Override
			public Constants.LeftTitleType getLeftTitleType() {
				return Constants.LeftTitleType.Back;
			}

			@Override
			public Tab getITab() {
				return null;
			}

			@Override
			public void doBack() {
			}

			@Override
			public Constants.RightTitleType getRightTitleType() {
				return Constants.RightTitleType.None;
			}

			@Override
			public String getRightTitle() {
				return null;
			}

			@Override
			public View.OnClickListener getOnClickListener() {
				return null;
			}
		};
	}
}
