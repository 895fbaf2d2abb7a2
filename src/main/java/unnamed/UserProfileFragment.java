/*
 * Shows the signed-in user's details inside a container and acts as its own Tab, switching between
 * two states tracked by _isRoot. A click on the right icon adds an EditProfileView on top, sets
 * _isRoot to false and calls MainActivity.updateHomeTitle. While not at the root, getITab returns
 * the edit view, and doBack clears the container and puts the details view back.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.main.EditProfileView;
import com.ixnenex.singandrecord.main.UserDetailsBaseView;

/**
 * Implements Tab itself because its tab state changes between the user details view and the
 * edit-profile view.
 */
public final class UserProfileFragment extends Fragment implements Tab {
	private UserDetailsBaseView _userDetailsView;
	private ViewGroup _containerView;
	
	private EditProfileView _editProfileView;
	private boolean _isRoot = true;
	
	public static UserProfileFragment newInstance() {
		return new UserProfileFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_containerView  = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
		// getTitle also reads .name from AppData.getCurrentUser(), so this screen needs a
		// signed-in user.
		_userDetailsView = new UserDetailsBaseView(getActivity(), AppData.getCurrentUser());
		_containerView.addView(_userDetailsView);
		return _containerView;
	}
	
	public void loadData(){
		if(_userDetailsView!=null){
			_userDetailsView.loadData(true);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the most recently created edit view, because doBack does not clear this
		// field.
		if(_editProfileView!=null){
			_editProfileView.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean isRoot() {
		return _isRoot;
	}

	@Override
	public void doBack() {
		if(!_isRoot){
			_isRoot = true;
			// The click adds the edit view without removing the details view, so every view is
			// removed before the details view is added back on its own.
			_containerView.removeAllViews();
			_containerView.addView(_userDetailsView);
		}
	}

	@Override
	public Tab getITab() {
		if(_isRoot){
			return this;
		}
		return _editProfileView;
	}
	
	@Override
	public Constants.LeftTitleType getLeftTitleType() {
		return Constants.LeftTitleType.None;
	}

	@Override
	public String getTitle() {
		return AppData.getCurrentUser().name;
	}

	@Override
	public Constants.RightTitleType getRightTitleType() {
		return Constants.RightTitleType.Icon;
	}

	@Override
	public String getRightTitle() {
		return "ic_adjust_user";
	}

	@Override
	public View.OnClickListener getOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_isRoot = false;
				_editProfileView = new EditProfileView(getActivity(), UserProfileFragment.this);
				_containerView.addView(_editProfileView);
				MainActivity.getInstance().updateHomeTitle();
			}
		};
	}
}
