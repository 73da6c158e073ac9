package storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.camera.presenter.SessionRecorderObserver;

/**
 * Tells its listener when a storage volume is removed (onStart) or mounted (onStop): the settings
 * screen reloads the storage folders, StorageHelper passes it on to the main screen. start()
 * registers it with its context, stop() unregisters it.
 */
public class StorageReceiver extends BroadcastReceiver implements SessionRecorderObserver {

    public final Context context;
    public SessionRecorderObserver.Listener listener;

    public StorageReceiver(Context context) {
        this.context = context;
    }

    public void start() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addDataScheme("file");
        context.registerReceiver(this, filter);
    }

    public void stop() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            if (Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction())) {
                listener.onStart();
            } else {
                listener.onStop();
            }
        }
    }
}
