package app.video.core.feature.session.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import app.camera.presenter.SessionStateObserver;

/**
 * Tells the player when audio is about to become noisy (headphones or the microphone taken off),
 * so that playback pauses. start() registers it with its context; the player unregisters it.
 */
public class SensorReceiver extends BroadcastReceiver implements SessionStateObserver {

    public final Context context;
    public SessionStateObserver.Listener listener;

    public SensorReceiver(Context context) {
        this.context = context;
    }

    public void start() {
        context.registerReceiver(this, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onStateChanged();
        }
    }
}
