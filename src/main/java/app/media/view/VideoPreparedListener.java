/*
 * Once the MediaPlayer is prepared, writes "idle" and the view's path into progressTextView
 * through a string resource format, then tells the view's listener onPrepared.
 */
package app.media.view;

import android.media.MediaPlayer;

import com.galrera.motiv.video.R;
import com.galrera.motiv.video.player.view.PlayerViewImpl;

public class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final PlayerViewImpl view;

    public VideoPreparedListener(final PlayerViewImpl view){
        this.view =view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        view.progressTextView.setText(String.format(
                view.context.getResources().getString(R.string.invisible_video_player_properties_format),
                "idle",
                view.path));
        view.listener.onPrepared();
    }
}
