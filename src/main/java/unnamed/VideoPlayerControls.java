/*
 * Declares the operations a video player screen offers: playback and seeking, including stepping
 * backward and forward, volume, quality lists and selection, rotation locking, full-screen
 * switching, status queries such as network errors, and taking a separate MediaPlayer for
 * background playback.
 */
package unnamed;

import android.media.MediaPlayer;

import java.util.ArrayList;

public interface VideoPlayerControls {
    void doZoom();
    void start();
    void pause();
    void seekTo(int time);
    void setVolume(float val);

    int getDuration();
    boolean isPlaying();
    boolean isPlayingStarted();
    boolean getIsNetworkError();
    boolean getIsRotationLocked();
    ArrayList<String> getQualityList();
    String getCurrentQuality();

    void loadNewVideo();
    void processPlayingStatus();
    void setMediaPlayerPrepared();
    void stopVideo();
    void seekBackward();
    void seekForward();
    void setQuality(String quality);
    boolean isSupportSettings();
    void lockRotation();
    void unlockRotation();
    void setBackgroundPlayer(MediaPlayer mPlayer);
    void setFullScreen(boolean isFullScreen);
}
