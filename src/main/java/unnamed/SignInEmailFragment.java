/*
 * Shows a SignInEmailBaseView for the request action passed to newInstance, and reads the action
 * back from the arguments each time the view is made. getTab marks this as a root screen titled
 * Sign In, with a back button and nothing on the right.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnenex.singandrecord.main.SignInEmailBaseView;

public final class SignInEmailFragment extends BaseFragment {
	private SignInEmailBaseView _signInEmailBaseView;
	private int _requestAction;
	
	/**
	 * The action is kept in the arguments bundle, so a fragment recreated by the system through
	 * the empty constructor still has it.
	 */
	public static SignInEmailFragment newInstance(int requestAction) {
		SignInEmailFragment fragment = new SignInEmailFragment();
		Bundle args = new Bundle();
		args.putInt("RequestAction", requestAction);
		fragment.setArguments(args);
		return fragment;
	}
	
	public SignInEmailFragment(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only newInstance sets arguments, so a fragment built with the empty constructor alone
		// gets null from getArguments() here.
		_requestAction = getArguments().getInt("RequestAction");
		_signInEmailBaseView = new SignInEmailBaseView(getActivity(), _requestAction);
		return _signInEmailBaseView;
	}
	
	@Override
	public Tab getTab() {
		// Each call makes a new anonymous Tab. Its doBack does nothing, and it has no right title
		// and no click listener.
		return new Tab() {
			@Override
			public boolean isRoot() {
				return true;
			}

			@Override
			public String getTitle() {
				return "Sign In";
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
