/*
 * Declares the player view that the presenter's states drive on each transition, and ViewListener,
 * through which the view reports clicks, preparation and completion back.
 */
package app.media.view;

import android.view.View;

/**
 * This specifies the contract between the view and the presenter.
 */
public interface VideoPlayerView {

    void release();

    void setListener(ViewListener listener);

    void showControls();

    void initView();

    void savePosition();

    void setPath(String path);

    void pause();

    void refreshLayout();

    void onVideoPrepared();

    void setLandscape(boolean isLandscape);

    void play();

    void resetPlayback();

    void addVolumeView(View volumeView);

    interface ViewListener {
        void onPlayClicked();

        void onBackClicked();

        void onPlaybackCompleted();

        void onPrepared();
    }
}
