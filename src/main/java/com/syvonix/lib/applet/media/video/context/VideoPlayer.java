/*
 * Gives a page's video code one player to drive and observe: playback calls, surface hand-off,
 * source and poster setting, queries, and listeners for each kind of event. Listeners are added
 * and removed through overloads, so the declared type of the argument picks which event kind it
 * hears. A lambda must be typed as one listener interface to pick an overload.
 */
package com.syvonix.lib.applet.media.video.context;

import android.graphics.Bitmap;
import android.os.RemoteException;
import android.view.Surface;

import com.syvonix.lib.applet.media.video.VideoPlayerListener;

/** A page's video player, as the page's video events and calls see it. Times are in ms. */
public interface VideoPlayer {

    void onActivityPause();

    void onActivityResume();

    void play();

    void pause();

    void stop();

    void reset();

    void release();

    void requestBackgroundPlayback();

    void enterFullScreen();

    void setSurface(Surface surface);

    void clearSurface(Surface oldSurface);

    /**
     * Java callers must handle the checked RemoteException this declares.
     */
    void setPlaybackRate(float rate) throws RemoteException;

    void seekTo(int position);

    void setLoop(boolean loop);

    void setMuted(boolean muted);

    void setSourceWithLocalPath(String src, String filePath, int currentTime);

    void setPosterFromSource(String src);

    void setPlayerListener(VideoPlayerListener listener);

    void notifyError(String message);

    int getPlayState();

    int getVideoWidth();

    int getVideoHeight();

    int getVideoDuration();

    int getBufferedPosition();

    int getDuration();

    /** The playback time. */
    int getPosition();

    int getPlaybackTime();

    String getPlayerId();

    String getTag();

    boolean isMuted();

    boolean isPrepared();

    boolean isPlaying();

    boolean isReady();

    /**
     * Overloads are resolved at compile time by the argument's declared type. An object that
     * implements several listener interfaces is ambiguous here, so it must be added once per kind,
     * with a cast to choose each overload.
     */
    void addListener(VideoStateListener listener);

    void addListener(VideoTimeListener listener);

    void addListener(VideoLoadingListener listener);

    void addListener(VideoWaitingListener listener);

    void addListener(VideoProgressListener listener);

    void addListener(VideoSeekListener listener);

    void addListener(VideoErrorListener listener);

    void removeListener(VideoStateListener listener);

    void removeListener(VideoTimeListener listener);

    void removeListener(VideoLoadingListener listener);

    void removeListener(VideoWaitingListener listener);

    void removeListener(VideoProgressListener listener);

    void removeListener(VideoErrorListener listener);

    /**
     * state is a play-state code; VideoPlayerView treats 3 as prepared and 4 as playing.
     */
    interface VideoStateListener {
        void onStateChanged(VideoPlayer player, int state);
    }

    interface VideoTimeListener {
        void onTimeUpdate(VideoPlayer player, int currentTime, int duration);
    }

    interface VideoLoadingListener {
        void onLoadingChanged(VideoPlayer player, boolean loading, Bitmap snapshot);
    }

    interface VideoCompletionListener {
        void onCompletion(VideoPlayer player);
    }

    interface VideoWaitingListener {
        void onVideoInfo(VideoPlayer player, int what, int extra);
    }

    interface VideoProgressListener {
        void onVideoProgress(VideoPlayer player, int buffered);
    }

    interface VideoSeekListener {
        void onSeeked(VideoPlayer player);
    }

    interface VideoControlListener {
        void onControlsToggle(VideoPlayer player);
    }

    interface VideoErrorListener {
        void onVideoError(VideoPlayer player, int what, int extra, String errMsg);
    }
}
