/*
 * Displays one shared song record as a screen with an embedded web player fragment on top and a
 * song details view below, plus a title-bar menu for sharing or singing the song. newInstance
 * stores the record and a FragmentId argument, and onCreateView builds the layout and then
 * attaches the player child fragment through replaceFragment. Choosing sing-now or sing-later
 * stores the menu id in _actionId and starts a download chosen by the record type. The matching
 * callback hides the busy indicator on the UI thread and uses _actionId to either open a
 * PreSingFragment or add the song to the Later list. Pause, onPause and onDestroy stop the video.
 */
package unnamed;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.main.PlayerSongInfoView;
import com.ixnenex.singandrecord.views.LoadingView;

import java.util.Vector;

// fragment to play song
public final class SongPlayerFragment extends BaseFragment {
    /**
     * Assigned only in newInstance and not kept in the arguments bundle, so an instance created
     * any other way has it null and onCreateView returns an empty View.
     */
    private SharedRecord _songInfo;
    private WebPlayerFragment _youtubePlayerApiView;
    private ViewGroup _mainView;
    private PlayerSongInfoView _playerSongInfoView;
    /**
     * Menu item id remembered between the popup click and the download callback; any value other
     * than the sing-later id makes the callbacks open the pre-sing screen.
     */
    private int _actionId;
    /**
     * Indicator handed back by BusyAnimator and passed to it again on the next show or hide.
     */
    private LoadingView _busyView;

    public static SongPlayerFragment newInstance(final SharedRecord songInfo) {
        SongPlayerFragment songPlayerFragment = new SongPlayerFragment();
        songPlayerFragment._songInfo = songInfo;

        Bundle bundle = new Bundle();
        // replaceFragment appends this id to the class name to build a per-record fragment tag.
        bundle.putString("FragmentId", songInfo.id.toString());
        songPlayerFragment.setArguments(bundle);

        return songPlayerFragment;
    }

    /**
     * The order matters: the container must exist before createView fills it, and createView must
     * place layout_youtube_player in the tree before init replaces a fragment into it.
     */
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v;
        if (_songInfo == null) {
            v = new View(getActivity());
        } else {
            _mainView = createContainerView();
            Utils.setFullScreen(_mainView);
            createView();
            init();
            v = _mainView;
        }
        return v;
    }

    private ViewGroup createContainerView() {
        return (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.container_view, null);
    }

    // create view
    private void createView() {
        View view = MainActivity.getInstance().getLayoutInflater().inflate(R.layout.player_view, null);
        // Placeholder inside player_view that receives the details view; it is also the view
        // hidden in landscape.
        ViewGroup layout = (ViewGroup) view.findViewById(R.id.layout_player_details);

        _playerSongInfoView = new PlayerSongInfoView(getActivity(), _songInfo);
        Utils.setFullScreen(_playerSongInfoView);
        layout.addView(_playerSongInfoView);

        // Clearing first leaves the container holding only this one player layout.
        _mainView.removeAllViews();
        _mainView.addView(view);
    }

    // follow the user
    public final void doFollow() {
        if (_playerSongInfoView != null) {
            _playerSongInfoView.follow();
        }
    }

    // add comment for user
    public final void doAddingComment() {
        if (_playerSongInfoView != null) {
            _playerSongInfoView.addComment();
        }
    }

    // initialize the view
    private void init() {
        _youtubePlayerApiView = WebPlayerFragment.newInstance(_songInfo);
        // The player is hosted in the child fragment manager, so its back stack is separate from
        // the activity's.
        replaceFragment(_youtubePlayerApiView);
        // Passes the activity's current configuration to MainActivity's onConfigurationChanged
        // right after the views are built, instead of waiting for a rotation.
        MainActivity.getInstance().onConfigurationChanged(MainActivity.getInstance().getResources().getConfiguration());
    }

    /**
     * Describes the title bar: a back button on the left, the record title, and a right-hand icon
     * that opens the song menu; doBack does nothing here.
     */
    public final Tab getTab() {
        return new Tab() {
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
            public String getTitle() {
                return _songInfo.title;
            }

            @Override
            public Constants.RightTitleType getRightTitleType() {
                return Constants.RightTitleType.Icon;
            }

            @Override
            public View.OnClickListener getOnClickListener() {
                return new View.OnClickListener() {
                    public void onClick(final View v) {
                        showSongMenu(v, _songInfo);
                    }
                };
            }

            @Override
            public String getRightTitle() {
                // Drawable resource name given as a string rather than a resource id.
                return "ic_menu_more_main";
            }

            @Override
            public boolean isRoot() {
                return true;
            }
        };
    }

    /**
     * Failures while building or showing the popup are only printed to the log.
     */
    private void showSongMenu(final View view, final SharedRecord songInfo) {
        try {
            PopupMenu popup = new PopupMenu(MainActivity.getInstance(), view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.item_user_song, popup.getMenu());
            // The edit entry is dropped from the shared menu resource. Clicks on items other than
            // the handled ones do nothing but still return true as consumed.
            popup.getMenu().removeItem(R.id.menu_item_edit);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(final MenuItem item) {
                    if (item.getItemId() == R.id.menu_item_share_on_fb) {
                        Utils.shareOnFacebook(songInfo);
                    } else if (item.getItemId() == R.id.menu_item_share_on_google) {
                        Utils.shareOnGooglePlus(songInfo);
                    } else if (item.getItemId() == R.id.menu_item_share) {
                        Utils.share(songInfo);
                    } else if (item.getItemId() == R.id.menu_item_sing_now || item.getItemId() == R.id.menu_item_add_to_sing_later) {
                        // Sing-now and sing-later share one download path; only the stored id
                        // tells the callback which action to finish.
                        _actionId = item.getItemId();
                        loadUserSongInfo(songInfo);
                    }
                    return true;
                }
            });
            popup.show();
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The record type picks the source: type 0 fills the video-details URL template with mappingId
     * and is handled by downloadVideoInfoCompleted, and type 1 fills the song-info template and is
     * handled by downloadSongInfoCompleted. Any other type only shows a cannot-sing toast and
     * starts no download.
     */
    private void loadUserSongInfo(final SharedRecord userSong) {
        final String url;
        if (userSong.type == 0) {
            url = String.format(AppData.getSignal().youtubeGetVideoDetailsUrl, userSong.mappingId);
            Utils.download(downloadVideoInfoCompleted, url);
            // Shown after the request starts; both callbacks hide it first thing, whatever the
            // result.
            showBusyAnimation();
        } else if (userSong.type == 1) {
            url = String.format(AppData.getSignal().getSongInfoByMyIDApi, userSong.mappingId);
            Utils.download(downloadSongInfoCompleted, url);
            showBusyAnimation();
        } else {
            Utils.showMessageToast(R.string.can_not_sing_msg);
        }
    }

    // pause video
    public final void pause() {
        try {
            // Each player call is null-guarded because the player only exists once onCreateView
            // has run with a record.
            if (_youtubePlayerApiView != null) {
                _youtubePlayerApiView.stopVideo();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // continue play video
    public final void continuePlaying() {
        try {
            if (_youtubePlayerApiView != null) {
                _youtubePlayerApiView.start();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // is current video is playing
    public final boolean isPlaying() {
        try {
            // Any exception from the player is logged and reported as not playing.
            if (_youtubePlayerApiView != null && _youtubePlayerApiView.isPlaying()) {
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public final void onDestroy() {
        super.onDestroy();
        destroy();
    }

    public final void onPause() {
        super.onPause();
        // When the EnableBG flag is set, playback keeps running after the fragment pauses.
        if (!AppData.getVersionInfo().EnableBG) {
            pause();
        }
    }

    // stop the video when this view is destroyed
    private void destroy() {
        try {
            if (_youtubePlayerApiView != null) {
                _youtubePlayerApiView.stopVideo();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Tag is the fragment class name plus its FragmentId, for example the class name followed by
     * the record id. A replace happens unless a fragment with that tag is found and the child back
     * stack holds exactly one entry. Before replacing, the whole back stack is popped, so at most
     * one player entry is left. Returns true when a transaction was committed and false when the
     * same fragment is already shown.
     */
    public final boolean replaceFragment(final Fragment newFragment) {
        String tag = newFragment.getClass().getName();
        if (newFragment.getArguments() != null && newFragment.getArguments().containsKey("FragmentId")) {
            tag += newFragment.getArguments().getString("FragmentId");
        }

        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag(tag) == null || fm.getBackStackEntryCount() != 1) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.layout_youtube_player, newFragment, tag);
            transaction.addToBackStack(tag);
            transaction.commit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing before the views exist. Landscape hides the details and lets the player fill
     * both dimensions; portrait shows the details and sets the player height from
     * Utils.getYoutubePlayerHeight.
     */
    public final void onConfigurationChanged(final Configuration newConfig) {
        if (_mainView != null) {
            // force update view
            final View layoutUserDetails = _mainView.findViewById(R.id.layout_player_details);
            final ViewGroup layoutYoutubePlayer = (ViewGroup) _mainView.findViewById(R.id.layout_youtube_player);

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutUserDetails.setVisibility(View.GONE);
                layoutYoutubePlayer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            } else {
                layoutUserDetails.setVisibility(View.VISIBLE);
                layoutYoutubePlayer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Utils.getYoutubePlayerHeight()));
            }
        }
    }

    /**
     * Reports only that the player fragment has been created, not its playback state; isPlaying
     * checks the playback state.
     */
    public final boolean isYoutubePlayerPlaying() {
        return _youtubePlayerApiView != null;
    }

    DownloadCallback downloadVideoInfoCompleted = new DownloadCallback() {
        @Override
        public void returnResult(final Object caller, final DownloadCallback.ResultType resultType, final byte[] result) {
            // The work is posted to the UI thread because it touches views, toasts and fragment
            // navigation.
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    hideBusyAnimation();
                    if (resultType == ResultType.Success) {
                        try {
                            // The response bytes are decoded to a String and parsed into one
                            // SongInfo. A null result falls through to the error toast below.
                            SongInfo song = YoutubeParserHolder.parser.parse(new String(result));
                            if (song != null) {
                                if (_actionId != R.id.menu_item_add_to_sing_later) {
                                    PreSingFragment songFragment = PreSingFragment.newInstance(song);
                                    MainActivity.getInstance().launchFragment(songFragment);
                                    return;
                                }
                                // Sing-later path: the success toast appears only when
                                // SongListManager.add returns true; otherwise the error toast
                                // below is shown.
                                if (SongListManager.add(song, Constants.SongListType.Later)) {
                                    Utils.showMessageToast(MainActivity.getInstance().getString(R.string.added_to_sing_later));
                                    return;
                                }
                            }
                            // This is reached when parsing yields null or the add fails; an
                            // exception from parsing shows the same toast.
                            Utils.showMessageToast(R.string.error_occurred);
                        } catch (final Throwable e) {
                            e.printStackTrace();
                            Utils.showMessageToast(R.string.error_occurred);
                        }
                    }

                    // Network errors get their own toast; any other non-success result only hides
                    // the busy indicator.
                    if (resultType == ResultType.NetworkError) {
                        Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
                    }
                }
            });
        }
    };

    DownloadCallback downloadSongInfoCompleted = new DownloadCallback() {
        @Override
        public void returnResult(final Object caller, final DownloadCallback.ResultType resultType, final byte[] result) {
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    hideBusyAnimation();
                    if (resultType == ResultType.Success) {
                        try {
                            // The response may hold several records, but only the first is used;
                            // an empty vector leads to the error toast.
                            Vector<SongInfo> songs = SymbolTable.RecordStore.parseRecords(new String(result));
                            if (songs.size() > 0) {
                                if (_actionId != R.id.menu_item_add_to_sing_later) {
                                    PreSingFragment songFragment = PreSingFragment.newInstance(songs.elementAt(0));
                                    MainActivity.getInstance().launchFragment(songFragment);
                                    return;
                                }
                                if (SongListManager.add(songs.elementAt(0), Constants.SongListType.Later)) {
                                    Utils.showMessageToast(MainActivity.getInstance().getString(R.string.added_to_sing_later));
                                    return;
                                }
                            }
                            // Reached when no record was parsed, or when adding to the Later list
                            // returned false.
                            Utils.showMessageToast(R.string.error_occurred);

                        } catch (final Throwable e) {
                            // Unlike the video-details callback, a parse exception here is only
                            // logged and shows no toast.
                            e.printStackTrace();
                        }
                    }

                    if (resultType == ResultType.NetworkError) {
                        Utils.showMessageToast(MainActivity.getInstance().getString(R.string.network_error));
                    }
                }
            });
        }
    };

    public final void showBusyAnimation() {
        try {
            // The previous indicator is passed in and the returned one replaces it, so repeated
            // calls reuse the same reference.
            _busyView = BusyAnimator.getInstance().showBusyAnimation(_mainView, _busyView);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    public final void hideBusyAnimation() {
        // Unlike showBusyAnimation, this call is not wrapped in a try block, so an exception from
        // it reaches the download callbacks.
        BusyAnimator.getInstance().hideBusyAnimation(_mainView, _busyView);
    }
}
