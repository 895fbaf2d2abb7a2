/*
 * Builds a SignUpBaseView with the fixed action 2 and forwards activity results to it. Its Tab is
 * a root screen titled Sign Up, with a back button and nothing on the right.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnenex.singandrecord.main.SignUpBaseView;

/**
 * Sign-up screen; it shows a SignUpBaseView.
 */
public final class SignUpFragment extends BaseFragment {
	private SignUpBaseView _signUpBaseView;
	
	
	public static SignUpFragment newInstance() {
		return new SignUpFragment();
	}
	
	public SignUpFragment(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new view is built each time the fragment's view is created; the field then points at
		// the newest view, and that view receives later results.
		_signUpBaseView = new SignUpBaseView(getActivity(), 2);
		return _signUpBaseView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The view exists only after onCreateView has run, so a result that arrives before then is
		// ignored rather than causing a failure.
		if(_signUpBaseView!=null){
			_signUpBaseView.onActivityResult(requestCode, resultCode, data);
		}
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
				return "Sign Up";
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
