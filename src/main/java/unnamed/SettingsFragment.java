/*
 * Builds the settings screen and swaps it with sub-screens inside one container, acting as its own
 * Tab for the title bar. createView inflates a container and the settings layout, wires each row's
 * click handler, and adds the settings layout to the container. The rows for records, history,
 * sing-later and about replace that child with a newly built sub-view, set _isRoot to false and
 * record _subViewType. doBack puts the settings layout back. getITab reads the same two fields to
 * return whichever Tab is on screen, and MainActivity.updateHomeTitle is called after each swap so
 * the title bar can ask it.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.main.AboutView;
import com.ixnenex.singandrecord.main.MyRecordsView;
import com.ixnenex.singandrecord.main.RecentView;
import com.ixnenex.singandrecord.main.SingLaterView;

public final class SettingsFragment extends Fragment implements Tab 
{
	
	/**
	 * After createView this holds one child: _mainView while at root, or the sub-view opened last.
	 */
	private ViewGroup containerView;
	private View _mainView;
	/**
	 * True while the settings list is shown. isRoot and getITab report it, and doBack only acts
	 * when it is false.
	 */
	private boolean _isRoot = true;
	private MyRecordsView _myRecordsView;
	private RecentView _historyView;
	private SingLaterView _singLaterView;
	private AboutView _aboutView;
	/**
	 * Left at its last value after doBack; getITab checks _isRoot first, so the old value is
	 * ignored while at root.
	 */
	SubViewType _subViewType;
	enum SubViewType
	{
		MyRecords,
		History,
		SingLater,
		About,
	}
	
	public static SettingsFragment newInstance() 
	{
		return new SettingsFragment();
	}

	/**
	 * The passed inflater and container are not used. The view is built from MainActivity's
	 * inflater with no parent, and Utils.setFullScreen is applied before it is returned.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = createView();
		Utils.setFullScreen(view);
		return view;
	}
	
	private View createView() 
	{
		containerView = (ViewGroup)MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
		_mainView = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.settings_view, null);
		// The setting falls back to true when nothing is stored, so the box starts checked in that
		// case.
		boolean isAnimatedKaraokeBG = Utils.getSharedPrefValue("animated_karaoke_bg_setting", true);
		final CheckBox chkAnimatedBG = (CheckBox)_mainView.findViewById(R.id.chk_animated_karaoke_backgrounds);
		chkAnimatedBG.setChecked(isAnimatedKaraokeBG);
		// The whole row toggles the box: it negates the current check state, stores it, then
		// applies it. For example, a checked box saves false to preferences and is unchecked on
		// screen. The checkbox itself gets no listener here.
		_mainView.findViewById(R.id.layout_animated_karaoke_bg).setOnClickListener(new OnClickListener() {
			public final void onClick(View v) {
				boolean isAnimatedKaraokeBG = !chkAnimatedBG.isChecked();
				Utils.saveToSharedPref("animated_karaoke_bg_setting", isAnimatedKaraokeBG);
				chkAnimatedBG.setChecked(isAnimatedKaraokeBG);
			}
		});

		
		// This only opens a confirmation dialog; nothing is deleted until OK is pressed there.
		_mainView.findViewById(R.id.layout_clear_data).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearPrivateData();				
			}
		});
		
		final View signInButton = _mainView.findViewById(R.id.layout_sign_in);
		signInButton.setOnClickListener(new OnClickListener() {					
			
			@Override
			public void onClick(View v) {
				// The user is checked at click time rather than build time, so a user who signed
				// in after this view was built gets the sign-out dialog instead of the account
				// screen.
				if(AppData.getCurrentUser() == null)
				{
					AccountFragment fragment = AccountFragment.newInstance(2);
					MainActivity.getInstance().launchFragment(fragment);
				}
				else
				{
					SignOut();
				}
			}
		});
		
		// Signed-in layout: the sign-in row and its separator are hidden, and the sign-out and
		// my-records rows are shown with their separators. This is decided once, when the view is
		// built.
		if(AppData.getCurrentUser() != null)
		{
			View separatorSignIn = _mainView.findViewById(R.id.separator_sign_in);
			signInButton.setVisibility(View.GONE);
			separatorSignIn.setVisibility(View.GONE);
			View signOutButton = _mainView.findViewById(R.id.layout_sign_out);
			signOutButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SignOut();
				}
			});
			
			View separatorSignOut = _mainView.findViewById(R.id.separator_sign_out);
			signOutButton.setVisibility(View.VISIBLE);
			separatorSignOut.setVisibility(View.VISIBLE);
			_mainView.findViewById(R.id.separator_my_records).setVisibility(View.VISIBLE);
			_mainView.findViewById(R.id.layout_my_records).setVisibility(View.VISIBLE);
		}
		
		
		_mainView.findViewById(R.id.layout_my_records).setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) 
			{
				// Each sub-view row follows the same order: mark non-root, set the type, build a
				// fresh view bound to this fragment, replace the container's child, then refresh
				// the title so it reads the new getITab result.
				_isRoot = false;
				_subViewType = SubViewType.MyRecords;
				_myRecordsView = new MyRecordsView(getActivity(), SettingsFragment.this);		
				containerView.removeAllViews();
				containerView.addView(_myRecordsView);
				MainActivity.getInstance().updateHomeTitle();
			}
		});
		
		_mainView.findViewById(R.id.layout_history).setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) 
			{
				_isRoot = false;
				_subViewType = SubViewType.History;
				_historyView = new RecentView(getActivity(), SettingsFragment.this);		
				containerView.removeAllViews();
				containerView.addView(_historyView);
				MainActivity.getInstance().updateHomeTitle();
			}
		});
		_mainView.findViewById(R.id.layout_sing_later).setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) 
			{
				_isRoot = false;
				_subViewType = SubViewType.SingLater;
				_singLaterView = new SingLaterView(getActivity(), SettingsFragment.this);		
				containerView.removeAllViews();
				containerView.addView(_singLaterView);
				MainActivity.getInstance().updateHomeTitle();
			}
		});
		
		_mainView.findViewById(R.id.layout_share_app).setOnClickListener(new OnClickListener() 
		{					
			@Override
			public void onClick(View v) 
			{
				Utils.inviteFriends();
			}
			
		});
		
		_mainView.findViewById(R.id.layout_rate_app).setOnClickListener(new OnClickListener() 
		{					
			@Override
			public void onClick(View v) 
			{
				try
				{
					// Opens the store listing for this app's package name. If no installed app
					// handles market: links, the exception is printed and nothing else happens.
					MainActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW,
			                Uri.parse("market://details?id=" + MainActivity.getInstance().getApplicationContext().getPackageName())));
				}
				catch (ActivityNotFoundException e) 
				{e.printStackTrace();}
			}
			
		});
		
		_mainView.findViewById(R.id.layout_privacy_policy).setOnClickListener(new OnClickListener() 
		{					
			@Override
			public void onClick(View v) 
			{
				// The privacy page is opened through Utils.showAds with false as its first argument.
				String urlPrivacyPolicy = Utils.combinePaths("http://app-vendor.example/ad_apps/karaoke/", "privacy_statement.html");
				Utils.showAds(false, urlPrivacyPolicy);
				
			}
			
		});
		_mainView.findViewById(R.id.layout_about).setOnClickListener(new OnClickListener() {					
			@Override
			public void onClick(View v) 
			{
				_isRoot = false;
				_subViewType = SubViewType.About;
				_aboutView = new AboutView(getActivity(), SettingsFragment.this);		
				containerView.removeAllViews();
				containerView.addView(_aboutView);
				MainActivity.getInstance().updateHomeTitle();
			}
		});
		containerView.addView(_mainView);
		return containerView;
	}
	
	/**
	 * Asks for confirmation. On OK it clears stored files and shared preferences and refreshes the
	 * records list. It then re-reads the animated background setting so the checkbox matches what
	 * the store holds after clearing, and shows a done toast. Any failure is printed and the
	 * remaining steps, toast included, are skipped.
	 */
	private void clearPrivateData()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(MainActivity.getInstance().getString(R.string.confirmation));
		builder.setMessage(MainActivity.getInstance().getString(R.string.confirm_clear_data));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	try
				{
	        		FileUtils.clearData();
	        		Utils.clearSharedPref();
	        		MainActivity.getInstance().refreshMyRecords();
	        		boolean isAnimatedKaraokeBG = Utils.getSharedPrefValue("animated_karaoke_bg_setting", true);
	        		CheckBox chkAnimatedBG = (CheckBox)_mainView.findViewById(R.id.chk_animated_karaoke_backgrounds);
        			chkAnimatedBG.setChecked(isAnimatedKaraokeBG);
        			Utils.showMessageToast(MainActivity.getInstance().getString(R.string.confirm_done));
				} 
	        	catch (Throwable e) 
				{e.printStackTrace();}
	        }
	    });

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            try
				{
	            	dialog.cancel();
	            }
				catch (Throwable e) 
				{e.printStackTrace();}
	        }
	    });
		builder.show();
	}

	
	/**
	 * The confirmation is not cancelable, so only its buttons close it. OK calls fbSignOut, clears
	 * the stored user by passing null, and rebuilds the main screen with initView; failures are
	 * only printed.
	 */
	private void SignOut()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(MainActivity.getInstance().getString(R.string.confirmation));
		builder.setMessage(MainActivity.getInstance().getString(R.string.confirm_sign_out));
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	try
				{
	        		MainActivity.getInstance().fbSignOut();
	        		AppData.setUserInfo(null);
	        		MainActivity.getInstance().initView();
	            }
				catch (Throwable e) 
				{e.printStackTrace();}
	        }
	    });

		builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * The title bar values for the settings root are fixed: the settings string as title, no left
	 * or right button, no right title and no click listener.
	 */
	@Override
	public final String getTitle() {
		return MainActivity.getInstance().getString(R.string.settings);
	}
	@Override
	public final Constants.LeftTitleType getLeftTitleType() {
		return Constants.LeftTitleType.None;
	}
	@Override
	public final Constants.RightTitleType getRightTitleType() {
		return Constants.RightTitleType.None;
	}
	@Override
	public final String getRightTitle() {
		return null;
	}
	@Override
	public final boolean isRoot() {
		return _isRoot;
	}
	@Override
	public final View.OnClickListener getOnClickListener() {
		return null;
	}
	/**
	 * Restores the settings list. While already at root this does nothing, so repeated back
	 * presses change nothing more.
	 */
	@Override
	public final void doBack() {
		if(!_isRoot)
		{
			_isRoot = true;
			containerView.removeAllViews();
			containerView.addView(_mainView);
		}
	}
	/**
	 * Returns this fragment at root, otherwise the sub-view matching _subViewType, with About as
	 * the fallback for any other value. The sub-view fields are replaced each time a row is
	 * opened, so this returns the latest instance.
	 */
	@Override
	public final Tab getITab() 
	{
		if(_isRoot)
			return this;		
		else		
			if(_subViewType == SubViewType.MyRecords)
				return _myRecordsView;
			else 
				if(_subViewType == SubViewType.History)
					return _historyView;
				else
					if(_subViewType == SubViewType.SingLater)
						return _singLaterView;
					else 
						return _aboutView;
	}

}
