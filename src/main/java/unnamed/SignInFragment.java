/*
 * Shows a SignInBaseView built with the flag true and the fixed action 2, while AccountFragment
 * passes false and the action from its arguments. Nothing is read from arguments, so an instance
 * made by the empty constructor behaves the same. Its Tab is a root screen with a back button, an
 * empty title and nothing on the right.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnenex.singandrecord.main.SignInBaseView;

public final class SignInFragment  extends BaseFragment {
	private SignInBaseView _signInBaseView;
	
	public static SignInFragment newInstance() {
		return new SignInFragment();
	}
	
	public SignInFragment(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_signInBaseView = new SignInBaseView(getActivity(), true, 2);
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
				return "";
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
