/*
 * Plays one shared record's video in a WebView page and controls it through JavaScript calls. The
 * view is built once, and the page for the record's id is loaded. The page sends alert() messages
 * whose JSON "action" field either hides the busy animation or toggles landscape lock. Play, stop
 * and screen-lock commands go back to the page as "javascript:" URLs loaded into the same WebView.
 * If the page fails to load, a retry overlay is shown, and touching it reloads the page.
 */
package unnamed;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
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
import com.ixnenex.singandrecord.views.LoadingView;

import org.json.JSONObject;

public final class WebPlayerFragment extends Fragment {

    private LoadingView _busyView;

    private ViewGroup containerView;

    private SharedRecord _songInfo;

    private WebView _player;

    private boolean _isPlaying;

    private boolean _isRotationLocked = false;

    /**
     * loadNewVideo reads _songInfo.id, so the record must be non-null by the time onCreateView
     * first runs.
     */
    public static WebPlayerFragment newInstance(SharedRecord songInfo) {
        WebPlayerFragment fragment = new WebPlayerFragment();
        fragment._songInfo = songInfo;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and the page loaded only on the first call. Later calls reuse the
        // same container and WebView, so the loaded page is kept.
        if (containerView == null) {
            containerView = (ViewGroup) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.player_webview_youtube, null);
            _player = (WebView) containerView.findViewById(R.id.mWebView);
            // Media may start without a user gesture, and JavaScript is enabled, because the page
            // and every javascript: command below need it.
            _player.getSettings().setMediaPlaybackRequiresUserGesture(false);
            _player.getSettings().setJavaScriptEnabled(true);
            // loadNewVideo hides the busy view, so it is shown afterwards. It then stays up until
            // the page sends hideLoading or the load fails.
            loadNewVideo();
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

    /**
     * Does nothing until onCreateView has set _player. Each call installs new clients, so handlers
     * from an earlier load stop receiving events.
     */
    public void loadNewVideo() {
        if (_player != null) {
            visibleOverlay(false);
            hideBusyAnimation();
            String api = String.format("http://media.example/karaoke_api/PlayerOnApp.aspx?id=%s", _songInfo.id);
            String url = Utils.buildUrlNoCache(api);
            _player.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {}

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    try {
                        hideBusyAnimation();
                        _player.setWebViewClient(new WebViewClient());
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
                        if (action.equals("hideLoading")) {
                            hideBusyAnimation();
                        } else if (action.equals("full_screen")) {
                            doZoom();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    return true;
                }
            });
            _player.loadUrl(url);
        }
    }

    /**
     * Only stops when a WebView exists, because stopVideo calls _player directly.
     */
    public void cleanMediaPlayer() {
        try {
            if (_player != null) {
                stopVideo();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void stopVideo() {
        try {
            _isPlaying = false;
            _player.loadUrl("javascript:stopVideo()");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void start() {
        if (_player != null) {
            _isPlaying = true;
            _player.loadUrl("javascript:playVideo()");
        }
    }

    public void resetMediaPlayer() {
        try {
            _player.loadUrl("javascript:stopVideo()");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips on the stored flag rather than the current orientation: the first call locks
     * landscape, the next one frees rotation.
     */
    public void doZoom() {
        if (_isRotationLocked) {
            unlockRotation();
        } else {
            lockRotation();
        }
    }

    public void lockRotation() {
        _isRotationLocked = true;
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        changeRotationState();
    }

    public void unlockRotation() {
        _isRotationLocked = false;
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        changeRotationState();
    }

    public void changeRotationState() {
        if (!_isRotationLocked) {
            _player.loadUrl("javascript:unlockScreen()");
        } else {
            _player.loadUrl("javascript:lockScreen()");
        }
    }

    public boolean isPlaying() {
        return _isPlaying;
    }

    /**
     * BusyAnimator returns the view it shows. That view is kept and passed back on the next show
     * and on hide, so the same view is reused.
     */
    public void showBusyAnimation() {
        try {
            _busyView = BusyAnimator.getInstance().showBusyAnimation(containerView, _busyView);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public void hideBusyAnimation() {
        BusyAnimator.getInstance().hideBusyAnimation(containerView, _busyView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_player != null) {
            _player.destroy();
        }
    }

    private View _viewReload;

    /**
     * The retry view is inflated once and added to the overlay, and the overlay is then made
     * visible. A touch unhooks and removes the view and clears the field, so the next error
     * inflates a fresh one. It then reloads the page and shows the busy animation. Returning false
     * leaves the touch unconsumed.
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
            visibleOverlay(true);
            _viewReload.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    try {
                        final ViewGroup containerOverlay = (ViewGroup) containerView.findViewById(R.id.layout_content_overlay);
                        if (_viewReload != null) {
                            _viewReload.setOnTouchListener(null);
                            containerOverlay.removeView(_viewReload);
                            _viewReload = null;
                        }
                        loadNewVideo();
                        showBusyAnimation();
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
}
