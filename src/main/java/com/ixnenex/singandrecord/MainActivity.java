/*
 * Hosts every screen as a fragment in one content frame and keeps a static reference to itself so
 * that timers, callbacks and other classes can reach it. It also coordinates ads, sign-in,
 * background image downloads, usage timing, and headset and phone-call events. onCreate runs setup
 * in a fixed order: image loader, data reset, storage folders, first screen, version download,
 * timers, ad registration, headset receiver, background images, Facebook helper and phone
 * listener. Navigation goes through launchFragment, replaceFragment and doBackStep, and each of
 * these refreshes orientation, header or banner for whichever fragment ends up current. Several
 * Timer threads post work back through runOnUiThread and share flags such as _isInApp,
 * _isPendingToShowAds and _pendingToSing with the lifecycle callbacks and the ad logic.
 */
package com.ixnenex.singandrecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ixnenex.singandrecord.main.AdsBannerView;
import com.ixnenex.singandrecord.main.SignUpDialogView;
import com.ixnenex.singandrecord.views.LoadingView;
import com.smaato.soma.toaster.ToasterLayout$1;
import com.startapp.android.publish.StartAppAd;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONObject;

import unnamed.AdSwitch;
import unnamed.BusyAnimator;
import unnamed.AppData;
import unnamed.Constants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import unnamed.FileUtils;
import unnamed.UserDetailsFragment;
import unnamed.GoogleAccounts;
import unnamed.GetUserInfoTask;
import unnamed.PreSingFragment;
import unnamed.SongListManager;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.ImageLoader;
import unnamed.SignInEmailFragment;
import unnamed.SignInFragment;
import unnamed.MainTabsFragment;
import unnamed.BaseFragment;
import unnamed.SongPlayerFragment;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import unnamed.SymbolTable;
import unnamed.Request;
import unnamed.DownloadCallback;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import unnamed.ShareSongFragment;
import unnamed.SignUpFragment;
import unnamed.FinishSingFragment;
import unnamed.SongInfo;
import unnamed.Tab;
import unnamed.VersionManager;
import unnamed.UserInfo;
import unnamed.Utils;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class MainActivity extends FragmentActivity {
	public static final String SAVED_STATE_ACTION_BAR_HIDDEN = "saved_state_action_bar_hidden";
	/**
	 * Busy overlay returned by BusyAnimator when sign-up starts; the same view is handed back when
	 * it is hidden.
	 */
	private LoadingView _busyView;
	private MainTabsFragment _mainView;
	private int _bgIndex;
	public Dialog mDialogSignIn;
	public SongInfo currentSong;
	private UserInfo _currentUser;
	/**
	 * Written by AccountServiceCallback when an account is picked, then passed to GetUserInfoTask
	 * in loginByGoogle.
	 */
	String _emailSelected;
	private HeadsetReceiver myReceiver;
	private boolean _isLoading;
	private boolean _isHeadphonePlugged;
	/**
	 * Set at the start of onCreate and returned by getInstance; it is null before the first
	 * onCreate.
	 */
	static MainActivity _instance;
	private Session fbSession;
	public String mSearchQuery;
	public int mSearchCurrentTabIndex;
	public BusyAnimator mBusyAnimator;
	/**
	 * Set by initActivity: false when external storage isn't mounted or folder setup threw.
	 */
	public boolean mHasSDCard = true;
	private InterstitialAd interstitial;
	/**
	 * _isInApp is true between onResume and onPause; interstitials and the periodic usage save run
	 * only while it is true.
	 */
	boolean _isInApp = true, _isOutside;
	/**
	 * Once any interstitial has shown, showIntersitialAds throttles with the repeat interval
	 * instead of the first-show interval.
	 */
	boolean _isShowIntersitial = false;
	/**
	 * The startup timer keeps trying to show an ad while this is true; a shown ad or
	 * removePendingToShowAds clears it.
	 */
	private boolean _isPendingToShowAds = true;
	private boolean _isPendingForPlaying;
	/**
	 * Chooses the portrait file name or its "_land." variant while background images download; the
	 * download chain toggles it.
	 */
	private boolean _isPortrait = true;
	/**
	 * Armed by the first back press that exits; a second press while armed ends the app.
	 */
	private boolean _isReadyToExit = false;
	private boolean _isSingAndSave;
	private boolean _isReadyToShowAdsAuto;
	Timer _timer;
	TimerTask _task;
	private TimerTask _taskAds;
	private TimerTask _taskForExit;
	private Timer _timerAds;
	private Timer _timerForExit;
	private String[] paths;
	private StartAppAd startAppAd;
	/**
	 * Set when startSing showed an ad instead of starting; onResumeFragments then retries with the
	 * stored _songInfo and _isSingAndSave.
	 */
	private boolean _pendingToSing;
	private SongInfo _songInfo;
	/**
	 * Checked in onResumeFragments, which sends the task to the back once and then clears the
	 * flag.
	 */
	boolean _isSleepToHome = false;
	boolean _isExit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Each step after setContentView runs inside one try, so a throw skips every later step
		// and is only printed.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Set before any setup step, because those steps and their timers reach the activity
		// through getInstance.
		_instance = this;

		try {
			initImageLoader();
			AppData.resetData();
			// initActivity must precede loadMainBGImage, whose paths are built from the
			// Constants.FOLDER_APP value it sets.
			initActivity();
			initAccount();
			downloadNewVersion();

			// Both clocks start at launch: _startedTime times interstitial throttling, and
			// _startedTimeAds times the usage interval that saveUsingTime records.
			_startedTime = new Date().getTime();
			_startedTimeAds = _startedTime;
			processUsingTime();

			registerAdsId();
			showAdsOnStart();
			// Created here but registered only in onResume and unregistered in onPause, so the two
			// calls stay paired.
			myReceiver = new HeadsetReceiver();
			
			loadMainBGImage();
			
			initAccountHandler();
			initPhoneCall();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// When doBackStep finds nothing to go back to, back turns into the two-press exit handled
		// by exit().
		boolean handled = doBackStep();

		if (!handled) {
			exit();
		}
	}

	@Override
	public void onResumeFragments() {
		super.onResumeFragments();

		try {
			// Forwards the resume to StartApp only when registerStartappAdsID created an ad
			// object.
			if (startAppAd != null) {
				startAppAd.onResume();
			}

			if (_isExit) {
				finish();
				System.exit(1);
			} else {
				if (_isSleepToHome) {
					moveTaskToBack(true);
					_isSleepToHome = false;
				}
				
				if (_pendingToSing) {
					// fromSong is false here, so startSing starts at once without trying another
					// ad, and it clears _pendingToSing itself.
					startSing(_songInfo, _isSingAndSave, false);
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Force to close
	 */
	private void exit() {
		// A second press while the 3-second window is open finishes the activity and ends the
		// process.
		if (_isReadyToExit) {
			finish();
			System.exit(1);
		}

		// _timerForExit is null only when no window is open, so presses inside the window don't
		// stack timers.
		if (_timerForExit == null) {
			_isReadyToExit = true;

			Utils.showMessageToast("Press back again to exit.");
			_timerForExit = new Timer();
			_taskForExit = new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the Timer's own thread, so the disarm is posted to the UI
					// thread, where the back handler reads these fields.
					getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_isReadyToExit = false;

							if (_taskForExit != null) {
								_taskForExit.cancel();
								_taskForExit = null;
								_timerForExit = null;
							}
						}
					});
				}
			};

			_timerForExit.schedule(_taskForExit, 3000);
		}
	}

	public static MainActivity getInstance() {
		return _instance;
	}

	public void initActivity() {
		// Stays true unless the mounted branch gets past getExternalFilesDir, so any other storage
		// state leaves FOLDER_APP null.
		boolean standardExternalStorage = true;
		String state = Environment.getExternalStorageState();

		try {
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				File file = getExternalFilesDir(null);
				mHasSDCard = true;

				standardExternalStorage = false;
				// For example, an app files dir of /x gives /x/records, /x/data and /x/sources for
				// the three folders below.
				Constants.FOLDER_APP = file.getAbsolutePath();

				// Initializing folder.
				Constants.FOLDER_RECORDS = Constants.FOLDER_APP + "/records";
				Constants.FOLDER_DATA = Constants.FOLDER_APP + "/data";
				Constants.FOLDER_SOURCE = Constants.FOLDER_APP + "/sources";
			}

			if (standardExternalStorage) {
				Constants.FOLDER_APP = null;
				mHasSDCard = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Constants.FOLDER_APP = null;
			mHasSDCard = false;
		}

		// FileUtils.init runs last, after the folder constants have been set or cleared.
		mBusyAnimator = new BusyAnimator(this);
		FileUtils.init();
	}

	private void initImageLoader() {
		try {
			// One shared loader config: memory and disk caching, exact scaling, a 300 ms fade-in,
			// 5 threads, a 50 MB disk cache with MD5 file names, and LIFO order so the newest
			// requests load first.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY).displayer(new FadeInBitmapDisplayer(300)).build();

			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
					.defaultDisplayImageOptions(options)
					.threadPoolSize(5)
					.writeDebugLogs()
					.diskCacheFileNameGenerator(new Md5FileNameGenerator())
					.diskCacheSize(50 * 1024 * 1024) // 50 Mb
					.tasksProcessingOrder(QueueProcessingType.LIFO).build();
			// Initialize ImageLoader with configuration.
			ImageLoader.getInstance().init(config);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public static boolean isSDK4xOrGreater() {
		// True on API 14 (ICE_CREAM_SANDWICH) or newer.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public void setNavVisibility(boolean visible) {
		// Only FLAG_FULLSCREEN changes: false sets it and hides the status bar, true clears it,
		// and the bit operations leave the other flags as they were.
		WindowManager.LayoutParams attrs = getWindow().getAttributes();

		if (!visible) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}

		getWindow().setAttributes(attrs);
	}

	public static boolean isSDK30orGreater() {
		// True on API 13 (HONEYCOMB_MR2) or newer.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
	}

	public void refreshMyRecords() {
		if (_mainView != null) {
			_mainView.refreshMyRecords();
		}
	}

	public void refreshMyProfile() {
		if (_mainView != null) {
			_mainView.refreshMyProfile();
		}
	}

	public Fragment launchFragment(Fragment fragment) {
		// Adds the fragment on top unless one with the same tag exists; in that case the stack is
		// popped back to that entry and the existing instance is returned. A newly added fragment
		// returns null.
		Fragment res = null;
		String tag = fragment.getClass().getName();

		if (fragment.getArguments() != null && fragment.getArguments().containsKey("FragmentId")) {
			// The tag is the class name plus an optional FragmentId, e.g. "pkg.SongPlayerFragment"
			// and id "42" give "pkg.SongPlayerFragment42", so two players for different ids get
			// separate entries.
			tag += fragment.getArguments().getString("FragmentId");
		}

		FragmentManager fm = getInstance().getSupportFragmentManager();
		FragmentTransaction ft;
		Fragment currentFragment = fm.findFragmentByTag(tag);

		if (currentFragment == null) {
			// Pauses any open player before a new one goes on top.
			pausePreviosPlayer(fragment);

			ft = fm.beginTransaction();
			ft.add(R.id.content_frame, fragment, tag);
			ft.addToBackStack(tag);

			ft.commit();
		} else {
			// Flag 0 pops only the entries above the tagged one, which stays on top.
			fm.popBackStack(tag, 0);
			res = currentFragment;
			
			if(fragment instanceof SignInFragment){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}

		return res;
	}

	public boolean replaceFragment(Fragment fragment) {
		// Clears the whole back stack and leaves the fragment as its only entry, returning true.
		// Returns false without change when a fragment with that tag exists and the stack holds
		// exactly one entry, which means it is already the sole screen.
		boolean res;
		String tag = fragment.getClass().getName();

		if (fragment.getArguments() != null && fragment.getArguments().containsKey("FragmentId")) {
			tag += fragment.getArguments().getString("FragmentId");
		}

		FragmentManager fm = getInstance().getSupportFragmentManager();
		FragmentTransaction ft;
		Fragment currentFragment = fm.findFragmentByTag(tag);

		if (currentFragment == null || getSupportFragmentManager().getBackStackEntryCount() != 1) {
			// POP_BACK_STACK_INCLUSIVE with a null name pops every entry, for example a stack of
			// main, player and share collapses before the new root is added.
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

			ft = fm.beginTransaction();
			ft.replace(R.id.content_frame, fragment, tag);
			ft.addToBackStack(tag);

			ft.commit();

			if(fragment instanceof SignInFragment){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			res = true;
		} else {
			res = false;
		}

		return res;
	}

	public List<Fragment> getFragments() {
		return getSupportFragmentManager().getFragments();
	}

	private boolean isRootLevel() {
		// The manager's list can keep null slots after removals, so only non-null fragments are
		// counted; a null list or at most one fragment counts as root level.
		boolean res = false;

		if (getSupportFragmentManager().getFragments() != null) {
			int count = 0;

			for (int i = 0; i < getSupportFragmentManager().getFragments().size(); i++) {
				if (getSupportFragmentManager().getFragments().get(i) != null) {
					count++;
				}
			}

			res = count <= 1;
		} else {
			res = true;
		}

		return res;
	}

	public boolean doBackStep() {
		// Back first moves within the current fragment's Tab when that Tab isn't at its root.
		// Otherwise one back-stack entry is popped, but only when more than one exists, so the
		// last screen is never popped. The method returns false only when nothing was popped.
		boolean handled = true;

		BaseFragment fragment = getCurrentFrag();
		if (fragment instanceof BaseFragment) {
			Tab tab = fragment.getTab();
			if (tab != null && !tab.isRoot()) {
				tab.doBack();
				updateHomeTitle();

				return handled;
			}
		}

		handled = false;

		if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
			getSupportFragmentManager().popBackStackImmediate();
			handled = true;
		}

		fragment = getCurrentFrag();
		if (fragment instanceof SignInFragment) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		try {
			// A signed-in user who returns to a tabs screen that isn't in account mode gets a
			// fresh main view, and initView replaces the whole stack.
			if (fragment instanceof MainTabsFragment) {
				if (AppData.getCurrentUser() != null && !((MainTabsFragment) fragment).isInAccount()) {
					initView();
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		updateHomeTitle();
		visibleHeader(true);

		// Re-applies the orientation-dependent fullscreen, header and banner state for the screen
		// now on top.
		onConfigurationChanged(getResources().getConfiguration());

		return handled;
	}

	public BaseFragment getCurrentFrag() {
		BaseFragment fragment = null;
		// Null when the frame is empty or holds a fragment that isn't a BaseFragment, and callers'
		// instanceof checks rely on that.
		Fragment temp = getSupportFragmentManager().findFragmentById(R.id.content_frame);

		if (temp instanceof BaseFragment) {
			fragment = (BaseFragment) temp;
		}

		return fragment;
	}

	private void pausePreviosPlayer(Fragment fragment) {
		try {
			// Only a new player triggers this, and every open player is paused so none keeps
			// playing under it.
			if (fragment instanceof SongPlayerFragment) {
				for (int i = getSupportFragmentManager().getFragments().size() - 1; i >= 0; i--) {
					Fragment temp = getSupportFragmentManager().getFragments().get(i);
					if (temp instanceof SongPlayerFragment) {
						((SongPlayerFragment) temp).pause();
					}
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void visibleBannerAds() {
		visibleBannerAds(AppData.getVersionInfo().ShowBannerAds);
	}

	private void visibleBannerAds(boolean visible) {
		// Moves the single banner view onto the current screen, either into the tabs screen's
		// banner layout or into the activity body. It is detached first because a view can have
		// only one parent. It is then forced hidden on sign-in screens, and on the player unless
		// full ads are enabled.
		try {
			if (_bannerView != null) {
				BaseFragment fragment = getCurrentFrag();
				ViewGroup parent = (ViewGroup) _bannerView.getParent();

				if (parent != null) {
					parent.removeView(_bannerView);
				}

				if (fragment instanceof MainTabsFragment) {
					((MainTabsFragment) fragment).getLayoutBannerAds().addView(_bannerView);
				} else {
					((ViewGroup) findViewById(R.id.layout_body)).addView(_bannerView);
				}

				if (fragment instanceof SignInFragment || fragment instanceof SignUpFragment
						|| fragment instanceof SignInEmailFragment) {
					visible = false;
				}

				if (fragment instanceof SongPlayerFragment && !AppData.getVersionInfo().EnableFullAds) {
					visible = false;
				}

				if (_bannerView != null) {
					if (visible) {
						_bannerView.setVisibility(View.VISIBLE);
					} else {
						_bannerView.setVisibility(View.GONE);
					}
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public boolean isAdsShowing() {
		boolean res = false;

		try {
			if (_bannerView != null && _bannerView.getVisibility() == View.VISIBLE) {
				res = true;
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return res;
	}

	/**
	 * Registers StartApp, the AdMob interstitial and the banner, all from the current AppData
	 * version info.
	 */
	private void registerAdsId() {
		// Registry Startapp
		registerStartappAdsID();

		// Registry register Admob
		registerAdmobAdsId();

		// Register banner ads (Admod, Smatto).
		registerBannerAppAdsId(AppData.getVersionInfo().ShowBannerAds, AppData.getVersionInfo().AdmobAdUnitId,
				AppData.getVersionInfo().SmaatoPublisherId, AppData.getVersionInfo().SmaatoAdspaceId,
				AppData.getVersionInfo().BannerTypes, AppData.getVersionInfo().EnableCustomAds);
	}

	public void registerBannerAppAdsId(boolean showBannerAds, String admobAdUnitId, int smaatoPublisherId,
			int smaatoAdspaceId, String bannerTypes, boolean enableCustomAds) {
		try {
			// Destroys the previous banner before making a new one, and visibleBannerAds then
			// places the new one.
			if (_bannerView != null) {
				_bannerView.destroy();
			}

			_bannerView = new AdsBannerView(this, showBannerAds, admobAdUnitId, smaatoPublisherId, smaatoAdspaceId,
					bannerTypes, enableCustomAds);
			visibleBannerAds();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void registerAdmobAdsId() {
		registerAdmobAdsId(AppData.getVersionInfo().AdmobIntersitialAdUnitId);
	}

	public void registerAdmobAdsId(String admobIntersitialAdUnitId) {
		try {
			// An empty unit id leaves interstitial as it was, null on the first call, and
			// showIntersitialAds checks for that.
			if (!Utils.isNullOrEmpty(admobIntersitialAdUnitId)) {
				interstitial = new InterstitialAd(this);

				interstitial.setAdUnitId(admobIntersitialAdUnitId);

				// Create ad request.
				AdRequest adRequest = new AdRequest.Builder().build();

				// Begin loading your interstitial.
				interstitial.loadAd(adRequest);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void registerStartappAdsID() {
		registerStartappAdsID(AppData.getVersionInfo().DevId, AppData.getVersionInfo().AdsId);
	}

	public void registerStartappAdsID(String devId, String adsId) {
		// StartApp is set up only when devId is non-empty; otherwise startAppAd stays null, which
		// onResumeFragments and showIntersitialAds check.
		if (!Utils.isNullOrEmpty(devId)) {
			ToasterLayout$1.b(devId, adsId);
			startAppAd = new StartAppAd(this);
			startAppAd.loadAd();
		}
	}

	private boolean showAdmobAds() {
		boolean res = false;
		try {
			// AdMob interstitial objects show only once, so right after showing, a new one is
			// built and starts loading for the next call.
			if (interstitial.isLoaded()) {
				interstitial.show();
				interstitial = new InterstitialAd(this);
				interstitial.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
					}
				});
				interstitial.setAdUnitId(AppData.getVersionInfo().AdmobIntersitialAdUnitId);

				// Create ad request.
				AdRequest adRequest = new AdRequest.Builder().build();

				// Begin loading your interstitial.
				interstitial.loadAd(adRequest);

				_isPendingToShowAds = false;
				// Throttling in showIntersitialAds counts from this show, and the startup timer
				// stops because _isPendingToShowAds is now false.
				_startedTime = new Date().getTime();
				_isShowIntersitial = true;
				res = true;
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return res;
	}

	private void showAdsOnStart() {
		// Every 3 s, starting 3 s after launch, tries an interstitial on the UI thread while
		// ShowIntersitialAdsWhenStart is set. Once an ad has shown, the next tick cancels the
		// timer. If the setting is off, the ticks do nothing.
		if (_timer == null) {
			_timer = new Timer();

			_task = new TimerTask() {
				@Override
				public void run() {
					try {
						if (AppData.getVersionInfo().ShowIntersitialAdsWhenStart) {
							if (!_isPendingToShowAds) {
								_timer.cancel();
								_task.cancel();
								_task = null;
								_timer = null;
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showIntersitialAds(false);
									}
								});
							}
						}
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			};
		}

		_timer.schedule(_task, 3000, 3000);
	}

	public void removePendingToShowAds() {
		_isPendingToShowAds = false;
	}

	/**
	 * Shows an interstitial ad (StartApp or AdMob).
	 */
	public boolean showIntersitialAds(boolean fromService) {
		// Returns true only when an ad was shown, and nothing shows while paused. With
		// fromService, ads are throttled: the first waits ShowAdsInRunningTime ms from
		// _startedTime and later ones wait ShowAdsInRunningRepeatTime. For example, with a repeat
		// of 60000 and the last ad 45 s ago, 45000 is not over 60000, so nothing shows.
		boolean res = false;
		try {
			if (_isInApp) {
				long elapsedMillis = new Date().getTime() - _startedTime;
				int showAdsTime = _isShowIntersitial ? AppData.getVersionInfo().ShowAdsInRunningRepeatTime
						: AppData.getVersionInfo().ShowAdsInRunningTime;

				if (!fromService || elapsedMillis > showAdsTime) {
					if (AdSwitch.isStartAppEnabled()) {
						if (startAppAd != null && startAppAd.isReady()) {
							startAppAd.showAd();
							// The next StartApp ad starts loading right away so that a later call
							// finds one ready.
							startAppAd.loadAd();
							_isPendingToShowAds = false;
							_isShowIntersitial = true;
							_startedTime = new Date().getTime();
							res = true;
						}
					} else {
						boolean loaded = interstitial != null && interstitial.isLoaded();

						if (loaded) {
							showAdmobAds();
						}
						// The AdMob branch reports success exactly when an ad was loaded and
						// showAdmobAds was called.
						res = loaded;
					}
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return res;
	}

	/**
	 * Rotate ads banner.
	 */
	public void rotateCheckingCondition(boolean nextPage) {
		try {
			if (_bannerView != null) {
				_bannerView.rotateCheckingCondition(nextPage);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void runInNextLoopUI(final Runnable runnable, long postDelayed) {
		// Runs the runnable on the UI thread after postDelayed ms, using a one-shot Timer. The
		// task stays in the static mTimerCallback list until it fires and then removes itself, and
		// any exception is swallowed.
		Timer timer = new Timer();

		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try {
					runOnUiThread(runnable);
					removeTimerTask(this);
				} catch (Throwable e) {
				}
			}
		};

		// The shared list is created lazily; its capacity of 3 is only the starting size.
		if (mTimerCallback == null) {
			mTimerCallback = new Vector<TimerTask>(3);
		}

		synchronized (mTimerCallback) {
			mTimerCallback.add(task);
		}

		timer.schedule(task, postDelayed);
	}

	static void removeTimerTask(TimerTask task) {
		synchronized (mTimerCallback) {
			mTimerCallback.remove(task);
		}
	}

	private void downloadNewVersion() {
		// _numOfTry counts calls: the fourth and later only show a network-error toast, and calls
		// after the first wait 2 s. onCreate's call is attempt 1, so it downloads at once.
		_numOfTry++;

		if (_numOfTry > 3) {
			Utils.showMessageToast("Network error!");
			return;
		}

		if (_numOfTry > 1) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		Utils.download(new DownloadCallback() {
			@Override
			public void returnResult(Object sender, DownloadCallback.ResultType result, byte[] data) {
				if (result == DownloadCallback.ResultType.Success) {
					try {
						String xmlString = new String(data);
						// The downloaded bytes are handed to VersionManager as an XML string; a
						// failed download is ignored and a parse error is only printed.
						VersionManager.processUpdateVersion(xmlString);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}, Utils.buildUrlNoCache(Utils.combinePaths("http://media.example/ad_apps/karaoke/", "app_1.xml")));
	}

	public String getAppName() {
		return getString(R.string.app_name);
	}

	@Override
	public void onResume() {
		{
			// Registered on each resume to pair with the unregister in onPause.
			final IntentFilter iFilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
			registerReceiver(myReceiver, iFilter);
		}
		super.onResume();

		try {
			if (uiHelper != null) {
				uiHelper.onResume();
			}

			_isInApp = true;
			// Restarting the usage clock leaves time spent in the background out of the total.
			_startedTimeAds = new Date().getTime();

			// Set by onActivityResult when the sing screen (request 1) returns OK; the app steps
			// back and then opens the finish screen for currentSong.
			if (_isPendingAction) {
				_isPendingAction = false;
				doBackStep();

				FinishSingFragment detailFragment = FinishSingFragment.newInstance(currentSong, false);
				launchFragment(detailFragment);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		unregisterReceiver(myReceiver);
		super.onPause();

		try {
			if (uiHelper != null) {
				uiHelper.onPause();
			}

			// Records time used up to this pause before _isInApp goes false and stops ads and the
			// timer's saves.
			saveUsingTime();

			_isInApp = false;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the usage timer and call-state listening so that neither reaches this activity
		// after destroy.
		if (_timerAds != null) {
			_timerAds.cancel();
		}
		if (mTelephonyMgr != null) {
			mTelephonyMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		super.onDestroy();
	}

	@Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Request 1 is the sing screen from startSing. Codes 2 and 3 fetch user info through
            // loginByGoogle, with the code reused as the finishSignIn action (2 opens the main
            // view, 3 follows). Codes 6 to 8 go to the tabs screen, the sign-up screen or the open
            // sign-up dialog, in that order. Every result also reaches the Facebook helper.
            try {
                _isPendingAction = false;
                if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                    _isPendingAction = true;
                }

                // GOOGLE ACCOUNTS
                if ((requestCode == 2 || requestCode == 3) && resultCode == Activity.RESULT_OK) {
                    loginByGoogle(requestCode);
                }

                if (requestCode == 7 || requestCode == 6 || requestCode == 8) {
                    BaseFragment fragment = getCurrentFrag();

                    if (fragment instanceof MainTabsFragment) {
                        ((MainTabsFragment) fragment).onActivityResult(requestCode, resultCode, data);
                    } else if (fragment instanceof SignUpFragment) {
                        ((SignUpFragment) fragment).onActivityResult(requestCode, resultCode, data);
                    } else if (mDialogSignIn != null && mDialogSignIn.isShowing()) {
                        View temp = mDialogSignIn.findViewById(R.layout.sign_up_view);
                        if (temp instanceof SignUpDialogView) {
                            ((SignUpDialogView) temp).onActivityResult(requestCode, resultCode, data);
                        }
                    }
                }

                if (uiHelper != null) {
                    uiHelper.onActivityResult(requestCode, resultCode, data);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		try {
			if (uiHelper != null) {
				uiHelper.onSaveInstanceState(outState);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Landscape hides the status bar and the banner. The header is hidden in landscape only
		// while a YouTube player is playing on the finish or player screen. doBackStep also calls
		// this with the current configuration.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setNavVisibility(false);
		} else {
			setNavVisibility(true);
		}

		try {
			BaseFragment fragment = getCurrentFrag();
			if (fragment instanceof FinishSingFragment) {
				if (((FinishSingFragment) fragment).isYoutubePlayerPlaying()) {
					if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						visibleHeader(false);
					} else {
						visibleHeader(true);
					}

					((FinishSingFragment) fragment).onConfigurationChanged(newConfig);
				}
			}

			if (fragment instanceof SongPlayerFragment) {
				if (((SongPlayerFragment) fragment).isYoutubePlayerPlaying()) {
					if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						visibleHeader(false);
					} else {
						visibleHeader(true);
					}

					((SongPlayerFragment) fragment).onConfigurationChanged(newConfig);
				}
			}

			boolean visible = true;
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				visible = false;
			}

			visibleBannerAds(visible);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void visibleHeader(boolean visible) {
		BaseFragment fragment = getCurrentFrag();
		// The sign-in screen always hides the header, whatever is passed in.
		if (fragment instanceof SignInFragment) {
			visible = false;
		}

		View header = findViewById(R.id.layout_header);

		if (visible) {
			header.setVisibility(View.VISIBLE);
		} else {
			header.setVisibility(View.GONE);
		}
	}

	public void setTitle(String value) {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		// Leaves 74 points for the side icons: if those come to 148 px on a 720 px wide screen,
		// the title gets 572 px.
		int width = Utils.getScreenWidth() - Utils.pointToPixels(74);
		tvTitle.setWidth(width);
		tvTitle.setText(value);
	}

	public void processLeftTitle(Constants.LeftTitleType type) {
		View imageView = findViewById(R.id.img_back);
		View layoutLeftTitle = findViewById(R.id.layout_left_header);

		if (type == Constants.LeftTitleType.None) {
			layoutLeftTitle.setVisibility(View.GONE);
		} else {
			layoutLeftTitle.setVisibility(View.VISIBLE);
		}

		// The back image is always hidden here; showBackIcon shows it again when the screen isn't
		// at root.
		imageView.setVisibility(View.GONE);
	}

	public void processRightTitle(Constants.RightTitleType type, String name, OnClickListener listener) {
		ImageView imageView = (ImageView) findViewById(R.id.img_right);
		View layoutRightTitle = findViewById(R.id.layout_right_header);

		if (type == Constants.RightTitleType.None) {
			layoutRightTitle.setVisibility(View.GONE);
		} else {
			layoutRightTitle.setVisibility(View.VISIBLE);
		}

		if (!Utils.isNullOrEmpty(name)) {
			Resources resources = getResources();
			// name is looked up as a drawable resource name; an unknown name gives id 0, which
			// getDrawable rejects with an exception.
			int resourceId = resources.getIdentifier(name, "drawable", getPackageName());
			Drawable drawable = resources.getDrawable(resourceId);
			imageView.setImageDrawable(drawable);
		}

		// A null listener keeps whatever click handler the right header already had.
		if (listener != null) {
			layoutRightTitle.setOnClickListener(listener);
		}
	}

	public void showBackIcon() {
		View imageView = findViewById(R.id.img_back);
		View layoutLeftTitle = findViewById(R.id.layout_left_header);

		imageView.setVisibility(View.VISIBLE);
		layoutLeftTitle.setVisibility(View.VISIBLE);

		layoutLeftTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doBackStep();
			}
		});
	}

	public void updateHomeTitle() {
		try {
			BaseFragment current = getCurrentFrag();
			visibleHeader(true);

			if (current != null) {
				Tab tab = current.getTab();

				if (tab != null) {
					setTitle(tab.getTitle());
					processLeftTitle(tab.getLeftTitleType());
				} else {
					setTitle(current.mTitle);
				}

				// A screen with no tab counts as a root, as doBackStep takes it.
				boolean isRoot = tab == null || tab.isRoot();
				// The back icon appears unless the screen is at a tab root and only one fragment
				// is live; for example, a tab root with a second fragment still shows back.
				boolean isInMainTabBar = isRoot && isRootLevel();
				if (!isInMainTabBar) {
					showBackIcon();

					current.resetTitle();
				}

				if (tab != null) {
					processRightTitle(tab.getRightTitleType(), tab.getRightTitle(), tab.getOnClickListener());
				} else {
					processRightTitle(Constants.RightTitleType.None, null, null);
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public void loadMainBGImage() {
		try {
			// Main background image.
			if (!Utils.isNullOrEmpty(AppData.getVersionInfo().MainBGImage)) {
				String fileName = AppData.getVersionInfo().MainBGImage;
				
				if(!_isPortrait){
					fileName = AppData.getVersionInfo().MainBGImage.replace(".", "_land.");
				}
				
				String path = Utils.combinePaths(Constants.FOLDER_APP, "sing_images", fileName);
	
				// A name that resolves outside sing_images, for example one containing "../", is
				// not downloaded, and the animation list starts at once.
				if (!isInFolder(Utils.combinePaths(Constants.FOLDER_APP, "sing_images"), path)) {
					initBGImages();
				} else if (!FileUtils.exists(path)) {
					Request download = Utils.download(new DownloadCallback() {
						@Override
						public void returnResult(Object sender, DownloadCallback.ResultType result, byte[] data) {
							try {
								// The file name is read back from the request's dataContext, which
								// is set just after download is called.
								String fileName = ((Request) sender).dataContext.toString();
								if (result == DownloadCallback.ResultType.Success) {
									String path = Utils.combinePaths(Constants.FOLDER_APP, "sing_images", fileName);
									Utils.createAllDirs(Utils.combinePaths(Constants.FOLDER_APP, "sing_images"));
									FileUtils.save(data, path);
									
									// Load other landscape image.
									if(_isPortrait){
										_isPortrait = false;
										loadMainBGImage();
									} else {
										initBGImages();
									}
								}
							} catch (Throwable ex) {
								ex.printStackTrace();
							}
						}
					}, Utils.combinePaths("http://media.example/ad_apps/karaoke/", "sing_images", fileName));
	
					download.dataContext = fileName;
				} else {
					// When the file already exists, the landscape variant isn't checked here and
					// the animations start directly.
					initBGImages();
				}
			} else {
				initBGImages();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	private void initBGImages() {
		// Load bg animation.
		paths = AppData.getVersionInfo().AnimationBGs.split("[,]");
		// AnimationBGs is comma-separated, e.g. "a.png,b.png" gives two entries; the walk restarts
		// at index 0 in portrait.
		_bgIndex = 0;
		_isPortrait = true;
		loadBGImageItem();
	}

	private void loadBGImageItem() {
		// Walks paths with _bgIndex and _isPortrait: for each entry the portrait file and then the
		// landscape file, stopping when the index reaches paths.length. For [a.png,b.png] the
		// order is a.png, a_land.png, b.png, b_land.png. Files that exist are passed over by
		// direct recursion, and a new download continues the walk from its callback.
		try {
			if (_bgIndex != paths.length) {
				String fileName = paths[_bgIndex];
				
				if(!_isPortrait){
					fileName = paths[_bgIndex].replace(".", "_land.");
				}
				
				String path = Utils.combinePaths(Constants.FOLDER_APP, "sing_images", fileName);

				// A name outside the folder skips both variants of that entry.
				if (!isInFolder(Utils.combinePaths(Constants.FOLDER_APP, "sing_images"), path)) {
					_isPortrait = true;
					_bgIndex += 1;

					loadBGImageItem();
				} else if (!FileUtils.exists(path) && !FileUtils.isInProgress(fileName)) {
					Request download = Utils.download(new DownloadCallback() {
						@Override
						public void returnResult(Object sender, DownloadCallback.ResultType result, byte[] data) {
							try {
								String fileName = ((Request) sender).dataContext.toString();
								// A failed download stops the walk at this file.
								if (result == DownloadCallback.ResultType.Success) {
									String path = Utils.combinePaths(Constants.FOLDER_APP, "sing_images", fileName);
									Utils.createAllDirs(Utils.combinePaths(Constants.FOLDER_APP, "sing_images"));
									FileUtils.save(data, path);

									if(_isPortrait){
										_isPortrait = false;
									} else {
										_isPortrait = true;
										_bgIndex += 1;
									}
									
									loadBGImageItem();
								}
							} catch (Throwable ex) {
								ex.printStackTrace();
							}
						}
					}, Utils.combinePaths("http://media.example/ad_apps/karaoke/", "sing_images", fileName));

					download.dataContext = fileName;
				} else {
					if(_isPortrait){
						_isPortrait = false;
					} else {
						_isPortrait = true;
						_bgIndex += 1;
					}
					
					loadBGImageItem();
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	private static boolean isInFolder(String folder, String path) throws IOException {
		// Canonical paths resolve ".." and symlinks, and the added separator stops "/a/imgs2/x"
		// from matching the folder "/a/imgs".
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base + File.separator);
	}

	/**
	 * Start sing and save activity.
	 */
	public void startSing(SongInfo songInfo, boolean singAndSave, boolean fromSong) {
		// Stores the song and mode so that onResumeFragments can retry. A call from a song screen
		// that isn't marked ready for automatic ads first tries a throttled interstitial, and if
		// one shows, the start is deferred through _pendingToSing. Otherwise a song without a
		// youtubeId opens SingKaraokeActivity and any other opens YoutubeSingKaraokeActivity, both
		// with request code 1, which onActivityResult checks.
		try {
			_songInfo = songInfo;
			_isSingAndSave = singAndSave;
			
			_pendingToSing = false;

			boolean startSinging = true;
			if (!fromSong || getIsReadyToShowAdsAuto()) {
				startSinging = true;
			} else {
				// Singing waits until the shown ad is closed.
				startSinging = !getInstance().showIntersitialAds(true);
			}

			if (startSinging) {
				// The play count and history are updated before the sing screen launches, so a
				// deferred start counts only when it actually runs.
				Utils.increaseValue("num_of_plays", 1);

				SongListManager.add(_songInfo, Constants.SongListType.History);

				if (Utils.isNullOrEmpty(_songInfo.youtubeId)) {
					Intent intent = new Intent(getInstance(), SingKaraokeActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("song_info", _songInfo);
					bundle.putBoolean("sing_type_info", singAndSave);
					intent.putExtras(bundle);
					getInstance().startActivityForResult(intent, 1);
				} else {
					Intent intent = new Intent(getInstance(), YoutubeSingKaraokeActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("song_info", _songInfo);
					bundle.putBoolean("sing_type_info", singAndSave);
					intent.putExtras(bundle);
					getInstance().startActivityForResult(intent, 1);
				}
			} else {
				_pendingToSing = true;
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	final class HeadsetReceiver extends BroadcastReceiver {
		private HeadsetReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(AudioManager.ACTION_HEADSET_PLUG)) {
				// State 0 means unplugged and 1 plugged; a missing extra gives -1 and is ignored,
				// like any other value. Either change rebinds the pre-sing screen if it is
				// showing.
				int state = intent.getIntExtra("state", -1);
				BaseFragment fragment = getCurrentFrag();

				switch (state) {
				case 0:
					_isHeadphonePlugged = false;

					if (fragment instanceof PreSingFragment) {
						((PreSingFragment) fragment).bindData();
					}
					break;
				case 1:
					_isHeadphonePlugged = true;

					if (fragment instanceof PreSingFragment) {
						((PreSingFragment) fragment).bindData();
					}
					break;

				default:
				}
			}
		}
	}

	public boolean getHeadphonePlugged() {
		return _isHeadphonePlugged;
	}

	public boolean getIsReadyToShowAdsAuto() {
		return _isReadyToShowAdsAuto;
	}

	public void setIsReadyToShowAdsAuto(boolean value) {
		_isReadyToShowAdsAuto = value;
	}

	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Wall-clock ms of the last interstitial shown, or of launch; showIntersitialAds throttles
	 * from it.
	 */
	long _startedTime;
	/**
	 * Start of the usage interval not yet saved; it is reset on resume and by every saveUsingTime.
	 */
	long _startedTimeAds;
	/**
	 * Tasks from runInNextLoopUI that haven't fired yet; the list is static, so every instance
	 * shares it under its lock.
	 */
	protected static Vector<TimerTask> mTimerCallback = null;
	/**
	 * Attempt counter for downloadNewVersion.
	 */
	int _numOfTry = 0;

	private void processUsingTime() {
		try {

			// Every RotateAdsTime seconds, first after the same delay, saves usage while the app
			// is in front; 30 gives a 30000 ms period. A zero value makes schedule throw, the
			// catch prints it, and no periodic save runs.
			AppData.initNumOfPlays();

			if (_timerAds == null) {
				_timerAds = new Timer();

				_taskAds = new TimerTask() {
					@Override
					public void run() {
						try {
							// Save using the time.
							if (_isInApp) {
								long elapsedMillis = new Date().getTime() - _startedTimeAds;
								int elapsedTime = (int) elapsedMillis / 1000;

								if (elapsedTime > 0) {
									saveUsingTime();
								}
							}
						} catch (Throwable ex) {
							ex.printStackTrace();
						}
					}
				};
			}

			int rotateAdsTime = AppData.getVersionInfo().RotateAdsTime * 1000;
			_timerAds.schedule(_taskAds, rotateAdsTime, rotateAdsTime);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	private synchronized void saveUsingTime() {
		// synchronized because the timer thread and onPause both call it. Whole seconds go to
		// "total_time" and the interval restarts now, so for 2500 ms the total gets 2 and the
		// leftover 500 ms is dropped.
		try {
			long elapsedMillis = new Date().getTime() - _startedTimeAds;
			int elapsedTime = (int) elapsedMillis / 1000;

			if (elapsedTime > 0) {
				Utils.increaseValue("total_time", elapsedTime);
			}

			_startedTimeAds = new Date().getTime();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	private void initAccount() {
		try{
			// The preference defaults to true, so a first launch shows only the sign-in screen;
			// once it is false, the main tabs open.
			boolean firstTimeSetting = Utils.getSharedPrefValue("first_time_setting", true);
	
			if (!firstTimeSetting) {
				initView();
			} else {
				replaceFragment(SignInFragment.newInstance());
			}
		} catch (Throwable e){
			e.printStackTrace();
		}
	}

	public void initAccountHandler() {
		// Created near the end of onCreate, which is why the lifecycle callbacks null-check
		// uiHelper.
		uiHelper = new UiLifecycleHelper(this, statusCallback);
	}

	public void initView() {
		// Keeps the new tabs fragment in _mainView so that refreshMyRecords and refreshMyProfile
		// can reach it.
		_mainView = MainTabsFragment.newInstance();
		replaceFragment(_mainView);
	}

	private UiLifecycleHelper uiHelper;
	boolean _isPendingAction;

	public void fbSignOut() {
			try {
				UserInfo user = AppData.getCurrentUser();
	
				// Only a user of type 1 is signed out, by closing the active session, or one
				// reopened from the token cache, and clearing its token.
				if (user != null && user.type == 1) {
					Session session = getCurrentSession();
					session.closeAndClearTokenInformation();
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
	}

        private Session.StatusCallback statusCallback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                try {
// fbSession follows the session's state: it is set when a session opens and cleared when it
// closes.
if (state.isOpened()) {
						fbSession = session;
					} else if (state.isClosed()) {
						fbSession = null;
					}
                } catch(Throwable e){
                    e.printStackTrace();
                }
            }
        };

	private Session getCurrentSession() {
		Session session = Session.getActiveSession();
		if (session == null) {
			session = Session.openActiveSessionFromCache(this);
		}

		return session;
	}

	/**
	 * One callback serves both the account picker and the user-info task, so a picked email and a
	 * fetched user land on this activity.
	 */
	AccountServiceCallback accountService = new AccountServiceCallback(this);

	public void selectGoogleAccounts(int action) {
		GoogleAccounts.Picker.select(this, action, accountService);
	}

	private void loginByGoogle(int action) {
		// Uses the email that the picker callback stored; the fetched user comes back through
		// onServiceDoneSuccess, which calls signUp with the same action.
		GetUserInfoTask task = new GetUserInfoTask(action, accountService, _emailSelected);
		task.execute();
	}

	final void signUp(int action, String email, String name, int type, String password, String thumbUrl) {
		// Ignored while a sign-up is in flight. _currentUser is built from the arguments, then
		// signUpUrl is filled with the URL-encoded email, name, numeric type, password and thumb
		// URL, in that order. The action rides on the request's dataContext for the callback.
		if (!_isLoading) {
			_isLoading = true;
			_currentUser = new UserInfo();
			_currentUser.email = email;
			_currentUser.name = name;
			_currentUser.type = type;
			_currentUser.password = password;
			_currentUser.thumbUrl = thumbUrl;

			String url = String.format(AppData.getSignal().signUpUrl, Utils.urlEncode(email),
					Utils.urlEncode(name), type, Utils.urlEncode(password), Utils.urlEncode(thumbUrl));
			Request req = Utils.download(downloadCompleted, url);
			req.dataContext = action;

			showBusyAnimation();
		}
	}

	DownloadCallback downloadCompleted = new DownloadCallback() {
		@Override
		public void returnResult(final Object sender, ResultType result, byte[] data) {
			// Clearing the flag first lets a new sign-up start even when this one failed.
			_isLoading = false;

			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideBusyAnimation();
				}
			});

			if (result == DownloadCallback.ResultType.Success) {
				try {
					String jsonString = new String(data);
					JSONObject json = new JSONObject(jsonString);

					// On a true Result, the server's ID, counts and thumb URL complete
					// _currentUser, which AppData then stores before finishSignIn runs on the UI
					// thread. A false Result shows the server's Message, and a parse error shows a
					// generic error.
					if (json.getBoolean("Result")) {
						JSONObject contentJson = json.getJSONObject("Content");

						_currentUser.id = UUID.fromString(contentJson.getString("ID"));
						_currentUser.recordedCount = contentJson.getInt("NumOfRecords");
						_currentUser.followingCount = contentJson.getInt("NumOfFollowing");
						_currentUser.followerCount = contentJson.getInt("NumOfFollowers");
						_currentUser.thumbUrl = contentJson.getString("ThumbUrl");
						AppData.setUserInfo(_currentUser);

						MainActivity.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int action = Utils.getInt(((Request) sender).dataContext);
								finishSignIn(action);
							}
						});
					} else {
						String message = json.getString("Message");
						Utils.showLongMessageToast(message);
					}
				} catch (Throwable e) {
					e.printStackTrace();
					Utils.showMessageToast(R.string.error_occurred);
				}
			}

			if (result != DownloadCallback.ResultType.Success) {
				Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
			}
		}
	};

	public void finishSignIn(int action) {
		// Action 2 rebuilds the main view and then offers to publish records. Actions 3 to 5
		// resume the step that needed sign-in, but only on the matching current screen. Any other
		// code does nothing.
		try {
			if (action == 2) {
				getInstance().initView();

				publicRecords();
			} else if (action == 3) { // Follow after sign-in.
				BaseFragment fragment = getCurrentFrag();

				if (fragment instanceof SongPlayerFragment) {
					((SongPlayerFragment) fragment).doFollow();
				} else if (fragment instanceof UserDetailsFragment) {
					((UserDetailsFragment) fragment).follow();
				}
			} else if (action == 4) { // Add a comment after sign-in.
				BaseFragment fragment = getCurrentFrag();

				if (fragment instanceof SongPlayerFragment) {
					((SongPlayerFragment) fragment).doAddingComment();
				}
			} else if (action == 5) { // Share after sign-in.
				BaseFragment fragment = getCurrentFrag();

				if (fragment instanceof ShareSongFragment) {
					((ShareSongFragment) fragment).doSharing();
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Public all records to sing and record player.
	 */
	public void publicRecords() {
		try {
			// The flag is saved as true before the record count is checked, so later calls do
			// nothing even if no records existed or the dialog was cancelled.
			boolean isPublicSetting = Utils.getSharedPrefValue("public_records_setting", false);

			if (!isPublicSetting) {
				Vector<SongInfo> availableRecords = SymbolTable.RecordStore.loadSharedRecords();
				Utils.saveToSharedPref("public_records_setting", true);

				if (availableRecords.size() != 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getInstance(), AlertDialog.THEME_HOLO_LIGHT);
					alert.setTitle(getInstance().getString(R.string.public_records));

					// Singular or plural text: 1 gives "1 record" and 3 gives "3 records".
					String availableRecordsStr = availableRecords.size() + "";
					if (availableRecords.size() > 1) {
						availableRecordsStr += " records";
					} else {
						availableRecordsStr += " record";
					}

					alert.setMessage(String.format(
							getInstance().getString(R.string.public_records_msg), availableRecordsStr));
					alert.setCancelable(false);
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								AppData.showPublicSongs();
							} catch (Throwable ex) {
								ex.printStackTrace();
							}
						}
					});
					alert.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					alert.show();
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	LoadingView mBusyView;

	private void hideBusyAnimation() {
		ViewGroup contentView = (ViewGroup) findViewById(R.id.layout_activity_body);
		// Both show and hide work on layout_activity_body, and hide receives the view that show
		// returned.
		BusyAnimator.getInstance().hideBusyAnimation(contentView, _busyView);
	}

	private void showBusyAnimation() {
		ViewGroup contentView = (ViewGroup) findViewById(R.id.layout_activity_body);
		_busyView = BusyAnimator.getInstance().showBusyAnimation(contentView, _busyView);
	}

	AdsBannerView _bannerView;
	private TelephonyManager mTelephonyMgr;
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		// Keeps the player paused by the call so that the same one resumes at idle.
		SongPlayerFragment _playerView;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			try {
				// Ringing or off-hook pauses every playing player, scanning from the end of the
				// list. The last one found, the lowest index, is the one remembered and resumed
				// when the line goes idle.
				if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
					for (int i = getSupportFragmentManager().getFragments().size() - 1; i >= 0; i--) {
						Fragment temp = getSupportFragmentManager().getFragments().get(i);
	
						if (temp instanceof SongPlayerFragment && ((SongPlayerFragment) temp).isPlaying()) {
							_isPendingForPlaying = true;
							_playerView = ((SongPlayerFragment) temp);
							_playerView.pause();
						}
					}
				} else if (state == TelephonyManager.CALL_STATE_IDLE) {
					if (_isPendingForPlaying && _playerView != null) {
						_playerView.continuePlaying();
						_isPendingForPlaying = false;
					}
				}
	
				super.onCallStateChanged(state, incomingNumber);
			} catch(Throwable e){
				e.printStackTrace();
			}
		}
	};

	public void initPhoneCall() {
		// Call-state listening starts here and stops in onDestroy.
		mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mTelephonyMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
}
