/*
 * Plays a video id in an iframe page inside a WebView and keeps a separate MediaPlayer track in
 * step with it. Playback is exposed to a PlayerIFrameControllerView through VideoPlayerControls.
 * Commands go out as "javascript:" URLs, and state comes back as JSON messages that the page sends
 * through alert(), handled in onJsAlert. Playback begins in startPlaying only after the page has
 * reported "playing" and the background track is marked prepared, in either order. From then on,
 * position reports re-seek the track whenever it drifts. Load failures show a retry overlay, and
 * page-side player errors are passed to the PlayerHost.
 */
package unnamed;

import android.annotation.SuppressLint;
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
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixnenex.singandrecord.MainActivity;
import com.ixnenex.singandrecord.R;
import com.ixnenex.singandrecord.main.PlayerIFrameControllerView;
import com.ixnenex.singandrecord.views.LoadingView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class YoutubePlayerFragment extends Fragment implements VideoPlayerControls {

    private LoadingView _busyView;

    private ViewGroup containerView;

    private WebView _player;

    public int mPosition;

    private boolean _isPlayingStarted;

    private String _songTitle;

    private int _duration;

    private String _youtubeId;
    private MediaPlayer _backgroundPlayer;
    private boolean _isIFramePrepared;
    private boolean _isMediaPlayerPrepared;
    /**
     * Set once startPlaying has started both players. After that, a "playing" report re-syncs the
     * track through onPlayerPlaying instead of starting again.
     */
    boolean _isStartPlaying;
    private PlayerHost _host;
    private float _songVolume;
    private boolean _isPlayerReady;

    private boolean _isRotationLocked = false;

    /**
     * Starts true, so isPlaying reports playing before any command arrives. start, pause and the
     * "ended" report change it.
     */
    private boolean _isPlaying = true;

    public PlayerIFrameControllerView controller;

    private boolean _isNetworkError;

    private View _viewReload;

    /**
     * Fields are set directly on the instance. backgroundPlayer may be null, in which case every
     * sync step skips it. Passing isMediaPlayerPrepared as false delays the start until
     * setMediaPlayerPrepared is called.
     */
    public static YoutubePlayerFragment newInstance(String youtubeId, String songTitle, float songVolume, MediaPlayer backgroundPlayer, PlayerHost host, boolean isMediaPlayerPrepared) {
        YoutubePlayerFragment fragment = new YoutubePlayerFragment();
        fragment._youtubeId = youtubeId;
        fragment._songTitle = songTitle;
        fragment._songVolume = songVolume;
        fragment._backgroundPlayer = backgroundPlayer;
        fragment._host = host;
        fragment._isMediaPlayerPrepared = isMediaPlayerPrepared;
        return fragment;
    }

    @Override
    public void setBackgroundPlayer(MediaPlayer backgroundPlayer){
        _backgroundPlayer = backgroundPlayer;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (containerView == null) {
            containerView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.player_webview_youtube, null);
            controller = new PlayerIFrameControllerView(getActivity());
            mPosition = 0;
            _player = (WebView) containerView.findViewById(R.id.mWebView);
            // _isSupportAutoPlay is set at construction, so it is valid here. Without autoplay,
            // _isPlayingStarted stays false, and start and pause ignore every call.
            if (_isSupportAutoPlay) {
                _isPlayingStarted = true;
                _player.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }

            _player.getSettings().setJavaScriptEnabled(true);
            final ViewGroup containerOverlay = (ViewGroup) containerView.findViewById(R.id.layout_content_overlay);
            // Shows the controller but returns false, so the touch still reaches the views below.
            containerOverlay.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View view, MotionEvent event) {
                    controller.show();
                    return false;
                }
            });
            loadNewVideo();
            setPlayerController();
            controller.setSongTitle(_songTitle);
            showBusyAnimation();
        }
        Utils.setFullScreen(containerView);
        return containerView;
    }

    private void visibleOverlay(boolean visible) {
        final ViewGroup containerOverlay = (ViewGroup) containerView.findViewById(R.id.layout_content_overlay);
        containerOverlay.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible) {
            containerOverlay.setBackgroundResource(0);
        }
    }

    @Override
    public void loadNewVideo() {
        if (_player != null) {
            _isNetworkError = false;
            // Volume is a 0..1 fraction turned into a whole percent: 0.75 becomes 75, and 0.756 is
            // truncated to 75. Devices that support autoplay get the automatic page; other devices
            // get the manual page.
            int volumeValue = (int)(_songVolume * 100);
            String api = _isSupportAutoPlay ?
                    String.format("http://media.example/ad_apps/karaoke/iframe.html?videoId=%s&volume=%s", _youtubeId, volumeValue) :
                    String.format("http://media.example/ad_apps/karaoke/iframe_manual.html?videoId=%s&volume=%s", _youtubeId, volumeValue);
            String url = Utils.buildUrlNoCache(api);
            _player.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    try {
                        // Stays true until the next loadNewVideo, and the controller can read it
                        // through getIsNetworkError.
                        _isNetworkError = true;
                        hideBusyAnimation();
                        _player.setWebViewClient(new WebViewClient());
                        controller.hide();
                        initReloadEvent();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            });
            _player.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    result.confirm();

                    try {
                        JSONObject json = new JSONObject(message);
                        String action = json.getString("action");
                        // The position arrives in seconds as a double. For example, 12.6 gives 13
                        // for the controller's whole-second progress and 12600 ms for track sync.
                        if (action.equals("getCurrentPosition")) {
                            int position = (int) Math.round(json.getDouble("result"));
                            int positionMilisec = (int) (json.getDouble("result") * 1000);
                            OnTimeUpdate(positionMilisec);
                            controller.setProgress(position);
                        } else if (action.equals("getDuration")) {
                            // The duration arrives as a string and must parse as an integer. A
                            // value such as "212.5" makes parseInt throw; the message is only
                            // logged and _duration is left unchanged.
                            _duration = Integer.parseInt(json.getString("result"));
                        } else if (action.equals("onPlayerStateChange")) {
                            String status = json.getString("result");
                            if (status.equals("ended")) {
                                _isPlaying = false;
                                controller.show();
                                controller.updatePausePlay();
                            } else if (status.equals("playing")) {
                                // A "playing" report marks the iframe prepared. If the track is
                                // not ready, the video is paused. If playback has already started
                                // once, the track is re-synced to the reported time in ms (seconds
                                // times 1000). startPlaying then does its one-time start, or
                                // nothing if that has already happened.
                                _isIFramePrepared = true;
                                int position = (int) (json.getDouble("time") * 1000);
                                if (!_isMediaPlayerPrepared){
                                    pause();
                                }
                                if (_isStartPlaying) {
                                    onPlayerPlaying(position);
                                }
                                startPlaying(position);
                            } else {
                                onPlayerPause();
                            }
                        } else if (action.equals("getPlaybackQuality")){
                            // The list is filled only once, by splitting a comma-separated string.
                            // Later reports are ignored while the list is non-empty.
                            if (_qualities == null || _qualities.size() == 0) {
                                _qualities = new ArrayList<String>();
                                for (String q : json.getString("result").split("[,]")) {
                                    _qualities.add(q);
                                }
                            }
                        } else if (action.equals("onPlayerReady")) {
                            String status = json.getString("result");
                            // Only the first "true" after a load hides the overlay and the busy
                            // view. loadNewVideo clears _isPlayerReady so that the next load can
                            // do this again.
                            if (status.equals("true") && !_isPlayerReady) {
                                _isPlayerReady = true;
                                visibleOverlay(false);

                                hideBusyAnimation();
                            }
                        } else if (action.equals("onPlayerError")){
                            // Hands the failure to the host, passing true only for the
                            // deleted-video message.
                            _host.changeToYoutubePlayer(false);
                        } else if (action.equals("onPlayerErrorForDeleted")){
                            _host.changeToYoutubePlayer(true);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    return true;
                }
            });
            _player.loadUrl(url);
            // Until the page reports ready again, processPlayingStatus sends no position queries.
            _isPlayerReady = false;
        }
    }

    /**
     * The HD flag and position are reset only when a WebView exists.
     */
    public void cleanMediaPlayer() {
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

    @Override
    public void stopVideo() {
        try {
            _player.loadUrl("javascript:stopVideo()");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void resetMediaPlayer() {
        try {
            _player.loadUrl("javascript:stopVideo()");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void seekBackward() {
        _player.loadUrl("javascript:seekBackward()");
    }

    @Override
    public void seekForward() {
        if (_player != null) {
            _player.loadUrl("javascript:seekForward()");
        }
    }

    public int getBufferPercentage() {
        return 0;
    }

    /**
     * The page's answer comes back through alert() as a getCurrentPosition message, which updates
     * progress and drives track sync. Nothing is sent before the player reports ready.
     */
    @Override
    public void processPlayingStatus() {
        if (_isPlayerReady){
            _player.loadUrl("javascript:alert(getCurrentPosition());");
        }
    }

    @Override
    public int getDuration() {
        return _duration;
    }

    @Override
    public boolean isPlaying() {
        return _isPlaying;
    }

    @Override
    public void pause() {
        // start and pause both do nothing while _isPlayingStarted is false, so on devices without
        // autoplay they are ignored.
        if (_player != null && this._isPlayingStarted) {
            _isPlaying = false;
            _player.loadUrl("javascript:pauseVideo()");
        }
    }

    @Override
    public void seekTo(int pos) {
        if (_player != null) {
            _player.loadUrl(String.format("javascript:seekTo(%d)", pos));
        }
    }

    @Override
    public void start() {
        if (_player != null && this._isPlayingStarted) {
            _isPlaying = true;
            _player.loadUrl("javascript:playVideo()");
        }
    }



    private boolean isFullScreen;

    public boolean isFullScreen() {
        return isFullScreen;
    }

    @Override
    public void setFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
        if (!isFullScreen && controller != null) {
            controller.hideQualityOptions();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setPlayerController();
        controller.changeRotationState();
    }

    public void setPlayerController() {
        if (controller != null) {
            controller.setMediaPlayer(this);
            controller.setAnchorView(containerView);
            controller.show();
            controller.setSongTitle(_songTitle);
        }
    }

    public boolean onBackPressed() {
        // In full screen, back forces portrait and returns true to mark the event handled.
        // isFullScreen itself changes only through setFullScreen.
        if (isFullScreen) {
            MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            controller.show();
            return true;
        }

        return false;
    }

    public void visibleController(boolean visible) {
        if (visible) {
            controller.show();
        } else {
            controller.hide();
        }
    }

    @Override
    public void lockRotation() {
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        _isRotationLocked = true;
        if (controller != null) {
            controller.changeRotationState();
        }
    }

    @Override
    public void unlockRotation() {
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        _isRotationLocked = false;
        if (controller != null) {
            controller.changeRotationState();
        }
    }

    @Override
    public void doZoom() {
        // Chooses by the current orientation, not by _isRotationLocked: landscape unlocks, and any
        // other orientation locks to landscape.
        boolean isLandscapeOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscapeOrientation) {
            unlockRotation();
        } else {
            lockRotation();
        }
    }

    public void showBusyAnimation() {
        try {
            _busyView = BusyAnimator.getInstance().showBusyAnimation(containerView, _busyView);
            // Touching the busy view also shows the controller, and the touch is passed on.
            _busyView.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View view, MotionEvent event) {
                    controller.show();
                    return false;
                }
            });
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public void hideBusyAnimation() {
        BusyAnimator.getInstance().hideBusyAnimation(containerView, _busyView);
    }



    private ArrayList<String> _qualities = new ArrayList<String>();

    @Override
    public ArrayList<String> getQualityList() {
        return this._qualities;
    }

    /**
     * Holds only the last value passed to setQuality; it is never read back from the page.
     */
    private String _selectedQuality = "360p";

    @Override
    public String getCurrentQuality() {
        return _selectedQuality;
    }

    @Override
    public void setQuality(String quality) {
        _selectedQuality = quality;
        // JSONObject.quote turns the value into a quoted, escaped JavaScript string, so hd720 is
        // sent as setQuality("hd720").
        _player.loadUrl(String.format("javascript:setQuality(%s)", JSONObject.quote(quality)));
    }

    public boolean isPlayerReady() {
        return _isPlayerReady;
    }

    @Override
    public boolean isPlayingStarted() {
        return _isPlayingStarted;
    }

    @Override
    public void onDestroy() {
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

    private void startPlaying(int position) {
        // The body runs once, and only when both players are prepared. Both setMediaPlayerPrepared
        // and the "playing" message call it, so whichever comes second triggers the start. If the
        // activity's current fragment is not a PlayerHost, the video is paused instead of played.
        if (_isMediaPlayerPrepared && _isIFramePrepared && !_isStartPlaying) {
            _isStartPlaying = true;
            visibleOverlay(true);
            onPlayerPlaying(position);
            controller.show();
            hideBusyAnimation();
            if (!(MainActivity.getInstance().getCurrentFrag() instanceof PlayerHost)) {
                pause();
            } else {
                start();
            }
            controller.updatePausePlay();
        }
    }

    /**
     * Starts the background track at the video's position. It seeks only for positions above zero,
     * and does not start when the position is at or past the track's length. If the track is not
     * yet prepared, the video is paused instead.
     */
    private void onPlayerPlaying(int position) {
        try {
            _isIFramePrepared = true;
            if (!_isMediaPlayerPrepared) {
                pause();
                return;
            }
            if (_backgroundPlayer != null && _backgroundPlayer.getDuration() > position) {
                if (position > 0) {
                    _backgroundPlayer.seekTo(position);
                }
                _backgroundPlayer.start();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setMediaPlayerPrepared() {
        _isMediaPlayerPrepared = true;
        startPlaying(0);
    }

    /**
     * Re-syncs only when the drift is over one second. For example, with the video at 15000 ms and
     * the track at 13800 ms, the 1200 ms gap pauses the track, seeks it to 15000 and restarts it
     * if playing; a track at 14500 ms is left alone. Tracks with a duration of 72000000 or more,
     * or a duration not past the position, are skipped.
     */
    private void OnTimeUpdate(int position) {
        try {
            if (_backgroundPlayer != null && _backgroundPlayer.getDuration() < 72000000 && _backgroundPlayer.getDuration() > position) {
                int syncVal = Math.abs(position - _backgroundPlayer.getCurrentPosition());
                if (syncVal > 1000) {
                    _backgroundPlayer.pause();
                    _backgroundPlayer.seekTo(position);
                    if (_isPlaying) {
                        _backgroundPlayer.start();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A null background track makes this throw, and the exception is only logged.
     */
    private void onPlayerPause() {
        try {
            _backgroundPlayer.pause();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSupportSettings() {
        return true;
    }

    @Override
    public boolean getIsNetworkError() {
        return _isNetworkError;
    }

    @Override
    public boolean getIsRotationLocked() {
        return _isRotationLocked;
    }

    @Override
    public void setVolume(float volume){
        // Uses the same percent conversion as loadNewVideo: 0.5 is sent as setVolume(50).
        int volumeValue = (int)(volume * 100);
        if (_player != null){
            _player.loadUrl(String.format("javascript:setVolume(%s)", volumeValue));
        }
    }

    /**
     * The retry view is built once and added to the overlay. A touch removes it and clears the
     * field, shows the busy animation, asks the host to reload, and then reloads the page, which
     * clears the network-error flag. Returning false leaves the touch unconsumed.
     */
    private void initReloadEvent() {
        try {
            LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
            if (_viewReload == null) {
                _viewReload = (ViewGroup) inflater.inflate(R.layout.retry, null);
                TextView textViewRetry = (TextView)_viewReload.findViewById(R.id.text_view_retry);
                textViewRetry.setTextColor(getResources().getColor(R.color.background_color));
                Utils.setFullScreen(_viewReload);
                final ViewGroup containerOverlay = (ViewGroup) containerView.findViewById(R.id.layout_content_overlay);
                containerOverlay.addView(_viewReload);
            }
            _viewReload.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    try {
                        final ViewGroup containerOverlay = (ViewGroup) containerView.findViewById(R.id.layout_content_overlay);
                        if (_viewReload != null) {
                            _viewReload.setOnTouchListener(null);
                            containerOverlay.removeView(_viewReload);
                            _viewReload = null;
                        }
                        showBusyAnimation();
                        if (_host != null) {
                            _host.reload();
                        }
                        loadNewVideo();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            });

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public boolean mIsQualityHD;
    /**
     * Autoplay needs API 17 (JELLY_BEAN_MR1), the level that added
     * setMediaPlaybackRequiresUserGesture.
     */
    private boolean _isSupportAutoPlay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
}
