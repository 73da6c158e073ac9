package app.media.view;

import android.view.View;

/**
 * This specifies the contract between the view and the presenter.
 */
public interface VideoPlayerView {

    /**
     * Called when the player closes, before completionListener is notified.
     */
    void release();

    void setListener(ViewListener listener);

    void showControls();

    void hidePlayback();

    void setPath(String path);

    void showPlaying();

    void showBuffering();

    void showCompleted();

    void setMuted(boolean muted);

    void showPreparing();

    void hidePreparing();

    void attachView(View view);

    /**
     * Callbacks from the view to the presenter. The MediaPlayer listeners below call onPrepared
     * and onPlaybackCompleted.
     */
    interface ViewListener {
        void onPlayClicked();

        void onPauseClicked();

        void onPlaybackCompleted();

        void onPrepared();
    }
}
