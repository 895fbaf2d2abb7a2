/*
 * Shows another user's profile and lets the signed-in user follow or unfollow them through the
 * title bar icon. The Tab's click listener calls follow, or calls unfollow after a confirmation
 * dialog. Each sends a request through Utils.download and shows a busy animation. The matching
 * callback hides the animation on the UI thread, clears _isLoading and sets _userInfo.isFollowing,
 * which decides whether the Tab shows the add-user or remove-user icon. Both actions share
 * _isLoading, so only one request runs at a time.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.main.UserDetailsBaseView;
import com.ixnenex.singandrecord.views.LoadingView;

import java.util.UUID;

public final class UserDetailsFragment extends BaseFragment {
	private ViewGroup _containerView;
	private UserDetailsBaseView _userDetailsView;
	private UserInfo _userInfo;
	
	/**
	 * Set just before a follow or unfollow request is sent and cleared in either callback; while
	 * it is true, further clicks send nothing.
	 */
	private boolean _isLoading;
	private LoadingView _busyView;
	/**
	 * Holds the sign-in dialog that follow opened last, so a repeated click cancels that dialog
	 * before opening another.
	 */
	private Dialog _dialogSignIn;
	
	public static UserDetailsFragment newInstance(UserInfo userInfo) {
		UserDetailsFragment fragment = new UserDetailsFragment();
		fragment._userInfo = userInfo;
		Bundle args = new Bundle();
		// The user's id and name are kept as arguments, so that a fragment the system recreates
		// rebuilds _userInfo from them in onCreate.
		args.putString("FragmentId", userInfo.id.toString());
		args.putString("UserName", userInfo.name);
		fragment.setArguments(args);
		return fragment;
	}
	
	public UserDetailsFragment(){
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system: the profile's own load fills in the rest of the user.
		if(_userInfo==null){
			_userInfo = new UserInfo();
			// The string came from userInfo.id.toString() in newInstance, so UUID.fromString turns
			// it back into the same id.
			_userInfo.id = UUID.fromString(getArguments().getString("FragmentId"));
			_userInfo.name = getArguments().getString("UserName");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_containerView  = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
		Utils.setFullScreen(_containerView);
		_userDetailsView = new UserDetailsBaseView(getActivity(), _userInfo);
		_containerView.addView(_userDetailsView);
		return _containerView;
	}
	
	/**
	 * Handles three cases: with no signed-in user it opens the sign-in dialog with code 3; on the
	 * user's own profile it shows a can't-follow toast; otherwise it sends a follow request unless
	 * one is already loading.
	 */
	public void follow(){
		if(_dialogSignIn!=null){
			_dialogSignIn.cancel();
		}
		if(AppData.getCurrentUser()==null){
			_dialogSignIn = AppData.showSignIn(3);			
		} else if(_userInfo.id.equals(AppData.getCurrentUser().id)){
			Utils.showMessageToast(R.string.can_not_follow_your_self);
		} else {
			if(!_isLoading){
				_isLoading = true;
				// The viewed user's id fills the first format argument and the signed-in user's id
				// the second; unfollow uses the same order.
				String addFollowingUrl = String.format(AppData.getSignal().followApi, _userInfo.id, AppData.getCurrentUser().id);
				Utils.download(followDownloadCompleted, addFollowingUrl);
				showBusyAnimation();
			}
		}
	}
	
	public void doUnfollowing(){
		if(AppData.getCurrentUser()==null){
			return;
		}
		// Because the dialog is not cancelable, it closes only through OK, which calls unfollow,
		// or through Cancel, which dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(MainActivity.getInstance().getString(R.string.confirmation));
		builder.setMessage(MainActivity.getInstance().getString(R.string.confirm_unfollow));
		builder.setCancelable(false);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					unfollow();
				} catch (Throwable e){
					e.printStackTrace();
				}
			}
		};
		builder.setPositiveButton("OK", listener);
		DialogInterface.OnClickListener listenerButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		builder.setNeutralButton("Cancel", listenerButton);
		builder.show();
	}
	
	private void unfollow(){
		// doUnfollowing checked for a signed-in user before the dialog opened; this check runs
		// again when OK is pressed.
		if(AppData.getCurrentUser()==null){
			return;
		}
		if(!_isLoading){
			_isLoading = true;
			String deleteFollowingUrl = String.format(AppData.getSignal().unfollowApi, _userInfo.id, AppData.getCurrentUser().id);
			Utils.download(unfollowDownloadCompleted, deleteFollowingUrl);
			showBusyAnimation();
		}
	}
	
	private DownloadCallback followDownloadCompleted = new DownloadCallback() {
		@Override
		public void returnResult(Object sender, DownloadCallback.ResultType returnType, byte[] returnData) {
			// The work is posted to the UI thread because it hides views and shows toasts.
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideBusyAnimation();
					_isLoading = false;
					// A Success whose data Utils.isSuccess rejects leaves isFollowing unchanged
					// and shows no message; only a result other than Success shows the network
					// error toast.
					if(returnType==DownloadCallback.ResultType.Success){
						try {
							if(Utils.isSuccess(returnData) && _userInfo!=null){
								_userInfo.isFollowing = true;
								MainActivity.getInstance().updateHomeTitle();
								Utils.showMessageToast(R.string.followed_msg);
							}
						} catch (Throwable e){
							e.printStackTrace();
						}
					}
					if(returnType!=DownloadCallback.ResultType.Success){
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
					}
				}
			});
		}
	};
	
	/**
	 * Works like followDownloadCompleted, except that a success sets isFollowing to false and
	 * shows the unfollowed message.
	 */
	private DownloadCallback unfollowDownloadCompleted = new DownloadCallback() {
		@Override
		public void returnResult(Object sender, DownloadCallback.ResultType returnType, byte[] returnData) {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideBusyAnimation();
					_isLoading = false;
					if(returnType==DownloadCallback.ResultType.Success){
						try {
							if(Utils.isSuccess(returnData) && _userInfo!=null){
								_userInfo.isFollowing = false;
								MainActivity.getInstance().updateHomeTitle();
								Utils.showMessageToast(R.string.unfollowed_msg);
							}
						} catch (Throwable e){
							e.printStackTrace();
						}
					}
					if(returnType!=DownloadCallback.ResultType.Success){
						Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
					}
				}
			});
		}
	};
	
	public void hideBusyAnimation(){
		BusyAnimator.getInstance().hideBusyAnimation(_containerView, _busyView);
	}
	
	public void showBusyAnimation(){
		// The returned view is stored, so hideBusyAnimation removes that same view and a repeated
		// show passes it back in.
		_busyView = BusyAnimator.getInstance().showBusyAnimation(_containerView, _busyView);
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
				return _userInfo.name;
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
				// The right icon is hidden on the signed-in user's own profile; otherwise it
				// shows, including when nobody is signed in.
				if(AppData.getCurrentUser()!=null && AppData.getCurrentUser().id.equals(_userInfo.id)){
					return Constants.RightTitleType.None;
				}
				return Constants.RightTitleType.Icon;
			}

			@Override
			public String getRightTitle() {
				return _userInfo.isFollowing ? "ic_remove_user" : "ic_add_user";
			}

			@Override
			public View.OnClickListener getOnClickListener() {
				return new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(_userInfo.isFollowing){
							doUnfollowing();
						} else {
							follow();
						}
					}
				};
			}
		};
	}
}
