/*
 * Plays a video in a WebView whose page is driven by an injected script, and keeps a separate
 * MediaPlayer that carries the song audio in step with it. loadNewVideo loads the page and waits
 * for a finished load that is not a redirect. It then injects the script and installs a chrome
 * client that parses JSON messages the page sends through alert(); these update the duration,
 * quality list, state flags and controller. Commands go the other way as javascript: URLs. The
 * flags _isIFramePrepared and _isMediaPlayerPrepared decide when the audio starts, so the audio
 * can become ready before or after the page reports playing.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.main.PlayerIFrameControllerView;
import com.ixnenex.singandrecord.views.LoadingView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements VideoPlayerControls so that PlayerIFrameControllerView can drive playback through
 * setMediaPlayer(this) in setPlayerController.
 */
public final class YoutubeAudioFragment extends Fragment implements VideoPlayerControls {

    private String _youtubeId;
    private String _songTitle;
    /**
     * Volume applied to the page: it is formatted into the start URL and sent again by setVolume
     * on every position update.
     */
    private float _songVolume;
    /**
     * Audio track kept in sync with the video; it may be null, and each use either checks for null
     * or sits inside a catch.
     */
    private MediaPlayer _backgroundPlayer;
    /**
     * Set on the first "playing" message and never cleared here, so setMediaPlayerPrepared can
     * tell that the page is already playing.
     */
    private boolean _isIFramePrepared;
    /**
     * True when the audio can be started; it comes from newInstance or is set later by
     * setMediaPlayerPrepared.
     */
    private boolean _isMediaPlayerPrepared;
    /**
     * Cleared each time loadNewVideo starts a load, and set again by the page's onPlayerReady or
     * playing message.
     */
    private boolean _isPlayerReady;
    private boolean _isRotationLocked = false;
    /**
     * Holds the value parsed from the page's getDuration message and stays 0 until one arrives.
     */
    private int _duration;
    private WebView _player;
    /**
     * Starts true, so isPlaying reports playing before the page has sent any state.
     */
    private boolean _isPlaying = true;
    private LoadingView _busyView;

    private boolean _isNetworkError;
    /**
     * Filled only once, from the first getPlaybackQuality message that arrives while the list is
     * empty.
     */
    private ArrayList<String> _qualities = new ArrayList<>();
    /**
     * Changed only by setQuality; the page's quality is not read back into it.
     */
    private String _selectedQuality = "360p";

    // autoplay without a user gesture needs API 17+
    private boolean _isSupportAutoPlay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

    // set once playback has started; pause and start only act after that
    private boolean _isPlayingStarted;

    // check video is ended
    private boolean _isEnded = false;

    /**
     * Retry view; it is non-null while it sits in the overlay after a load error.
     */
    private View _viewReload;

    private WebView _wvConfirmAge;

    // use to check full screen mode
    private boolean isFullScreen;
    /**
     * Inflated once; later onCreateView calls return the same view, so the WebView and its loaded
     * page survive view recreation.
     */
    private ViewGroup containerView;

    /**
     * Set by onReceivedError and cleared at each load; while it is set, onPageFinished skips all
     * handling.
     */
    boolean isNetworkError;
    public PlayerIFrameControllerView controller;
    /**
     * Only cleared here, by cleanMediaPlayer.
     */
    public boolean mIsQualityHD;

    /**
     * isPreparedAudio true lets the audio start as soon as the page first reports playing; false
     * makes the video wait for setMediaPlayerPrepared.
     */
    public static YoutubeAudioFragment newInstance(String youtubeId, String songTitle, float songVolume, MediaPlayer bgPlayer, boolean isPreparedAudio) {
        YoutubeAudioFragment fragment = new YoutubeAudioFragment();
        fragment._youtubeId = youtubeId;
        fragment._songTitle = songTitle;
        fragment._songVolume = songVolume;
        fragment._backgroundPlayer = bgPlayer;
        fragment._isMediaPlayerPrepared = isPreparedAudio;

        return fragment;
    }

    @Override
    public final void setBackgroundPlayer(MediaPlayer player) {
        // Only the player reference changes; the prepared flag keeps its value.
        this._backgroundPlayer = player;
    }

    /**
     * The controller is created before loadNewVideo because the page callbacks use it. With
     * autoplay, _isPlayingStarted is set at once so pause and start work before the page reports
     * playing, and a busy animation shows until then. Without autoplay the overlay is made
     * invisible, and an invisible view gets no touches, so taps reach the WebView itself.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (containerView == null) {
            containerView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.player_webview_youtube, null);
            controller = new PlayerIFrameControllerView(getActivity());
            mPosition = 0;

            _player = (WebView) containerView.findViewById(R.id.mWebView);

            if (_isSupportAutoPlay) {
                _isPlayingStarted = true;
                _player.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }

            _player.getSettings().setJavaScriptEnabled(true);

            ViewGroup layoutOverlay = (ViewGroup) containerView.findViewById(R.id.layout_content_overlay);
            layoutOverlay.setOnTouchListener(new View.OnTouchListener() {
                // Returning false leaves the touch unconsumed; each touch the overlay receives
                // only brings up the controller.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    controller.show();
                    return false;
                }
            });

            loadNewVideo();
            setPlayerController();
            controller.setSongTitle(_songTitle);

            if (_isSupportAutoPlay) {
                showBusyAnimation();
            } else {
                visibleOverlay(false);
            }

        }

        // Applied on every call, including calls that reuse the existing view.
        Utils.setFullScreen(containerView);
        return containerView;

    }

    /**
     * Showing the overlay also clears its background, so the video underneath stays visible once
     * playback has begun.
     */
    private void visibleOverlay(boolean visible) {
        ViewGroup layoutOverlay = (ViewGroup) containerView.findViewById(R.id.layout_content_overlay);
        layoutOverlay.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible) {
            layoutOverlay.setBackgroundResource(0);
        }
    }

    /**
     * Resets the redirect and error flags, then installs a client that injects the control script
     * only after the final page has loaded. A URL change that happens while a page is still
     * loading counts as a redirect. The next onPageFinished then only clears that flag, and only a
     * finish with no pending redirect triggers the injection. Does nothing before onCreateView has
     * created the WebView.
     */
    @Override
    public final void loadNewVideo() {
        if (_player != null) {
            // reset statements
            loadingFinished = true;
            redirect = false;
            isNetworkError = false;
            _player.setWebViewClient(new WebViewClient() {
                // Loads each requested URL in the same WebView and returns true, so no outside app
                // handles it; the load counts as a redirect if the previous page had not finished.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                    if (!loadingFinished) {
                        redirect = true;
                    }

                    loadingFinished = false;
                    view.loadUrl(urlNewString);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    loadingFinished = false;
                }

				/*
                 * On receive error
				 * Parameters: errorCode - The error code corresponding to the
				 * ERROR_* constants in WebViewClient description - The String
				 * representation of the error code failingUrl - The url for
				 * which the error occurred
				 */
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Swapping in a plain WebViewClient stops later callbacks of this load from
                    // running the handlers below, and the retry view lets the user start a fresh
                    // loadNewVideo.
                    try {
                        isNetworkError = true;
                        hideBusyAnimation();

                        _player.setWebViewClient(new WebViewClient());
                        controller.hide();
                        initReloadEvent();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                // Injection happens only when redirect is false; a finish that follows a redirect
                // just resets the flag. Any exception is logged and the page stays as it is.
                @Override
                public final void onPageFinished(WebView view, String url1) {
                    try {

                        boolean load = false;

                        if (!isNetworkError) {
                            if (!redirect) {
                                loadingFinished = true;
                            }

                            if (loadingFinished && !redirect) {
                                // finish load the page
                                load = true;
                            } else {
                                load = false;
                                redirect = false;
                            }

                            if (load) {
                                // end loading page
                                // the logged-in url is the age confirmation page
                                if (url1.indexOf(AppData.getSignal().loggedInUrl) >= 0) {
                                    showLogin(url1);
                                } else {
                                    String fContent;
                                    // A copy of js.txt in the app folder takes precedence over the
                                    // bundled asset.
                                    if (FileUtils.existsInFolder(Constants.FOLDER_APP, "js.txt")) {
                                        fContent = FileUtils.readFromFolder(Constants.FOLDER_APP, "js.txt");
                                    } else {
                                        fContent = FileUtils.readAsset("js.txt");
                                    }

                                    // Running the script as a javascript: URL executes it inside
                                    // the loaded page.
                                    String script = "javascript:" + fContent;
                                    _player.loadUrl(script);
                                    _player.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                                    final WebChromeClient wcc = new WebChromeClient() {
                                        // Each alert carries a JSON object with an "action" name
                                        // and a "result" value. Unknown actions are ignored, and
                                        // parse errors are logged. result.confirm() then closes
                                        // the alert without a dialog.
                                        @Override
                                        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                                            try {
                                                JSONObject json = new JSONObject(message);
                                                String action = json.getString("action");

                                                if (action.equals("getCurrentPosition")) {
                                                    // Example: a result of 12.6 gives 13 seconds
                                                    // (rounded) for the progress bar and 12600
                                                    // milliseconds (truncated) for audio sync.
                                                    int seconds = (int) Math.round(json.getDouble("result"));
                                                    int milliseconds = (int) (json.getDouble("result") * 1000);

                                                    setVolume(_songVolume);
                                                    OnTimeUpdate(milliseconds);
                                                    controller.setProgress(seconds);

                                                } else if (action.equals("getDuration")) {
                                                    // The result is parsed as a plain integer; a value
                                                    // such as "12.5" throws, the error is logged, and
                                                    // _duration keeps its old value.
                                                    _duration = Integer.parseInt(json.getString("result"));
                                                } else if (action.equals("onPlayerStateChange")) {
                                                    final String mPlayerState = json.getString("result");

                                                    // Marking the video ended makes the next start()
                                                    // call restartVideo instead of playVideo.
                                                    if (mPlayerState.equals("ended")) {
                                                        _isPlaying = false;
                                                        _isEnded = true;
                                                        controller.show();
                                                        controller.updatePausePlay();
                                                    } else if (mPlayerState.equals("playing")) {
                                                        _isPlayerReady = true;
                                                        _isPlayingStarted = true;
                                                        _isPlaying = true;

                                                        // The "time" field is in seconds; for example, 4.25
                                                        // becomes 4250 ms, which is where the audio is
                                                        // placed.
                                                        int time = (int) (json.getDouble("time") * 1000);

                                                        _player.setVisibility(View.VISIBLE);
                                                        onPlayerPlaying(time);
                                                        visibleOverlay(true);
                                                        controller.show();
                                                        controller.updatePausePlay();
                                                        hideBusyAnimation();
                                                        // Right after it starts, the video is paused again
                                                        // when the activity's current fragment is not a
                                                        // PlayerHost.
                                                        if (!(MainActivity.getInstance().getCurrentFrag() instanceof PlayerHost)) {
                                                            pause();
                                                        }

                                                        controller.updatePausePlay();
                                                    } else if (mPlayerState.equals("paused")) {
                                                        onPlayerPause();
                                                        _isPlaying = false;
                                                        controller.show();
                                                        controller.updatePausePlay();
                                                    }

                                                } else if (action.equals("getPlaybackQuality")) {
                                                    // Example: a result of "a,b" gives a list of two
                                                    // entries; later messages leave the list alone once
                                                    // it is filled.
                                                    if (_qualities == null || _qualities.size() == 0) {
                                                        _qualities = new ArrayList<>();
                                                        String qualityListString = json.getString("result");
                                                        String[] list = qualityListString.split("[,]");
                                                        for (String s : list) {
                                                            _qualities.add(s);
                                                        }
                                                    }
                                                } else if (action.equals("onPlayerReady")) {
                                                    String readyString = json.getString("result");
                                                    if (readyString.equals("true")) {
                                                        // Hides the busy animation only the first time,
                                                        // because a "playing" message may already have set
                                                        // the flag and hidden it.
                                                        if (!_isPlayerReady) {
                                                            _isPlayerReady = true;
                                                            hideBusyAnimation();
                                                        }
                                                    }
                                                } else if (action.equals("onPlayerError")) {
                                                    // Only the audio is paused on an error; _isPlaying
                                                    // and the controller keep their state.
                                                    onPlayerPause();
                                                }

                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }

                                            result.confirm();
                                            return true;

                                        }
                                    };

                                    // After injection the plain client no longer intercepts
                                    // navigation; a later loadNewVideo installs a fresh handling
                                    // client.
                                    _player.setWebViewClient(new WebViewClient());
                                    _player.setWebChromeClient(wcc);
                                }
                            }
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            // The configured URL template is formatted with the video id and the song volume. The
            // ready flag is cleared so that state from the previous video does not carry over.
            _player.loadUrl(String.format(AppData.getSignal()
                    .youtubeUrl, _youtubeId, _songVolume));
            _isPlayerReady = false;
        }
    }

    /**
     * Loads javasctipt code to stop the video and resets the playback state
     */
    public final void cleanMediaPlayer() {
        // Also clears mIsQualityHD and mPosition, but only when a WebView exists; any exception is
        // logged.
        try {
            if (_player != null) {
                stopVideo();
                mIsQualityHD = false;
                mPosition = 0;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads javasctipt code to stop the video
     */
    @Override
    public final void stopVideo() {
        // A null WebView throws inside the try and is only logged.
        try {
            _player.loadUrl("javascript:stopVideo()");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads javasctipt code to stop the video
     */
    public final void resetMediaPlayer() {
        // Sends the same stop command as stopVideo but resets no fields.
        try {
            _player.loadUrl("javascript:stopVideo()");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing _isEnded makes the next start() resume with playVideo instead of restarting; unlike
     * seekForward, this one does not check _player for null.
     */
    @Override
    public final void seekBackward() {
        _player.loadUrl("javascript:seekBackward()");
        _isEnded = false;
    }

    @Override
    public final void seekForward() {
        if (_player != null) {
            _player.loadUrl("javascript:seekForward()");
            _isEnded = false;
        }
    }

    /**
     * %s uses Float.toString, so 0.5f becomes setVolume(0.5) with a dot whatever the device
     * locale.
     */
    @Override
    public final void setVolume(float volume) {
        if (_player != null) {
            _player.loadUrl(String.format("javascript:setVolume(%s)", volume));
        }
    }

    /**
     * Always 0; no buffering progress is tracked.
     */
    public final int getBufferPercentage() {
        return 0;
    }

    @Override
    public final int getDuration() {
        return _duration;
    }

    @Override
    public final boolean isPlaying() {
        return _isPlaying;
    }

    /**
     * Does nothing before playback has started. Otherwise it pauses both the page video and the
     * background audio.
     */
    @Override
    public final void pause() {
        if (_player != null && _isPlayingStarted) {
            _isPlaying = false;
            _player.loadUrl("javascript:pauseVideo()");
            if (_backgroundPlayer != null) {
                _backgroundPlayer.pause();
            }
        }
    }

    @Override
    public final void processPlayingStatus() {

    }

    /**
     * The position is passed unchanged as an integer to the page's seekTo; seeking also clears the
     * ended state.
     */
    @Override
    public final void seekTo(int pos) {
        if (_player != null) {
            _player.loadUrl(String.format("javascript:seekTo(%d)", pos));
            _isEnded = false;
        }
    }

    /**
     * After the video has ended this restarts it, and otherwise it resumes it. The audio is
     * started only if it is not already playing; its position is then corrected by OnTimeUpdate on
     * the next position message.
     */
    @Override
    public final void start() {
        if (_player != null && _isPlayingStarted) {
            _isPlaying = true;

            if (_isEnded) {
                _player.loadUrl("javascript:restartVideo()");
            } else {
                _player.loadUrl("javascript:playVideo()");
            }

            _isEnded = false;

            if (_backgroundPlayer != null && !_backgroundPlayer.isPlaying()) {
                _backgroundPlayer.start();
            }

        }
    }

    /**
     * Redirect tracking shared between loadNewVideo's client callbacks; see loadNewVideo for how
     * the two interact.
     */
    boolean loadingFinished = true;
    boolean redirect = false;
    /**
     * Reset to 0 in onCreateView and cleanMediaPlayer; it is not read here.
     */
    public int mPosition;

    public final boolean isFullScreen() {
        return isFullScreen;
    }

    /**
     * Leaving full screen also closes the controller's quality options.
     */
    @Override
    public final void setFullScreen(boolean fullScreen) {
        isFullScreen = fullScreen;
        if (!isFullScreen) {
            if (controller != null) {
                controller.hideQualityOptions();
            }
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setPlayerController();
        controller.changeRotationState();
    }

    /**
     * Links the controller to this fragment and anchors it to the container view; does nothing if
     * the controller has not been created.
     */
    public final void setPlayerController() {
        if (controller != null) {
            controller.setMediaPlayer(this);
            controller.setAnchorView(containerView);
            controller.show();
            controller.setSongTitle(_songTitle);
        }

    }

    /**
     * In full screen it forces sensor portrait and consumes the press; otherwise it returns false
     * so the caller handles back.
     */
    public final boolean onBackPressed() {
        boolean isConsumed = false;
        if (isFullScreen) {
            MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            controller.show();
            isConsumed = true;
        }
        return isConsumed;
    }

    public final void visibleController(boolean visible) {
        if (visible) {
            controller.show();
        } else {
            controller.hide();
        }
    }

    /**
     * Forces sensor landscape and records the lock so the controller can show the matching
     * rotation state.
     */
    @Override
    public final void lockRotation() {
        // lock landscape mode
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        _isRotationLocked = true;

        if (controller != null) {
            controller.changeRotationState();
        }
    }

    /**
     * Hands orientation back to the system default.
     */
    @Override
    public final void unlockRotation() {
        // unlock
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        _isRotationLocked = false;

        if (controller != null) {
            controller.changeRotationState();
        }
    }

    /**
     * Toggles on the actual current orientation: landscape unlocks and portrait locks to
     * landscape, whatever _isRotationLocked says.
     */
    @Override
    public final void doZoom() {
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            unlockRotation();
        } else {
            lockRotation();
        }
    }

    /**
     * Hands the current busy view to BusyAnimator and keeps the view it returns; touches on that
     * view bring up the controller.
     */
    public final void showBusyAnimation() {
        try {
            _busyView = BusyAnimator.getInstance().showBusyAnimation(containerView, _busyView);
            _busyView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    controller.show();
                    return false;
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void hideBusyAnimation() {
        BusyAnimator.getInstance().hideBusyAnimation(containerView, _busyView);
    }

    /**
     * Always false for this player.
     */
    @Override
    public final boolean isSupportSettings() {
        return false;
    }

    @Override
    public final ArrayList<String> getQualityList() {
        return _qualities;
    }

    @Override
    public final String getCurrentQuality() {
        return _selectedQuality;
    }

    /**
     * Example: "360p" sends setQuality('360p'); the stored value changes even if the page ignores
     * the request.
     */
    @Override
    public final void setQuality(String q) {
        _selectedQuality = q;
        _player.loadUrl(String.format("javascript:setQuality('%s')", q));
    }

    public final boolean isPlayerReady() {
        return _isPlayerReady;
    }

    @Override
    public final boolean isPlayingStarted() {
        return _isPlayingStarted;
    }

    @Override
    public final boolean getIsNetworkError() {
        return isNetworkError;
    }

    @Override
    public final boolean getIsRotationLocked() {
        return _isRotationLocked;
    }

    /**
     * Controller resources are released before the WebView is destroyed; an error in either step
     * is logged.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            if (controller != null) {
                controller.onDestroy();
                controller.hideQualityOptions();
            }
            if (_player != null) {
                _player.destroy();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Background audio follows the video only after both are prepared; if the audio is not ready
     * yet, the video is paused and setMediaPlayerPrepared starts both again later.
     */
    private void onPlayerPlaying(final int time) {
        // time is the video position in ms. If the audio is not yet prepared, pause() stops the
        // video until setMediaPlayerPrepared runs. Otherwise the audio seeks only when time is
        // above 0 and starts only if its duration exceeds time. Example: time 5000 with 180000 ms
        // of audio seeks to 5000 and starts; with 4000 ms of audio nothing happens.
        try {
            _isIFramePrepared = true;
            if (!_isMediaPlayerPrepared) {
                pause();
            } else {

                if (_backgroundPlayer == null) {
                    return;
                }

                if (_backgroundPlayer.getDuration() > time) {
                    if (time > 0) {
                        _backgroundPlayer.seekTo(time);
                    }
                    _backgroundPlayer.start();
                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * If the page has not reported playing yet, only the flag is set, and the later "playing"
     * message starts the audio itself.
     */
    @Override
    public final void setMediaPlayerPrepared() {
        // The video was paused in onPlayerPlaying while it waited for the audio.
        boolean isVideoWaiting = !_isMediaPlayerPrepared;
        _isMediaPlayerPrepared = true;

        if (_isIFramePrepared) {
            onPlayerPlaying(0);
            // The page reports "playing" with the video time again, which puts the audio there.
            if (isVideoWaiting) {
                start();
            }
        }
    }

    /**
     * Audio beyond its own duration is paused. Otherwise drift over one second is corrected.
     * Example: video 10000 ms and audio 8500 ms give 1500, so the audio seeks to 10000 and follows
     * _isPlaying; a gap of 800 ms is left alone.
     */
    private void OnTimeUpdate(final int time) {
        try {
            if (_backgroundPlayer != null) {

                if (_backgroundPlayer.getDuration() < time) { // pause if
                    // reaching the
                    // end.
                    _backgroundPlayer.pause();
                } else {

                    final int abs = Math.abs(time - _backgroundPlayer.getCurrentPosition());

                    if (abs > 1000) {
                        _backgroundPlayer.seekTo(time);
                        if (_isPlaying) {
                            if (!_backgroundPlayer.isPlaying()) {
                                _backgroundPlayer.start();
                            }
                        } else {
                            if (_backgroundPlayer.isPlaying()) {
                                _backgroundPlayer.pause();
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * When pause the player, the triggers invokes this function
     */
    private void onPlayerPause() {
        // A null background player throws here, and the exception is only logged.
        try {
            _backgroundPlayer.pause();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /*
     * init reloadWebView event
     */
    private void initReloadEvent() {
        // The retry view is inflated and added to the overlay only once, while the touch listener
        // is set again on each error. A touch removes the view, shows the busy animation and
        // reloads through loadNewVideo, which clears the error flag.
        try {
            LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();

            if (_viewReload == null) {
                _viewReload = inflater.inflate(R.layout.retry, null);

                TextView tv = (TextView) _viewReload.findViewById(R.id.text_view_retry);
                tv.setTextColor(getResources().getColor(R.color.background_color));
                Utils.setFullScreen(_viewReload);
                ViewGroup layoutOverlay = (ViewGroup) containerView.findViewById(R.id.layout_content_overlay);
                layoutOverlay.addView(_viewReload);
            }
            // Without autoplay the overlay was hidden at creation.
            visibleOverlay(true);
            _viewReload.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        ViewGroup layoutOverlay = (ViewGroup) containerView.findViewById(R.id.layout_content_overlay);

                        if (_viewReload != null) {
                            _viewReload.setOnTouchListener(null);
                            layoutOverlay.removeView(_viewReload);
                            _viewReload = null;
                        }

                        showBusyAnimation();
                        loadNewVideo();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * All cookies are removed before the prompt appears, so sign-in starts without stored session
     * state. OK opens the sign-in page; Cancel only dismisses, and the video is not loaded.
     */
    private void showLogin(final String url) {
        try {
            CookieManager.getInstance().removeAllCookie();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("Confirmation");
        builder.setMessage("This video may be inappropriate for some users, please sign in to confirm age?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                showConfirmAge(url);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * A full-screen dialog hosts its own WebView, which follows links until navigation reaches a
     * URL starting with the fixed watch-page prefix. Because CookieManager is shared by the app's
     * WebViews, a sign-in made here applies when loadNewVideo loads the player page again.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showConfirmAge(String url) {
        final Dialog dlg = new Dialog(MainActivity.getInstance());
        FrameLayout fl = (FrameLayout) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.webbrowser_view, null);
        _wvConfirmAge = (WebView) fl.findViewById(R.id.webview);
        LinearLayout layoutBody = (LinearLayout) fl.findViewById(R.id.layout_body);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Utils.getScreenWidth(), Utils.getScreenHeight());
        layoutBody.setLayoutParams(layoutParams);
        dlg.setContentView(fl);
        dlg.show();

        _wvConfirmAge.getSettings().setJavaScriptEnabled(true);
        _wvConfirmAge.setWebViewClient(new WebViewClient() {
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url1) {
                boolean isOverriden = false;
                // The prefix must sit at the very start of the URL; only then is the dialog closed
                // and the video reloaded.
                if (url1.indexOf("https://m.youtube.com/watch") == 0) {

                    try {
                        if (_wvConfirmAge != null) {
                            // Scripts, clients and cache are cleared and loading is stopped before
                            // the reference is dropped, so the dialog's WebView does no further
                            // work after it closes.
                            synchronized (_wvConfirmAge) {
                                _wvConfirmAge.getSettings().setJavaScriptEnabled(false);
                                _wvConfirmAge.setWebChromeClient(null);
                                _wvConfirmAge.setWebViewClient(null);
                                _wvConfirmAge.clearCache(true);
                                _wvConfirmAge.stopLoading();
                                _wvConfirmAge = null;
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    dlg.dismiss();
                    loadNewVideo();
                    isOverriden = true;
                } else {
                    view.loadUrl(url1);
                }
                return isOverriden;
            }
        });
        // Lets the sign-in page open windows from script, which the player WebView also allows
        // after injection.
        _wvConfirmAge.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        _wvConfirmAge.loadUrl(url);
    }
}
