/*
 * Forwards MediaPlayer completion to the view's listener as onPlaybackCompleted.
 */
package app.media.view;

import android.media.MediaPlayer;

import com.galrera.motiv.video.player.view.PlayerViewImpl;

public class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final PlayerViewImpl view;

    public VideoCompletionListener(final PlayerViewImpl view){
        this.view =view;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The view's listener must be set before playback ends.
        view.listener.onPlaybackCompleted();
    }
}
