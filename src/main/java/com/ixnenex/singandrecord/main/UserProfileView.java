/*
 * Builds a profile header for one user: a banner fetched from a configured URL, a round-cropped
 * thumbnail, and counts of shared records, followers and followings. Each count opens the matching
 * list screen when tapped. The constructor inflates the container and profile layouts, starts both
 * image fetches, binds the counts from the UserInfo given and adds the result to this view. The
 * header's height is tied to the screen size and recomputed on each configuration change.
 */
package com.ixnenex.singandrecord.main;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;

import unnamed.UserInfo;
import unnamed.AppData;
import unnamed.Constants;
import unnamed.DownloadCallback;
import unnamed.Utils;
import unnamed.FollowListFragment;
import unnamed.UserRecordsFragment;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

public class UserProfileView extends FrameLayout {

	private UserInfo _userInfo;
	private View _profileView;
	private ViewGroup _containerView;

	public UserProfileView(Context context, UserInfo userInfo) {
		super(context);
		_userInfo = userInfo;
		
		createView();
	}
	
	private void createView() {
		_containerView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
		Utils.setFullScreen(_containerView);
		createView(_containerView);
		this.addView(_containerView);
	}
	
	private void createView(ViewGroup view) {
		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
		_profileView = inflater.inflate(R.layout.my_profile, null);
		
		resizeProfileView();
		
		// No banner is fetched when no banner URL is configured. Its target view is looked up
		// through the container rather than through _profileView.
		if (!Utils.isNullOrEmpty(AppData.getSignal().userBannerUrl)) {
			Utils.download(new DownloadCallback() {
			
				@Override
				public void returnResult(Object sender, DownloadCallback.ResultType returnType, byte[] returnData) {
					// The banner is set on the UI thread; the download's own thread may not touch the views.
					MainActivity.getInstance().runOnUiThread(new Runnable() { public void run() {
					try {
						// Any decoding or lookup failure is caught and printed, leaving the
						// default background.
						Bitmap bitmap = BitmapFactory.decodeByteArray(returnData, 0, returnData.length);
						BitmapDrawable drawable = new BitmapDrawable(bitmap);
						_containerView.findViewById(R.id.my_profile_body).setBackgroundDrawable(drawable);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					}});
				}
			}, AppData.getSignal().userBannerUrl);
		}
		
		if (!Utils.isNullOrEmpty(_userInfo.thumbUrl)) {
			final ImageView imageView = (ImageView) _profileView.findViewById(R.id.image_view_thumb);
			// Only the completion callback acts. A failed or cancelled load leaves the layout's
			// default thumbnail.
			ImageLoader.getInstance().loadImage(_userInfo.thumbUrl, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					try {
						imageView.setImageBitmap(Utils.getCroppedBitmap(loadedImage));
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});
	    }
		
		bindProfileData();
		
		view.addView(_profileView);
	}

	/**
	 * The counts are copied into the text views once. Later changes to _userInfo reach them only
	 * if the view is rebuilt.
	 */
	private void bindProfileData() {
		TextView tvSharedNumber = (TextView) _profileView.findViewById(R.id.text_view_num_shared);
		tvSharedNumber.setText(Integer.toString(_userInfo.recordedCount));
		_profileView.findViewById(R.id.layout_shared).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap builds a fresh fragment from the same _userInfo given to this view.
				UserRecordsFragment fragment = UserRecordsFragment.newInstance(_userInfo);
				MainActivity.getInstance().launchFragment(fragment);
			}
		});
	
		TextView tvFollowerNumber = (TextView) _profileView.findViewById(R.id.text_view_num_followers);
    	tvFollowerNumber.setText(Integer.toString(_userInfo.followerCount));
    	TextView tvFollowerLabel = (TextView) _profileView.findViewById(R.id.text_view_num_followers_label);
    	_profileView.findViewById(R.id.layout_followers).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FollowListFragment fragment = FollowListFragment.newInstance(_userInfo, Constants.FollowType.Follower);
				MainActivity.getInstance().launchFragment(fragment);
			}
		});
    	
    	// Counts of 0 and 1 take the singular label and anything above 1 the plural. For example,
    	// 1 gives "follower" and 5 gives "followers".
    	if (_userInfo.followerCount > 1) {
    		tvFollowerLabel.setText("followers");
    	} else {
    		tvFollowerLabel.setText("follower");
    	}
    	
    	TextView tvFollowingNumber = (TextView) _profileView.findViewById(R.id.text_view_num_followings);
    	tvFollowingNumber.setText(Integer.toString(_userInfo.followingCount));
    	_profileView.findViewById(R.id.layout_following).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FollowListFragment fragment = FollowListFragment.newInstance(_userInfo, Constants.FollowType.Following);
				MainActivity.getInstance().launchFragment(fragment);
			}
		});
    	
    	TextView tvFollowingLabel = (TextView) _profileView.findViewById(R.id.text_view_num_followings_label);

    	// Same rule as for followers: 0 or 1 gives "following", 2 or more gives "followings".
    	if (_userInfo.followingCount > 1) {
    		tvFollowingLabel.setText("followings");
    	} else {
    		tvFollowingLabel.setText("following");
    	}
	}
	
	/**
	 * In landscape the height is three quarters of the screen height; in portrait it is three
	 * quarters of the screen width. For example, a portrait width of 1080 gives 1080 * 3 / 4 =
	 * 810.
	 */
	private void resizeProfileView() {
		boolean isLandscape = MainActivity.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (isLandscape) {
			_profileView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getScreenHeight() * 3 / 4));
		} else {
			_profileView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getScreenWidth() * 3 / 4));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		resizeProfileView();
	}
}
