package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnenex.singandrecord.main.SignInBaseView;

/**
 * Sign-in screen shown as a root tab with an empty title and a back button; it carries no request
 * action of its own.
 */
public final class SignInFragment  extends fM {
	private SignInBaseView _signInBaseView;
	
	public static SignInFragment newInstance() {
		SignInFragment fragment = new SignInFragment();
		return fragment;
	}
	
	public SignInFragment(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The flag true and the action 2 are fixed here, while AccountFragment passes false and a
		// caller-supplied action to the same view.
		_signInBaseView = new SignInBaseView(getActivity(), true, 2);
		return _signInBaseView;
	}
	
	@Override
	public fO getTab() {
		return new fO() {
			@Override
			public boolean isRoot() {
				return true;
			}

			@Override
			public String getTitle() {
				return "";
			}

			@Override
			public er.c getLeftTitleType() {
				return er.c.Back;
			}

			@Override
			public fO getITab() {
				return null;
			}

			@Override
			public void doBack() {
			}

			@Override
			public er.d getRightTitleType() {
				return er.d.None;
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
